/*
 * Gives each video task a replaceable renderer. startRender builds a ViESurfaceRenderer for a view
 * and stopRender drops it. The engine draws through whichever renderer is set; the field is
 * volatile so other threads see the swap.
 */
package info.emm.sdk;

import android.view.SurfaceView;

/** The base of the video tasks: each draws its stream through a ViESurfaceRenderer on a view. */
public class VideoTask {
	protected static final String TAG = "emmsdk";

	/** The renderer that the engine draws this task's frames through; null while not rendering. */
	protected volatile ViESurfaceRenderer _renderer = null;

	/** Releases what the engine still holds for video, once every task has stopped. */
	public static native void cleanUp();

	/**
	 * Draws the task into the rectangle left, top, right, bottom of the view, each a fraction of
	 * the view's size, with the scale type of ViESurfaceRenderer.
	 */
	public void startRender(SurfaceView view, float left, float top, float right, float bottom, int zorder, boolean onTop, int scaletype) {
		// Drops the old renderer first, so a null view leaves the task not rendering.
		stopRender();
		if (view == null)
			return;
		// onTop takes precedence; a zorder above 0 matters only when onTop is false.
		if (onTop)
			view.setZOrderOnTop(true);
		else if (zorder > 0)
			view.setZOrderMediaOverlay(true);
		_renderer = new ViESurfaceRenderer(view, left, top, right, bottom, scaletype);
	}

	public void stopRender() {
		_renderer = null;
	}
}
