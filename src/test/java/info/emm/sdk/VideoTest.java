/*
 * Robolectric tests of RtmpClientMgr's video paths: watching and switching the local camera,
 * publishing and tuning capture, photos, watching a peer's video and screen, the channel limit,
 * and RTMP broadcasting out and in. Each test gets a manager from Sdk, either past the licence or
 * inside a meeting, and drives it. Before asserting, it waits with calls.await, Sdk.await or
 * Sdk.awaitAsked for the callback or native call it expects. Callbacks and native calls are
 * compared as strings in calls.got and Engine.asked, so every expected string must match
 * Engine.call's format exactly, with ", " between arguments.
 */
package info.emm.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;

import engine.Engine;

import java.time.Duration;
import java.util.List;
import java.util.Queue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
	/**
	 * The values the tests expect back: NV21 as PutData's type argument, and FRONT and BACK as the
	 * camera indices given to Camera.open and changeCameraByIndex and reported last by
	 * onCameraDidOpen.
	 */
	private static final int NV21 = 0, FRONT = 1, BACK = 0;
	/**
	 * JUnit builds a new VideoTest for every test, so each test has its own recorder. Its camera
	 * field is read after each open, and a pause followed by a resume replaces it with a new
	 * Camera.
	 */
	private final Sdk.Calls calls = new Sdk.Calls();
	private final SurfaceView view = new SurfaceView(Sdk.context());

	@Before
	public void setUp() {
		Sdk.reset();
	}

	/**
	 * The length, 640 * 480 * 3 / 2 = 460800, is the size of the buffer that frame() hands the
	 * camera, so this string matches only frames passed on whole; the other arguments follow in
	 * PutData's order.
	 */
	private static String putData(int type, int rotation, int preview, int front) {
		return "PutData(" + 640 * 480 * 3 / 2 + ", " + type + ", " + rotation + ", " + preview + ", " + front + ")";
	}

	private void frame() {
		// Pushes one zero-filled 460800-byte buffer through the open camera's preview callback;
		// calls.camera must already be open.
		shadowOf(calls.camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
	}

	/**
	 * Watches peer 0, which is the local preview, and returns once onCameraDidOpen reports success
	 * on the front camera, the one opened first.
	 */
	private RtmpClientMgr watchMyself() throws Exception {
		RtmpClientMgr mgr = Sdk.behindLicence(calls);
		mgr.playVideo(0, view, 0, 0, 1, 1, 0, false, 0, 0);
		calls.await("onCameraDidOpen(true, true, " + FRONT + ")");
		return mgr;
	}

	@Test
	public void watchMyselfSendsPreviewFramesToTheEngine() throws Exception {
		RtmpClientMgr mgr = watchMyself();
		// Capture has started at 640x480 before any frame has been fed.
		assertTrue(Engine.asked.contains("StartCapturing(640, 480)"));
		mgr.setOrientation(RtmpClientMgr.OrientationPortrait);
		frame();
		// Counts the buffers given to the camera so far. After the second frame there must be
		// exactly one more, so a frame dropped as too soon still gives its buffer back.
		int queued = shadowOf(calls.camera).getAddedCallbackBuffers().size();
		frame();
		// The front camera's portrait is turned the other way; the second frame came too soon.
		assertEquals(Engine.asked.indexOf(putData(NV21, 270, 1, 1)), Engine.asked.lastIndexOf(putData(NV21, 270, 1, 1)));
		assertEquals(queued + 1, shadowOf(calls.camera).getAddedCallbackBuffers().size());
		mgr.changeCamera(false);
		calls.await("onCameraDidOpen(true, false, " + BACK + ")");
		// Moves the main looper's clock on by 21 ms so that the next frame is not dropped as too
		// soon; the back camera in portrait is then expected at rotation 90, with a front flag of
		// 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(21));
		frame();
		assertTrue(Engine.asked.contains(putData(NV21, 90, 1, 0)));
		mgr.unplayVideo(0, 0);
		calls.await("onWatchStopped(0, 0)");
		assertTrue(shadowOf(calls.camera).isReleased());
	}

	@Test
	public void pauseReleasesTheCameraAndResumeReopensItWhileWatching() throws Exception {
		RtmpClientMgr mgr = watchMyself();
		// Kept because resuming opens a new Camera and replaces calls.camera; the reference check
		// below needs the old one.
		Camera camera = calls.camera;
		mgr.pauseLocalVideo();
		Sdk.await(() -> shadowOf(camera).isReleased());
		// A photo asked for while paused, with the camera released, fails.
		mgr.takePhoto(640, 480);
		calls.await("onPhotoTaken(false)");
		mgr.resumeLocalVideo();
		Sdk.await(() -> calls.camera != camera);
		mgr.changeCameraByIndex(BACK);
		calls.await("onCameraDidOpen(true, false, " + BACK + ")");
		mgr.unplayVideo(0, 0);
		// got is emptied and Sdk.await is given a condition that is already true. The test then
		// expects no callback at all, not even onCameraDidOpen, from a resume made after the watch
		// has stopped.
		calls.got.clear();
		mgr.resumeLocalVideo();
		Sdk.await(() -> true);
		assertTrue(calls.got.isEmpty());
	}

	@Implements(Camera.class)
	public static class BrokenCamera extends ShadowCamera {
		@Implementation
		protected static Camera open(int cameraId) {
			throw new RuntimeException("camera in use");
		}
	}

	@Test
	@Config(shadows = BrokenCamera.class)
	public void aFailingCameraIsReported() throws Exception {
		Sdk.behindLicence(calls).playVideo(0, view, 0, 0, 1, 1, 0, false, 0, 0);
		calls.await("onCameraDidOpen(false, false, -1)");
	}

	@Test
	public void cameraSettings() throws Exception {
		RtmpClientMgr mgr = watchMyself();
		mgr.publishVideo("rtmp://127.0.0.1/app/me");
		// Publishing while watching starts sending at 320x240, 10 fps and a bps of 131072.
		Sdk.awaitAsked("StartSend(rtmp://127.0.0.1/app/me, 320, 240, 10, 131072, 0, false, false, false)");
		// Refused: "640x480", written with x rather than *, then 2100*100, and 800*600 while the
		// HQ switch is off.
		assertFalse(mgr.setCameraParam("640x480", 10));
		assertFalse(mgr.setCameraParam("2100*100", 10));
		assertFalse(mgr.setCameraParam("800*600", 10));
		// An accepted size changes the running encoder through SetCompressParam. Its bps, 262144,
		// goes with the size: the later change to 20 fps keeps it.
		assertTrue(mgr.setCameraParam("480*360", 12));
		Sdk.awaitAsked("SetCompressParam(480, 360, 12, 262144, 0)");
		mgr.setCameraFPS(20);
		Sdk.awaitAsked("SetCompressParam(480, 360, 20, 262144, 0)");
		// With the meeting's HQ switch, 1280*720 is wanted: the camera gives its largest size below.
		ReflectionHelpers.setField(mgr, "_switch_has_HQ", true);
		// Cleared so that the StartCapturing check below can match only a capture started by the
		// 1280*720 request.
		Engine.asked.clear();
		assertTrue(mgr.setCameraParam("1280*720", 15));
		Sdk.awaitAsked("SetCompressParam(1280, 720, 15, 786432, 0)");
		assertTrue(Engine.asked.contains("StartCapturing(640, 480)"));
		List<Camera.Size> sizes = mgr.getCurrentCameraResolutions();
		assertEquals(3, sizes.size());
		assertEquals(800, sizes.get(2).width);
	}

	@Test
	public void aWideSizeSetBeforeTheCameraOpensIsCaptured() throws Exception {
		RtmpClientMgr mgr = Sdk.behindLicence(calls);
		// Adds 800x600 to the front camera's preview sizes through a camera opened here and
		// released at once, so the SDK can open it. The test relies on the added size still being
		// there when the SDK opens camera 1.
		Camera front = Camera.open(FRONT);
		Camera.Parameters parameters = front.getParameters();
		shadowOf(parameters).addSupportedPreviewSize(800, 600);
		front.setParameters(parameters);
		front.release();
		// With the HQ switch on, 800*600 is accepted before any camera is open, and capture starts
		// at that size once playVideo opens the front camera.
		ReflectionHelpers.setField(mgr, "_switch_has_HQ", true);
		assertTrue(mgr.setCameraParam("800*600", 10));
		mgr.playVideo(0, view, 0, 0, 1, 1, 0, false, 0, 0);
		calls.await("onCameraDidOpen(true, true, " + FRONT + ")");
		assertTrue(Engine.asked.toString(), Engine.asked.contains("StartCapturing(800, 600)"));
	}

	@Test
	public void cameraQualityFollowsTheMeetingsSizes() throws Exception {
		RtmpClientMgr mgr = Sdk.behindLicence(calls);
		// Set before publishing, so the first StartSend already uses 640x480, 8 fps and 524288.
		// Turning quality off while sending then goes through SetCompressParam.
		mgr.setCameraQuality(true);
		mgr.publishVideo("rtmp://127.0.0.1/app/me");
		Sdk.awaitAsked("StartSend(rtmp://127.0.0.1/app/me, 640, 480, 8, 524288, 0, false, false, false)");
		mgr.setCameraQuality(false);
		Sdk.awaitAsked("SetCompressParam(320, 240, 10, 131072, 0)");
	}

	@Test
	public void publishMyVideoInTheMeeting() throws Exception {
		RtmpClientMgr mgr = Sdk.inMeeting(calls, false);
		// Cleared so that the entry read below belongs to this publish.
		Engine.asked.clear();
		mgr.publishVideo();
		Sdk.awaitAsked("nPublishVideo(1)");
		// The entry just before nPublishVideo(1) must be StartSend. The port is matched as any
		// number, and liveV1-0 carries the same 1 as nPublishVideo(1).
		String url = Engine.asked.get(Engine.asked.size() - 2);
		assertTrue(url, url.matches("StartSend\\(rtmp://127.0.0.1:\\d+/conference/m1/liveV1-0, 320, 240, 10, 131072, .*"));
		// Unpublishing stops the send and, with nothing being watched, releases the camera too.
		mgr.unpublishVideo();
		Sdk.awaitAsked("nUnpublishVideo(1)");
		assertTrue(Engine.asked.contains("StopSend()"));
		assertTrue(shadowOf(calls.camera).isReleased());
	}

	@Test
	public void takePhoto() throws Exception {
		RtmpClientMgr mgr = watchMyself();
		// A 123x45 photo fails. A 640x480 one sets the picture size and asks for autofocus, and
		// onPhotoTaken(true) comes only after the test completes that autofocus through the
		// shadow; the focus mode is continuous video afterwards.
		mgr.takePhoto(123, 45);
		calls.await("onPhotoTaken(false)");
		mgr.takePhoto(640, 480);
		Sdk.await(() -> shadowOf(calls.camera).hasRequestedAutoFocus());
		assertEquals(640, calls.camera.getParameters().getPictureSize().width);
		shadowOf(calls.camera).invokeAutoFocusCallback(true, calls.camera);
		calls.await("onPhotoTaken(true)");
		assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, calls.camera.getParameters().getFocusMode());
	}

	@Test
	public void watchAPeersVideoAndScreen() throws Exception {
		RtmpClientMgr mgr = Sdk.inMeeting(calls, false);
		// Peer 7's StartRecv has useMiniRtmp false, so the Engine shadow draws nothing then. The
		// grey 320x240 frame and the size report come when nPlayVideo(7, 0) passes the stream's
		// context on, and the regex requires those two calls in a row.
		mgr.playVideo(7, view, 0, 0, 1, 1, 0, false, 1, 0);
		calls.await("onVideoSizeChanged(7, 0, " + Engine.FRAME_WIDTH + ", " + Engine.FRAME_HEIGHT + ")");
		assertTrue(Engine.asked.toString().matches(".*StartRecv\\(rtmp://127.0.0.1:\\d+/conference/m1/liveV7-0, 1, 0, liveV7-0, false\\), nPlayVideo\\(7, 0\\).*"));
		// cutPicture returns a bitmap the size of the drawn frame while the peer is watched, and
		// null once onWatchStopped has come.
		Bitmap picture = mgr.cutPicture(7, true);
		assertEquals(Engine.FRAME_WIDTH, picture.getWidth());
		assertEquals(Engine.FRAME_HEIGHT, picture.getHeight());
		mgr.unplayVideo(7, 0);
		calls.await("onWatchStopped(7, 0)");
		assertNull(mgr.cutPicture(7, true));
		// The screen is the same peer's stream under id 5000, liveV7-5000, and cutPicture with
		// false picks it.
		mgr.playScreen(7, view, 0, 0, 1, 1, 0);
		calls.await("onVideoSizeChanged(7, 5000, " + Engine.FRAME_WIDTH + ", " + Engine.FRAME_HEIGHT + ")");
		assertEquals(Engine.FRAME_WIDTH, mgr.cutPicture(7, false).getWidth());
		mgr.unplayScreen(7);
		Sdk.awaitAsked("StopRecv(liveV7-5000)");
		assertTrue(Engine.asked.contains("nUnPlayVideo(7, 5000)"));
	}

	@Test
	public void tenChannelsAtMostAndExitStopsThemAll() throws Exception {
		RtmpClientMgr mgr = Sdk.inMeeting(calls, false);
		// Eleven peers, 11 to 21. Each gets nPlayVideo, but the eleventh, peer 21, gets no
		// StartRecv for liveV21-0, and the free-channel queue is empty after ten.
		for (int peer = 11; peer <= 21; peer++)
			mgr.playVideo(peer, view, 0, 0, 1, 1, 0, false, 0, 0);
		Sdk.awaitAsked("nPlayVideo(21, 0)");
		assertFalse(Engine.asked.toString().contains("liveV21-0"));
		// This is the field's own queue, so after exitMeeting the same object is seen holding all
		// ten channels again.
		Queue<Integer> free = ReflectionHelpers.getField(mgr, "_freeChannels");
		assertTrue(free.isEmpty());
		// After exitMeeting, onDisconnect(0) arrives, the last stream taken, liveV20-0, has been
		// stopped, and cleanUp() has been called.
		mgr.exitMeeting();
		calls.await("onDisconnect(0)");
		assertEquals(10, free.size());
		assertTrue(Engine.asked.contains("StopRecv(liveV20-0)"));
		assertTrue(Engine.asked.contains("cleanUp()"));
	}

	@Test
	public void broadcastOutAndIn() throws Exception {
		RtmpClientMgr mgr = Sdk.inMeeting(calls, false);
		// The second argument sets the bit rate given to nPublishAV: 1 gives 131072 and 0 gives 0.
		// The send starts with allowLatency true, unlike plain publishing.
		mgr.startBroadCasting("rtmp://127.0.0.1:1936/live/out", 1);
		Sdk.awaitAsked("nPublishAV(127.0.0.1, 1936, live, out, 131072)");
		assertTrue(Engine.asked.contains("StartSend(rtmp://127.0.0.1:1936/live/out, 320, 240, 10, 131072, 0, false, true, false)"));
		mgr.stopBroadCasting();
		Sdk.awaitAsked("nUnPublishAV()");
		assertTrue(Engine.asked.contains("StopSend()"));
		mgr.startBroadCasting("rtmp://127.0.0.1/live/out", 0);
		// A URL with no port is published on 443.
		Sdk.awaitAsked("nPublishAV(127.0.0.1, 443, live, out, 0)");
		// This third start adds no nPublishAV, so the count below stays at two.
		mgr.startBroadCasting("rtmp://127.0.0.1/out", 0);
		// Playing a broadcast reports its size for peer -1 and asks nPlayAV for a buffer time of
		// 600. It is stopped by the stream name alone, StopRecv(in).
		mgr.playBroadCasting("rtmp://127.0.0.1:1936/live/in", view, 0);
		calls.await("onVideoSizeChanged(-1, 0, " + Engine.FRAME_WIDTH + ", " + Engine.FRAME_HEIGHT + ")");
		assertTrue(Engine.asked.contains("nPlayAV(127.0.0.1, 1936, live, in, 600)"));
		assertEquals(2, Engine.asked.stream().filter(call -> call.startsWith("nPublishAV")).count());
		mgr.unplayBroadCasting();
		Sdk.awaitAsked("StopRecv(in)");
		assertTrue(Engine.asked.contains("nUnPlayAV()"));
	}
}
