// Stand-in for androidx.camera.core.ImageCaptureException (CameraX; see ProcessCameraProvider).
package androidx.camera.core;

public class ImageCaptureException extends Exception {

    /**
     * Takes no error code, unlike CameraX's constructor, whose first argument is the ImageCapture
     * error code.
     */
    public ImageCaptureException(String message, Throwable cause) {
        super(message, cause);
    }
}
