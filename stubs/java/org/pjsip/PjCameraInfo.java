// Stand-in for pjproject's Android camera description (org.pjsip.PjCameraInfo), filled by VideoControl for
// the native capture driver.
package org.pjsip;

public class PjCameraInfo {
	public int facing;
	public int orient;
	public int[] supportedFormat;
	public int[] supportedFps1000;
	public int[] supportedSize;
}
