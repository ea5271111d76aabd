// Stand-in for pjproject's Android camera capture class (org.pjsip.PjCamera, native pjsip video, not on
// Maven Central): receives preview frames and the remote render surface; here frames and surfaces are dropped.
package org.pjsip;

import android.hardware.Camera;
import android.view.Surface;

public class PjCamera implements Camera.PreviewCallback {

	public static void setSurfaceNative(int windowId, Surface surface) {
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
	}
}
