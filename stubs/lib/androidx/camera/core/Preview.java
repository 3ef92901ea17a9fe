// Stand-in for androidx.camera.core.Preview (CameraX; see ProcessCameraProvider).
package androidx.camera.core;

public final class Preview extends UseCase {

    private Preview() {
    }

    /**
     * Ignored here; CameraX sends preview frames to this provider.
     */
    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
    }

    public interface SurfaceProvider {
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
