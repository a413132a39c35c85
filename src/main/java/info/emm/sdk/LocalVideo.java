/*
 * Drives an Android camera for a local video stream. It opens a front or back camera, sizes its
 * preview, and passes each preview frame to native code with a format code and a rotation. It also
 * starts and stops native encoding and sending. Two flags set the camera's lifetime: _bWatching
 * for the on-screen self view and _bSending for publishing. The camera opens when either flag is
 * set, and CheckIfNeedToStop closes it only when both are clear. OpenCamera(int) configures the
 * camera, then ResumeCamera attaches one reused callback buffer and an offscreen texture and
 * starts preview; CloseCamera undoes both steps.
 */
package info.emm.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Implements Camera.PreviewCallback so that, once ResumeCamera registers this object with a
 * buffer, the camera delivers frames to onPreviewFrame.
 */
public class LocalVideo extends VideoTask implements Camera.PreviewCallback  {
	
	/**
	 * Capture size requested from the camera. ResumeCamera overwrites it with the preview size the
	 * camera actually reports, and it sizes the preview buffer and StartCapturing.
	 */
	private int VIDEOWIDTH = 640;
	private int VIDEOHEIGHT = 480;
	/**
	 * Output size and frame rate handed to native code. setVideoParam changes them and derives the
	 * capture size from the width.
	 */
	private int _wantedVW = 320;
	private int _wantedVH = 240;
	private int _wantedFPS = 10;
	/**
	 * Frame interval in milliseconds, set by setVideoParam as 1000 / fps - 1, so 10 fps gives 99.
	 */
	private int _fpsInt = 100;
	/**
	 * Preview format read in ResumeCamera; onPreviewFrame maps it to the native type code.
	 */
	private int _fmt = 0;
	/**
	 * True only for one device model; its NV21 frames are tagged as type 3 instead of 0.
	 */
	private boolean _nv12 = false;
	/**
	 * Time in milliseconds of the last frame passed to PutData; 0 means no frame yet, which
	 * disables the 20 ms throttle for the first frame.
	 */
	private long _lastRenderFrameTS = 0;
	/**
	 * Rotation in degrees, one of 0, 90, 180 or 270 as set by setVideoRotation, sent with every
	 * frame and every compress setting.
	 */
	public volatile int _rotate = 0;
	public int _cameraCount = 0;
	
	private Context _context;
	private LocalVideoCbk _cbk;
	
	private float _density = 1.0f;
	private int _apiVersion = 0;
	/**
	 * Typed as Object but holds a SurfaceTexture. ResumeCamera creates it once and reuses it on
	 * every reopen, because preview needs a target even though frames are read through the
	 * callback.
	 */
	private Object dummySurfaceTexture = null;
	private volatile Camera mCamera = null;
	/**
	 * Set only at the end of a successful ResumeCamera and cleared by CloseCamera and PauseCamera;
	 * time2TakePicture and pictureCallback require it.
	 */
	private volatile boolean isCameraOK = false;
	
	
	private volatile Boolean _bWatching = false;
	private Boolean _bSending = false;
	/**
	 * Requested facing. _bUsingFront below is the facing of the camera actually open, and
	 * _usingCameraIndex is -1 when none is open.
	 */
	private Boolean _bUseFront = true;
	private Boolean _bPause = false;
	private boolean _bUsingFront = true;
	private int _usingCameraIndex = -1;

	/**
	 * Kept so that setVideoParam can restart sending with the same latency choice.
	 */
	private boolean _bAllowLatency = false;
	
	private Date mLastRawDate = null;
	/**
	 * The only buffer queued to the camera, sized width*height*3 bytes. That exceeds the
	 * width*height*3/2 bytes of an NV21 or YV12 frame, so one buffer fits any 4:2:0 frame at that
	 * size.
	 */
	private byte[] mPreviewBuffer = null;
	private byte[] mBmpBuffer = null;
	
	/**
	 * Native entry points. PutData takes one frame and returns warning bit flags, and
	 * SetCompressParam resends size, rate, bit rate and rotation without a new address.
	 */
	private native void StartSend(char[] address, int w, int h, int fps, int bps, int rotate, boolean useMiniRtmp, boolean allowLatency, boolean bOption);
	private native void StopSend();
	private native int PutData(byte[] data, int len, int type, int rotation, int preview, int bUsingFront);
	private native void StartCapturing(int width, int height);
	private native void StopCapturing();
	private native int GetUpBandWidth();
	private native void SetCompressParam(int w, int h, int fps, int bps, int rotate);
	
	/**
	 * Guards StartSending and StopSending so that each makes its native call once per transition;
	 * repeated calls are no-ops.
	 */
	private volatile Boolean bNeed2Record = false;
	/**
	 * Photo state: 0 idle, 1 setting the picture size, 2 waiting for focus, 3 picture requested.
	 * It returns to 0 on any failure and in pictureCallback.
	 */
	private int takingPicture = 0;
	
	/**
	 * True for one device model; setVideoRotation then gives its front camera the back camera's
	 * portrait rotations.
	 */
	private Boolean funnyModel;
	
	/**
	 * Static, so it is shared by every instance; it is only read when StartSend is called.
	 */
	public static Boolean useMiniRtmp = false;


	public LocalVideo(Context context, LocalVideoCbk cbk) {
		
		EmmLog.d(TAG, "init localvideo " + android.os.Build.MODEL);
		funnyModel = android.os.Build.MODEL.equalsIgnoreCase("Nexus 6");
		
		if (android.os.Build.MODEL.equalsIgnoreCase("DS-6102HL-T"))
			_nv12 = true;
		
		// 获取系统版本
		try {
			_apiVersion = android.os.Build.VERSION.SDK_INT;
		} catch (Exception e) {
			e.printStackTrace();
		}
		_context = context;
		_cbk = cbk;
		
		// mScreenReceiver is declared at the end of the class, but field initializers run before
		// this body, so it already exists here; cleanup or unregisterListener must be called later
		// to undo this registration.
		registerListener();
	}
	
	/**
	 * Clears both flags so CheckIfNeedToStop stops sending, closes the camera and stops rendering,
	 * then drops the screen-on receiver.
	 */
	protected void cleanup() {
		EmmLog.d(TAG, "finalize");
		try {
			_bWatching = false;
			_bSending = false;
			CheckIfNeedToStop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		unregisterListener();
	}
	
	public SurfaceView startWatchMyself(SurfaceView sf, float x, float y, float w, float h, int zorder, boolean onTop, int scaletype)
	{
		EmmLog.d(TAG, "func_startwatchmyself");
		// Rendering is started on every call, even when already watching; only the first call
		// opens the camera. Every path returns null.
		startRender(sf, x, y, w, h, zorder, onTop, scaletype);
		if(_bWatching)
			return null;
		try {
			_bWatching = true;
			OpenCamera();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public void stopWatchMyself() {
		EmmLog.d(TAG, "func_stopwatchmyself");
		try {
			_bWatching = false;
			// Rendering stops at once, but the camera stays open while _bSending is true.
			stopRender();
			CheckIfNeedToStop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//startSend
	public int publishVideo(String playpath, boolean allowLatency) {
		// A null playpath returns 0 with no state change. _bSending is set before OpenCamera so
		// that a fresh open also pushes compress settings. The result depends only on the wanted
		// width, e.g. the default 320 gives 131072.
		EmmLog.d(TAG, "publishVideo " + useMiniRtmp);
		try {
			if (null == playpath)
				return 0;
			EmmLog.d(TAG, "address = " + playpath);
			_bSending = true;
			OpenCamera();
			
			_bAllowLatency = allowLatency;
			StartSending(playpath, true, allowLatency);
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return CalculateBitRate(_wantedVW, _wantedFPS);
	}
	
	public void unpublishVideo() {
		EmmLog.d(TAG, "unpublishVideo");
		try {
			// The camera stays open if the self view is still shown.
			_bSending = false;
			CheckIfNeedToStop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public List<Camera.Size> getCurrentCameraResolutions() {
		
		// Lists supported picture sizes, not preview sizes, sorted by ascending width, then
		// height. Returns null when no camera is open or the parameters cannot be read.
		EmmLog.d(TAG, "func_getresolutions");
		if(mCamera == null) {
			return null;
		}
		
		List<Camera.Size> l = null;
		try {
			Camera.Parameters p = mCamera.getParameters();
			l = p.getSupportedPictureSizes();
		}
		catch (Exception e) {
			EmmLog.d(TAG, "Error getresolutions: " + e.getMessage());
			return null;
		}
		
		ComparatorSize comparator = new ComparatorSize();
		Collections.sort(l, comparator);
		return l;
	}
	
	public int setVideoParam(String resolution, int fps) {
		
		try {
			// Resolution is written "W*H", e.g. "1280*720", split on a literal asterisk. A parse
			// error is caught and logged, and the bit rate of the unchanged settings is returned.
			EmmLog.d(TAG, "func_setvideoparam " + resolution + " , " + fps);
			String[] size = resolution.split("\\*");
			int w = Integer.parseInt(size[0]);
			int h = Integer.parseInt(size[1]);
			
			if (w == _wantedVW && h == _wantedVH && fps == _wantedFPS)
				return CalculateBitRate(_wantedVW, _wantedFPS);
			
			// StopSending(false) only clears bNeed2Record, so the stream is not closed; the later
			// StartSending with a null address then calls SetCompressParam rather than StartSend.
			if (_bSending)
				StopSending(false);
			
			// An fps outside 1 to 30 keeps the old rate, while the new size still applies.
			if (fps > 0 && fps <= 30) {
				_wantedFPS = fps;
				_fpsInt = 1000 / fps - 1;		// ms
			}
			
			_wantedVW = w;
			_wantedVH = h;
			
			int captureW = VIDEOWIDTH;
			int captureH = VIDEOHEIGHT;
			// Widths up to 640 always capture at 640x480 and leave the native side to produce the
			// smaller output; larger widths capture at the requested size. For example, 320*240
			// captures 640x480, and 1280*720 captures 1280x720.
			if (_wantedVW <= 640) {
				captureW = 640;
				captureH = 480;
			}
			else {
				captureW = _wantedVW;
				captureH = _wantedVH;
			}

			// An open camera is reopened only when the capture size changed; a closed one picks up
			// the new size at its next open.
			if (null != mCamera) {
				boolean needReOpen = (captureW != VIDEOWIDTH || captureH != VIDEOHEIGHT);
				if (needReOpen) {
					VIDEOWIDTH = captureW;
					VIDEOHEIGHT = captureH;
					CloseCamera();
					OpenCamera();
				}
			}
			else {
				VIDEOWIDTH = captureW;
				VIDEOHEIGHT = captureH;
			}
			
			if (_bSending)
				StartSending(null, false, _bAllowLatency);
			
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage());
			e.printStackTrace();
		}
		
		return CalculateBitRate(_wantedVW, _wantedFPS);
	}
	
	//for activity to pause and stop the camera when paused
	public void pauseCamera() {
		// Releases the camera but keeps _bWatching and _bSending, so resumeCamera knows whether to
		// reopen.
		CloseCamera();
	}
	
	public void resumeCamera() {
		if (_bWatching || _bSending)
		{
			OpenCamera();
		}
	}
	
	public void takePhoto(int width, int height) {
		
		// A missing camera reports failure at once. A photo already in progress returns with no
		// callback at all.
		if (mCamera == null) {
			_cbk.onPhotoTaken(false, new byte[0]);
			return;
		}
		if (takingPicture > 0)
			return;
		takingPicture = 1;
		
		Camera.Parameters p = mCamera.getParameters();
		List<Camera.Size> l = p.getSupportedPictureSizes();
		
		Camera.Size sz = p.getPictureSize();
		
		// sz is overwritten in place and then looked up with contains, which relies on Camera.Size
		// equality by width and height; an unsupported size reports failure.
		if (sz.width != width || sz.height != height) {
			sz.width = width;
			sz.height = height;
			if (!l.contains(sz)) {
				takingPicture = 0;
				_cbk.onPhotoTaken(false, new byte[0]);
				return;
			}
			
			p.setPictureSize(width, height); 
			try {
				mCamera.setParameters(p);
				EmmLog.d(TAG, "Picture size = " + p.getPictureSize().width + " " + p.getPictureSize().height);
				} catch (Exception e) {
				EmmLog.d(TAG, "Error setSize: " + e.getMessage());
				takingPicture = 0;
				_cbk.onPhotoTaken(false, new byte[0]);
				return;
			}
		}
		
		// Parameters are read again so the focus change starts from the size just applied.
		p = mCamera.getParameters();
		try {
			// Continuous-picture focus is tried from API 14 on, except for one manufacturer;
			// otherwise auto focus is used. A failure is only logged.
			if (_apiVersion >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH
					&& !android.os.Build.MANUFACTURER.equalsIgnoreCase("xiaomi")) {
				p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			}
			else
				p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			mCamera.setParameters(p);
		}
		catch (Exception e) {
			EmmLog.d(TAG, "Error focus mode: " + e.getMessage());
		}
		
		takingPicture = 2;
		p = mCamera.getParameters();
		EmmLog.d(TAG, "Focus Mode = " + p.getFocusMode());
		// The code shoots directly when that manufacturer's front camera is used, or when focus
		// ended in neither auto nor continuous-picture mode; otherwise it shoots from the
		// autofocus callback.
		if ((android.os.Build.MANUFACTURER.equalsIgnoreCase("xiaomi") && _bUsingFront)
				|| (!p.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO) 
						&& !p.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))) {
			time2TakePicture();
		}
		else
			mCamera.autoFocus(new Camera.AutoFocusCallback() {
				public void onAutoFocus(boolean success, Camera camera) {
					EmmLog.d(TAG, "onAutoFocus " + success);
					time2TakePicture();
				}
			});
			
	}
	
	public void time2TakePicture() {
		// Only state 2 proceeds, so a second focus callback or an outside call cannot take a
		// second picture. On failure, continuous-video focus is restored and failure is reported;
		// on success, pictureCallback finishes the job.
		if (takingPicture != 2)
			return;
		takingPicture = 3;
		boolean failed = false;
		if (mCamera != null && isCameraOK) {
			try {
				mCamera.takePicture(null, null, pictureCallback);
				}
			catch (Exception e) {
				EmmLog.d(TAG, "Error takePicture: " + e.getMessage());
				failed = true;
			}
		}
		else
			failed = true;
		
		if (failed) {
			if (mCamera != null) {
				mCamera.cancelAutoFocus();
				try {
					Camera.Parameters p = mCamera.getParameters();
					p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
					EmmLog.d(TAG, "Focus Mode = " + p.getFocusMode());
		    		mCamera.setParameters(p);
					}
				catch (Exception e) {
					EmmLog.d(TAG, "Error focus mode: " + e.getMessage());
				}
			}
			takingPicture = 0;
			_cbk.onPhotoTaken(false, new byte[0]);
		}
	}
	
	public void StartSending(String address, boolean bRtmp, boolean allowLatency) {
		// With an address and bRtmp, StartSend opens sending; otherwise only SetCompressParam is
		// sent.
		if(!bNeed2Record) {
			
			bNeed2Record = true;
			if (address != null && bRtmp) {
				StartSend(address.toCharArray(), _wantedVW, _wantedVH, _wantedFPS, CalculateBitRate(_wantedVW, _wantedFPS), _rotate, useMiniRtmp, allowLatency, false);
			}
			else {
				SetCompressParam(_wantedVW, _wantedVH, _wantedFPS, CalculateBitRate(_wantedVW, _wantedFPS), _rotate);
			}
		}
	}
	
	public void StopSending(boolean bRtmp) {
		// With bRtmp false, only the flag is cleared and native sending keeps running;
		// setVideoParam relies on this.
		if (bNeed2Record) {
			bNeed2Record = false;
			if (bRtmp)
				StopSend();
		}
	}
	
	public void CheckIfNeedToStop() {
		// Does nothing while sending. Rendering stops together with the camera only when neither
		// flag is set.
		if(!_bSending) {
			StopSending(true);
			if (!_bWatching) {
				CloseCamera();
				stopRender();
			}
		}
	}
	
	public void ChangeCamera(boolean useFront) {
		// The preference is always stored. The camera is reopened only if it is open, its actual
		// facing differs and more than one camera exists; otherwise the preference applies at the
		// next open.
		_bUseFront = useFront;
	
		if (mCamera != null && _bUsingFront != useFront && Camera.getNumberOfCameras() > 1) {
			CloseCamera();
			OpenCamera();
		}
		else
			EmmLog.d(TAG, "ChangeCamera Camera do nothing");
	}
	
	public void ChangeCameraByIndex(int cameraIndex) {
		// Does nothing for the current index, an index out of range, or a closed camera.
		if (cameraIndex != _usingCameraIndex) {
			if (cameraIndex >= 0 && cameraIndex < Camera.getNumberOfCameras())  {
				if (mCamera == null)
					return;
				CloseCamera();
				OpenCamera(cameraIndex);
			}
		}
	}
	
	// 打开一个可用的摄像头
	private void OpenCamera() {
		
		// Picks the first camera with the preferred facing; index 0 is used when none matches or
		// the API level is below 9.
		int index;
		
		index = 0;
		// 检查获取摄像头的顺序
		if (_apiVersion >= android.os.Build.VERSION_CODES.GINGERBREAD) {
			for (int i=0; i<Camera.getNumberOfCameras(); i++) {
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(i, info);
				EmmLog.d(TAG, "Camera " + i + ", Facing = " + info.facing);
				if (_bUseFront) {
					if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						index = i;
						break;
					}
				}
				else {
					if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
						index = i;
						break;
					}
				}
			}
			
		}
		OpenCamera(index);
	}
	
	private void OpenCamera(int cameraIndex) {
		// An open camera is only resumed, and cameraIndex is then ignored. An open failure is
		// reported as onCameraDidOpen(null, false, -1).
		EmmLog.d(TAG, "OpenCamera " + cameraIndex);
		if (null != mCamera) {
			ResumeCamera();
			return;
		}
		
		if (_apiVersion >= android.os.Build.VERSION_CODES.GINGERBREAD) {
			try {
				mCamera = Camera.open(cameraIndex);
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(cameraIndex, info);
				_bUsingFront = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
				_usingCameraIndex = cameraIndex;
			}
			catch (RuntimeException e) {
				Log.e(TAG, "Failed to open camera " + cameraIndex);
			}
		}
		else {
			try {
				mCamera = Camera.open();
				_bUsingFront = false;
				_usingCameraIndex = 0;
			}
			catch (RuntimeException e) {
				Log.e(TAG, "Failed to open camera");
			}
		}
		if (null == mCamera) {
			_usingCameraIndex = -1;
			EmmLog.d(TAG, "Cannot open camera");
			if (_cbk != null) _cbk.onCameraDidOpen(null, false, -1);
			return;
		}
		
		Camera.Parameters p = mCamera.getParameters();
		List<Camera.Size> l = p.getSupportedPreviewSizes();
		Camera.Size sz = p.getPreviewSize();
		
		// If the exact capture size is unsupported, the code takes the largest size, scanning down
		// the sorted list, that fits both limits. For example, with a 640x480 target and 320x240,
		// 352x288 and 800x600 supported, it rejects 800x600 and picks 352x288. If none fits, the
		// exact size is requested anyway.
		if (sz.width != VIDEOWIDTH || sz.height != VIDEOHEIGHT) {
			sz.width = VIDEOWIDTH;
			sz.height = VIDEOHEIGHT;
			if (!l.contains(sz)) {
				ComparatorSize comparator = new ComparatorSize();
				Collections.sort(l, comparator);
				
				// pick the largest supported size that fits
				boolean found = false;
				for (int i=l.size()-1; i>=0; i--) {
					Camera.Size szTmp = l.get(i);
					if (szTmp.width <= VIDEOWIDTH 
							&& szTmp.height <= VIDEOHEIGHT) {
						p.setPreviewSize(szTmp.width, szTmp.height);
						found = true;
						break;
					}
				}
				
				if (!found)
					p.setPreviewSize(VIDEOWIDTH, VIDEOHEIGHT);
			}
			else
				p.setPreviewSize(VIDEOWIDTH, VIDEOHEIGHT);
		}
		
		// 设置
		try {
			// A rejected size is only logged; ResumeCamera later adopts whatever preview size the
			// camera reports.
			mCamera.setParameters(p);
        } catch (Exception e) {
        	EmmLog.d(TAG, "Error setSize: " + e.getMessage());
        }
		
		//May not possible
        try {
			// Focus is set in a separate step, so a focus failure does not lose the preview size
			// already applied.
			p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			EmmLog.d(TAG, "Focus Mode = " + p.getFocusMode());
    		mCamera.setParameters(p);
        } catch (Exception e) {
        	EmmLog.d(TAG, "Error focus mode: " + e.getMessage());
        }
        
        // Runs after _bUsingFront is set, since the portrait rotations depend on facing.
        onOrientationChanged();
        
       
        // Native capture starts only when preview is running, and at the size ResumeCamera may
        // just have corrected.
        if (ResumeCamera()) {
        	StartCapturing(VIDEOWIDTH, VIDEOHEIGHT);
        }
        
        // While publishing, the encoder receives the rotation just computed.
        if (_bSending)
  			SetCompressParam(_wantedVW, _wantedVH, _wantedFPS, CalculateBitRate(_wantedVW, _wantedFPS), _rotate);
        
        return;
	}
	
	
	private void CloseCamera() {
		// Native capture stops even when no camera is open. The callback is cleared before
		// stopPreview and release, and mCamera becomes null even if release throws.
		StopCapturing();
		isCameraOK = false;
		if (mCamera != null) {
			try {
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();
		        mCamera.release();
			} catch (Exception e) {
				EmmLog.d(TAG, "Error CloseCamera: " + e.getMessage());
			}
			mCamera = null;
		}
	}
	
	private void PauseCamera() {

		// Stops preview but keeps the camera; isCameraOK false lets ResumeCamera restart it.
		isCameraOK = false;
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
		}
		
	}
	
	private boolean ResumeCamera() {

		// Does nothing when no camera is open or preview is already running, and returns whether
		// preview runs. Below API 11 the camera is released and failure is reported, because
		// setPreviewTexture is not available there.
		if (mCamera != null && !isCameraOK) {
			try {
				mCamera.setPreviewCallbackWithBuffer(this);
				
				if (_apiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					
					if (dummySurfaceTexture == null) {
						dummySurfaceTexture = new SurfaceTexture(42);
						}
					mCamera.setPreviewTexture((SurfaceTexture) dummySurfaceTexture);
					
				}
				else {
					try {
						mCamera.setPreviewCallback(null);
						mCamera.stopPreview();
				        mCamera.release();
					} catch (Exception e) {
						EmmLog.d(TAG, "Error CloseCamera: " + e.getMessage());
					}
					mCamera = null;
					
					EmmLog.d(TAG, "ResumeCamera: to low api version");
					if (_cbk != null) _cbk.onCameraDidOpen(null, false, -1);
					return false;
				}
				mCamera.startPreview();
				
				
				Camera.Parameters p1 = mCamera.getParameters();
				_fmt = p1.getPreviewFormat();
				Camera.Size sz = p1.getPreviewSize();
				
				// Adopts the size the camera really uses and drops both buffers, so they are
				// rebuilt at that size.
				if (sz.width != VIDEOWIDTH || sz.height != VIDEOHEIGHT) {
					VIDEOWIDTH = sz.width;
					VIDEOHEIGHT = sz.height;
					mPreviewBuffer = null;
					mBmpBuffer = null;
				}
				
				// Larger buffers are kept; smaller ones are replaced. At 640x480 the preview
				// buffer is 921600 bytes.
				if (mPreviewBuffer != null && mPreviewBuffer.length < VIDEOWIDTH * VIDEOHEIGHT * 3)
					mPreviewBuffer = null;
				
				if (mPreviewBuffer == null)
					mPreviewBuffer = new byte[VIDEOWIDTH*VIDEOHEIGHT*3];
				
				if (mBmpBuffer != null && mBmpBuffer.length < VIDEOWIDTH * VIDEOHEIGHT * 2)
					mBmpBuffer = null;
				
				if (mBmpBuffer == null) {
					mBmpBuffer = new byte[VIDEOWIDTH*VIDEOHEIGHT*2];
					for (int i=0; i<mBmpBuffer.length; i++)
						mBmpBuffer[i] = -1;
				}
				
				// With one buffer queued, the camera delivers the next frame only after
				// onPreviewFrame hands this buffer back.
				mCamera.addCallbackBuffer(mPreviewBuffer);
				
				EmmLog.d(TAG, "ResumeCamera: " + VIDEOWIDTH + " " + VIDEOHEIGHT + " " + _fmt);
				if (_cbk != null) _cbk.onCameraDidOpen(mCamera, _bUsingFront, _usingCameraIndex);
				// Set after the callback, so onCameraDidOpen still sees isCameraOK as false.
				isCameraOK = true;
			} catch (Exception e) {
				EmmLog.d(TAG, "Error ResumeCamera: " + e.getMessage());
				if (_cbk != null) _cbk.onCameraDidOpen(null, false, -1);
				return false;
			}
		}
		return isCameraOK;
	}
	
	public static void DumpData(byte[] h264frame, int len) {
		// Logs the first len bytes as two-digit hex values separated by spaces; len must not
		// exceed the array length.
		String result = "";
        
		for (int i=0; i<len; i++)
		{
			result += String.format("%02X ", h264frame[i]);

		}

		EmmLog.d(TAG, result);
	}
	
	public void onPreviewFrame(byte[] data, Camera camera)
	{

		if (null != data && data.length != 0) {
			long ts = System.currentTimeMillis();
			
			// throttle capture: drop frames arriving within 20ms of the last one
			if (_lastRenderFrameTS > 0 && ts - _lastRenderFrameTS <= 20) {
				// skip rendering
			}
			else {
				_lastRenderFrameTS = ts;
				
				//rotate the image later, not here
				
				int mType = 0; // pI420
				// NV21 maps to 0, or 3 for the _nv12 model; YV12 maps to 1 and YUY2 to 2. Any
				// other format stays 0.
				if (_fmt == ImageFormat.NV21) {
					if (_nv12)
						mType = 3;		// pNV12, DS-6102HL-T
					else
						mType = 0;		// pI420
				}
				else if (_fmt == ImageFormat.YV12)
					mType = 1;			// pYV12
				else if (_fmt == ImageFormat.YUY2)
					mType = 2;
					
				reSetRotation();
				// The preview argument is 0 while sending and 1 when only watching.
				int warning = PutData(data, data.length, mType, _rotate, _bSending? 0 : 1, _bUsingFront?1:0);
				// Bit 0 raises warning 1 and bit 1 raises warning 2, so a return of 3 raises both.
				if (warning > 0) {
					if ((warning & 1) != 0)
						RtmpClientMgr.getInstance().onWarning(1);
					if ((warning & 2) != 0)
						RtmpClientMgr.getInstance().onWarning(2);
				}
			}
			// The buffer must be requeued on every frame, skipped or not, or the camera stops
			// delivering frames.
			mCamera.addCallbackBuffer(mPreviewBuffer);
		}
		
	}
	
	public List<Camera.Size> CheckResolution(List<Camera.Size> resolutions, Camera tmpCamera) {

		Camera.Parameters p = tmpCamera.getParameters();
		List<Camera.Size> l = p.getSupportedPreviewSizes();
		
		EmmLog.d(TAG, "getSupportedPreviewSizes " + l.size());
		if (null == resolutions) {
			resolutions = l;
			for (int i=l.size()-1; i>=0; i--) {
				Camera.Size sz = l.get(i);
				if (sz.width < sz.height || sz.width < 176 || sz.width > 640
						|| (sz.height != 144 && sz.height != 240 && sz.height != 288 && sz.height != 480)) {
					l.remove(i);
				}
				else {
					EmmLog.d(TAG, "size " + sz.width + " " + sz.height);
				}
			}
		}
		else {
			for (int i=0; i<l.size(); i++) {
				Camera.Size sz = l.get(i);
				if (sz.width < sz.height
						|| (sz.height != 144 && sz.height != 240 && sz.height != 288 && sz.height != 480)) {
					continue;
				}
				
				boolean found = false;
				for (int j=0; j<resolutions.size(); j++) {
					if (sz.equals(resolutions.get(j))) {
						found = true;
						break;
					}
				}
				if (!found) {
					EmmLog.d(TAG, "size " + sz.width + " " + sz.height);
					resolutions.add(sz);
				}
				
			}
			
		}

		return resolutions;
		
	}
	
	/**
	 * Sorts ascending by width, then height; the subtraction cannot overflow for camera-sized
	 * values.
	 */
	public class ComparatorSize implements Comparator<Camera.Size> {
		
		// first width, then height, small to big
		@Override
	    public int compare(Camera.Size size0, Camera.Size size1) {
	    	if (size0.width != size1.width)
	    		return size0.width - size1.width;
	    	else
	    		return size0.height - size1.height;
	    	
	    }
	}
	
	private int CalculateBitRate(int width, int fps) {
		// Only the width matters: up to 320 gives 131072, 321 to 639 gives 262144, 640 to 959
		// gives 524288, and 960 or more gives 786432.
		int ret = 512 * 1024;
		
		if (width <= 320) {
			ret = 128 * 1024;
		}
		else if (width < 640) {
			ret = 256 * 1024;
		}
		else if (width < 960) {
			ret = 512 * 1024;
		}
		else {
			ret = 768 * 1024;
		}

		return ret;
	}
	
	public void onOrientationChanged() {
		// Applies only a positive orientation from RtmpClientMgr; otherwise reSetRotation derives
		// rotation from the display on each frame.
		int orientation = RtmpClientMgr.getInstance().getOrientation();
		if (orientation > 0)
			setVideoRotation(orientation);
	}
	
	private void setVideoRotation(int orientation) {
		// Portrait gives 270 for a front camera and 90 for a back camera, and upside down is the
		// reverse. Unknown codes, including 0, keep _rotate, yet compress settings are still
		// resent while sending.
		switch (orientation) {
		case RtmpClientMgr.OrientationPortrait:		// vertical, front camera - 180 degree
			if (_bUsingFront && !this.funnyModel)	// hack
				_rotate = 270;
			else
				_rotate = 90;
			break;
		case RtmpClientMgr.OrientationPortraitUpsideDown:		// vertical reverse
			if (_bUsingFront && !this.funnyModel)
				_rotate = 90;
			else
				_rotate = 270;
			break;
		case RtmpClientMgr.OrientationLandscapeRight:		// horizontal, front camera - 180 degree
			_rotate = 180;
			break;
		case RtmpClientMgr.OrientationLandscapeLeft:		// horizontal reverse
			_rotate = 0;
			break;
		default:
			break;
		}
		if (this._bSending)
			SetCompressParam(_wantedVW, _wantedVH, _wantedFPS, CalculateBitRate(_wantedVW, _wantedFPS), _rotate);
	}
	
	private void reSetRotation() {
		// Runs on every accepted frame. A positive orientation from RtmpClientMgr takes priority
		// and skips the display check.
		int orientation = RtmpClientMgr.getInstance().getOrientation();
		if (orientation > 0)
			return;
		
		WindowManager winManager = (WindowManager)_context.getSystemService(Context.WINDOW_SERVICE);
		if (null == winManager)
			return;
		Display display = winManager.getDefaultDisplay();
		int rotation = display.getRotation();
		
		DisplayMetrics dm = new DisplayMetrics(); 
		display.getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		
		// Check "normal" screen orientation and adjust accordingly.
        int screenOrientation;
        // On a portrait-natural phone at ROTATION_90, width exceeds height, so this branch applies
        // and gives LANDSCAPE.
        if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width
                || (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height) {
            // natural orientation is portrait
            switch(rotation) {
                case Surface.ROTATION_0:
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    Log.e(TAG, "Unknown screen orientation. Defaulting to " +
                            "portrait.");
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        }
        else {
            // natural orientation is landscape
            switch(rotation) {
                case Surface.ROTATION_0:
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    Log.e("", "Unknown screen orientation. Defaulting to " +
                            "landscape.");
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }
		
		// Maps screen orientation to RtmpClientMgr's orientation codes. An unmatched value leaves
		// 0, which keeps _rotate unchanged.
		int newRotation = 0;
		switch (screenOrientation) {
		case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
			newRotation = RtmpClientMgr.OrientationLandscapeLeft;
			break;
		case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
			// On a landscape-natural device, ROTATION_90 yields PORTRAIT; that case is sent as
			// upside-down portrait.
			if (rotation == Surface.ROTATION_90)
				newRotation = RtmpClientMgr.OrientationPortraitUpsideDown;
			else
				newRotation = RtmpClientMgr.OrientationPortrait;
			break;
		case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
			newRotation = RtmpClientMgr.OrientationLandscapeRight;
			break;
		case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
			// ROTATION_270 yields REVERSE_PORTRAIT only on landscape-natural devices, and is sent
			// as portrait.
			if (rotation == Surface.ROTATION_270)
				newRotation = RtmpClientMgr.OrientationPortrait;
			else
				newRotation = RtmpClientMgr.OrientationPortraitUpsideDown;
			break;
		}
		
		setVideoRotation(newRotation);
		
	}

	private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
		// Focus is restored and preview restarted only when this camera is still the current,
		// running one, because takePicture stops preview. The state is always reset and success is
		// always reported with the data.
		public void onPictureTaken(byte[] data, Camera camera) {
			EmmLog.d(TAG, "Photo taken " + (data != null ? data.length : ""));
			
			if (camera != null)
				camera.cancelAutoFocus();
			if (camera == mCamera && isCameraOK) {
				try {
					Camera.Parameters p = mCamera.getParameters();
					p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
					EmmLog.d(TAG, "Focus Mode = " + p.getFocusMode());
		    		mCamera.setParameters(p);
					}
				catch (Exception e) {
					EmmLog.d(TAG, "Error focus mode: " + e.getMessage());
				}
				
				mCamera.startPreview();
			}
			takingPicture = 0;
			_cbk.onPhotoTaken(true, data);
		}
	};
	
	/** 当屏幕开启或者关闭时，摄像头的状态就会被意外改变，需要重置* */
	public void checkCamera() {
		// Probes the camera with getParameters. On failure the reference is dropped first, so
		// CloseCamera only stops native capture and clears isCameraOK, and resumeCamera then
		// reopens the camera if it is still watching or sending.
		if (mCamera == null)
			return;
		try {
			mCamera.getParameters();
		} catch (Exception e) {
			mCamera = null;
			pauseCamera();
			resumeCamera();
		}
	}
	
	/**
	 * Reacts only to screen-on broadcasts, which it answers by calling checkCamera.
	 */
	private class ScreenBroadcastReceiver extends BroadcastReceiver {
		private String action = null;

		@Override
		public void onReceive(Context context, Intent intent) {
			action = intent.getAction();
			if (Intent.ACTION_SCREEN_ON.equals(action)) { // 开屏
				Log.i(TAG, "Device activited");
				checkCamera();
			}
		}
	}

	public void unregisterListener() {
		try {
			// A second unregister makes the platform throw IllegalArgumentException, which is
			// caught and printed.
			_context.unregisterReceiver(mScreenReceiver);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void registerListener() {
		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_ON);
			_context.registerReceiver(mScreenReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Created during field initialization, before the constructor registers it.
	 */
	private ScreenBroadcastReceiver mScreenReceiver = new ScreenBroadcastReceiver();
}
