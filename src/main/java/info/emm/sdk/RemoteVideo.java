/*
 * Receives a stream through native code on a channel, and keeps the last drawn frame available as
 * a bitmap through VideoTask's renderer.
 */
package info.emm.sdk;

import android.graphics.Bitmap;

/** A stream received from the engine and drawn into a view. */
public class RemoteVideo extends VideoTask {
	/**
	 * false: the meeting engine feeds the task once asked by nPlayVideo or nPlayAV; true: the task
	 * pulls the stream from its own address.
	 */
	public static Boolean useMiniRtmp = false;

	public int _channelid = 0;

	private native long StartRecv(char[] address, int channelid, int bufferTime, char[] path, boolean useMiniRtmp);
	private native void StopRecv();

	/** Starts receiving for this task; returns the engine's context for it. */
	public long Start(String address, int channelid, int bufferTime, String path) {
		// address and path go to native code as char arrays, so neither may be null; useMiniRtmp
		// is read anew at each start.
		return StartRecv(address.toCharArray(), channelid, bufferTime, path.toCharArray(), useMiniRtmp);
	}

	public void Stop() {
		StopRecv();
	}

	/** A copy of the last frame drawn; null before any or while not rendering. */
	public Bitmap cutPicture() {
		// Read once into a local, so a stopRender on another thread between the check and the call
		// cannot cause a null dereference.
		ViESurfaceRenderer renderer = _renderer;
		return renderer == null ? null : renderer.getFrame();
	}
}
