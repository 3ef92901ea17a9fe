// Stand-in for androidx.camera.core.UseCase (CameraX; see ProcessCameraProvider).
package androidx.camera.core;

public abstract class UseCase {
}
