/*
 * Declares the two reports a camera source makes: the camera it opened, and a photo's outcome with
 * its bytes.
 */
package info.emm.sdk;

import android.hardware.Camera;

/** What LocalVideo reports about the camera. */
public interface LocalVideoCbk {
	/** camera is null, with isFront false and cameraIndex -1, when it could not be opened. */
	void onCameraDidOpen(Camera camera, boolean isFront, int cameraIndex);

	void onPhotoTaken(boolean success, byte[] data);
}
