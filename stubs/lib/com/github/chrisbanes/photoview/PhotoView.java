// Stand-in for PhotoView's com.github.chrisbanes.photoview.PhotoView (no registry here serves the
// library): an ImageView that shows the whole photo. The app calls none of PhotoView's zoom members,
// so this stand-in has no pinch zoom.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attr) {
        super(context, attr);
    }
}
