/*
 * Keeps one frame bitmap per renderer and draws it on the view's surface, into a rectangle given
 * as fractions of the canvas. CreateBitmap, draw and getFrame are all synchronized on the
 * renderer, so the bitmap cannot be swapped while it is being drawn or copied.
 */
package info.emm.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Draws a video task's frames on its view. The engine asks CreateBitmap for a frame bitmap of the
 * frame's size, fills it and asks DrawBitmap to draw it into the rectangle: scale type 0 stretches
 * the frame over it, any other keeps the frame's aspect ratio.
 */
public class ViESurfaceRenderer {
	/** true draws each frame on the main thread, false on the engine's thread. */
	public static boolean useVideoView = false;

	private final SurfaceHolder _holder;
	private final float _left, _top, _right, _bottom;
	private final int _scaletype;
	private Bitmap _bitmap = null;
	private boolean _hasFrame = false;

	public ViESurfaceRenderer(SurfaceView view, float left, float top, float right, float bottom, int scaletype) {
		_holder = view.getHolder();
		_left = left;
		_top = top;
		_right = right;
		_bottom = bottom;
		_scaletype = scaletype;
	}

	public synchronized Bitmap CreateBitmap(int width, int height) {
		// The bitmap is reused while its size stays the same, and replaced when either side
		// changes, for example from 320x240 to 640x480.
		if (_bitmap == null || _bitmap.getWidth() != width || _bitmap.getHeight() != height)
			_bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		return _bitmap;
	}

	public void DrawBitmap() {
		if (useVideoView) {
			RtmpClientMgr.RunOnUIThread(new Runnable() {
				public void run() {
					draw();
				}
			});
		}
		else
			draw();
	}

	private synchronized void draw() {
		if (_bitmap == null)
			return;
		// Set before the surface check, so getFrame returns the frame even when nothing could be
		// drawn.
		_hasFrame = true;
		// Without a surface there is no canvas: the frame is kept and not drawn.
		Canvas canvas = _holder.lockCanvas();
		if (canvas == null)
			return;
		float w = canvas.getWidth(), h = canvas.getHeight();
		// Example: a 1000x500 canvas with fractions 0, 0, 1, 1 gives a 1000x500 dst. A 320x240
		// frame then scales by min(3.125, 2.083) = 2.083, so dx is 166.7 and dy is 0, leaving a
		// centred 667x500 rectangle.
		RectF dst = new RectF(_left * w, _top * h, _right * w, _bottom * h);
		if (_scaletype != 0) {
			float scale = Math.min(dst.width() / _bitmap.getWidth(), dst.height() / _bitmap.getHeight());
			float dx = (dst.width() - _bitmap.getWidth() * scale) / 2;
			float dy = (dst.height() - _bitmap.getHeight() * scale) / 2;
			dst.inset(dx, dy);
		}
		// Clears the canvas first, so the bars left by aspect-fit scaling stay black.
		canvas.drawColor(Color.BLACK);
		canvas.drawBitmap(_bitmap, null, dst, null);
		_holder.unlockCanvasAndPost(canvas);
	}

	/** A copy of the last frame drawn; null before any. */
	public synchronized Bitmap getFrame() {
		// The copy is separate and immutable, so later frames do not change it.
		return _hasFrame ? _bitmap.copy(_bitmap.getConfig(), false) : null;
	}
}
