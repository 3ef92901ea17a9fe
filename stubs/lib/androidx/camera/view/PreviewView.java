// Stand-in for androidx.camera.view.PreviewView (CameraX camera-view, not served): a plain frame
// where the camera preview would show; this host has no camera frames to draw.
package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.camera.core.Preview;

public class PreviewView extends FrameLayout {

    private final Preview.SurfaceProvider surfaceProvider = new Preview.SurfaceProvider() {
    };

    /**
     * Only the XML-inflation constructor exists; CameraX's PreviewView can also be built from a
     * Context alone.
     */
    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }
}
