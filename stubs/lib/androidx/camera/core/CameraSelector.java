// Stand-in for androidx.camera.core.CameraSelector (CameraX; see ProcessCameraProvider).
package androidx.camera.core;

public final class CameraSelector {

    /**
     * Holds no lens choice here; in CameraX this selects the front-facing lens.
     */
    public static final CameraSelector DEFAULT_FRONT_CAMERA = new CameraSelector();

    private CameraSelector() {
    }
}
