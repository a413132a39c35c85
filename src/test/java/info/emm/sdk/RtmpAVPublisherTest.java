/*
 * Checks the publisher end to end from a fresh SDK placed behind the licence. Publishing opens the
 * camera and asks the engine to capture and send with the low-quality settings. Each later control
 * shows up either as an engine call or as a change in the local video's private fields, read by
 * reflection. The test ends by checking that stopping releases the camera.
 */
package info.emm.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceView;

import engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RtmpAVPublisherTest {
	private static final String URL = "rtmp://127.0.0.1:1935/live/me";

	@Before
	public void setUp() {
		Sdk.reset();
	}

	/**
	 * Reads a private field of the manager's _localVideo, the object holding the camera and its
	 * renderer.
	 */
	private static Object localVideo(String field) {
		return ReflectionHelpers.getField(ReflectionHelpers.getField(RtmpClientMgr.getInstance(), "_localVideo"), field);
	}

	@Test
	public void publishTheCameraToAnRtmpAddress() throws Exception {
		RtmpAVPublisher publisher = RtmpAVPublisher.getInstance();
		assertFalse(publisher.init(Sdk.context(), "key", "serial", false));
		Sdk.afterLicence();
		// The empty and the null address ask the engine nothing; the full list below holds only
		// the licence check and the calls for the real address.
		publisher.startPublish("");
		publisher.startPublish(null);
		publisher.startPublish(URL);
		Sdk.awaitAsked("StartSend(" + URL + ", 320, 240, 10, 131072, 0, false, false, false)");
		assertEquals("[nCheckClientCode(key, serial), nStartPublish(" + URL + ", " + Sdk.context() + "), StartCapturing(640, 480), SetCompressParam(320, 240, 10, 131072, 0), "
				+ "StartSend(" + URL + ", 320, 240, 10, 131072, 0, false, false, false)]", Engine.asked.toString());
		Camera camera = (Camera) localVideo("mCamera");
		publisher.mute(true);
		Sdk.awaitAsked("nMute(true)");
		publisher.playVideo(new SurfaceView(Sdk.context()), 0, 0, 1, 1, 0, false, 0);
		Sdk.await(() -> localVideo("_renderer") != null);
		// 640*480*3/2 = 460800 bytes is one 4:2:0 preview frame at 640x480.
		shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		assertNotNull(((ViESurfaceRenderer) localVideo("_renderer")).getFrame());
		publisher.unplayVideo();
		Sdk.await(() -> localVideo("_renderer") == null);
		publisher.setOrientation(RtmpClientMgr.OrientationLandscapeRight);
		// Landscape right shows up as 180 in the last parameter.
		Sdk.awaitAsked("SetCompressParam(320, 240, 10, 131072, 180)");
		publisher.setCameraQuality(true);
		// High quality switches to 640x480 at 8 and 524288, the hq and hqF values that reset set.
		Sdk.awaitAsked("SetCompressParam(640, 480, 8, 524288, 180)");
		publisher.setCameraFPS(15);
		Sdk.awaitAsked("SetCompressParam(640, 480, 15, 524288, 180)");
		publisher.changeCamera(false);
		// Under reset's camera list the back camera is index 0.
		Sdk.await(() -> (Integer) localVideo("_usingCameraIndex") == 0);
		publisher.pauseLocalVideo();
		Sdk.await(() -> localVideo("mCamera") == null);
		publisher.resumeLocalVideo();
		Sdk.await(() -> localVideo("mCamera") != null);
		publisher.stopPublish();
		Sdk.awaitAsked("nStopPublish()");
		// Stopping tears down in the order send, capture, publish.
		assertEquals("[StopSend(), StopCapturing(), nStopPublish()]", Engine.asked.subList(Engine.asked.size() - 3, Engine.asked.size()).toString());
		assertTrue(shadowOf(camera).isReleased());
		assertNull(localVideo("mCamera"));
	}
}
