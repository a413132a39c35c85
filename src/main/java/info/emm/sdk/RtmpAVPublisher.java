/*
 * Front end for RTMP publishing, kept as a single shared instance created on first use. Camera,
 * preview and playback calls go straight to RtmpClientMgr, while start, stop and mute run their
 * native calls on the RTMP queue. Starting encodes the URL as UTF-8, calls native start with the
 * context saved by init, then publishes through the manager on the UI thread; stopping runs the
 * same steps in reverse. Call init before startPublish, or native start receives a null context.
 */
package info.emm.sdk;

import android.content.Context;
import android.view.SurfaceView;

import java.io.UnsupportedEncodingException;

public class RtmpAVPublisher {
	/**
	 * Volatile so that double-checked locking in getInstance never hands another thread a
	 * half-built instance.
	 */
	private static volatile RtmpAVPublisher Instance = null;

	private native void nStartPublish(byte[] url, Object context);
	private native void nStopPublish();
	private native void nMute(boolean on);
	
	private LocalVideo _localVideo = null;
	private Context _context = null;
	
	public static RtmpAVPublisher getInstance() {
		// The volatile field is read once into a local, so the common already-created path costs
		// one volatile read.
		RtmpAVPublisher localInstance = Instance;
		if (localInstance == null) {
			synchronized (RtmpAVPublisher.class) {
				localInstance = Instance;
				if (localInstance == null) {
					Instance = localInstance = new RtmpAVPublisher();
				}
			}
		}
		return localInstance;
	}

	public boolean init(Context context, String apikey, String address, boolean verbose_log) {
		_context = context;
		return RtmpClientMgr.getInstance().init(null, context, apikey, address, verbose_log);
	}
	
	public void startPublish(final String address) {
		// Null or empty addresses are dropped silently, with no error reported.
		if (address == null || address.length() == 0)
			return;
		
		RtmpClientMgr.RunInRTMPQ(new Runnable() {
			public void run() {
				byte[] url_utf = null;
				try {
					url_utf = address.getBytes("UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
					return;
				}
				if (url_utf == null || url_utf.length == 0)
					return;
				
				nStartPublish(url_utf, _context);
				
				// Posted only after nStartPublish returns, so the manager publishes once the
				// native stream has been started.
				RtmpClientMgr.RunOnUIThread(new Runnable() {
					public void run() {
						RtmpClientMgr.getInstance().publishVideo(address);
					}
				});
				
			}
		});
	}
	
	public void stopPublish() {		
		// Unpublishing runs on the UI thread first, and only then is the native stop queued.
		RtmpClientMgr.RunOnUIThread(new Runnable() {
			public void run() {
				RtmpClientMgr.getInstance().unpublishVideo();	
				RtmpClientMgr.RunInRTMPQ(new Runnable() {
					public void run() {
						nStopPublish();
					}
				});
			}
		});
	}
	
	public void mute(final boolean on) {
		RtmpClientMgr.RunInRTMPQ(new Runnable() {
			public void run() {
				nMute(on);
			}
		});
	}
	
	public void pauseLocalVideo() {
		RtmpClientMgr.getInstance().pauseLocalVideo();
	}
	
	public void resumeLocalVideo() {
		RtmpClientMgr.getInstance().resumeLocalVideo();
	}
	
	public void playVideo(SurfaceView renderer, float cx, float cy, float width, float height, int z_order, boolean enable_gesture, int render_mode) {
		RtmpClientMgr.getInstance().playVideo(0, renderer, cx, cy, width, height, z_order, enable_gesture, render_mode, 0);
	}
	
	public void unplayVideo() {
		RtmpClientMgr.getInstance().unplayVideo(0, 0);
	}
	
	public void setOrientation(int orientation) {
		RtmpClientMgr.getInstance().setOrientation(orientation);
	}
	
	public void changeCamera(boolean front) {
		RtmpClientMgr.getInstance().changeCamera(front);
	}
	
	public void setCameraQuality(boolean high) {
		RtmpClientMgr.getInstance().setCameraQuality(high);
	}
	
	public void setCameraFPS(int fps) {
		RtmpClientMgr.getInstance().setCameraFPS(fps);
	}
	
}
