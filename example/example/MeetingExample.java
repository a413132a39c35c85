/*
 * Runs a whole session the way an app would. It registers a front camera and a meeting at a local
 * web API, then joins that meeting with one proxy object that serves as both callbacks. It then
 * shows the camera in a view, publishes to an RTMP address and stops. Each step waits for a sign
 * that the last one landed, either a callback name in called or a call in Engine.asked, idling the
 * main Looper while it waits. The web API starts first because joinMeeting needs its port, and it
 * stops last.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;

import engine.Engine;

import info.emm.sdk.RtmpAVPublisher;
import info.emm.sdk.RtmpClientMgr;
import info.emm.sdk.RtmpClientMgrCbk;
import info.emm.sdk.joinMeetingCallBack;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import webapi.MeetingWebApi;

/**
 * Uses the SDK as an app does, under Robolectric with the stand-ins in stubs/:
 * mvn -q test -Dtest=MeetingExample
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingExample {
	/**
	 * Callback threads write to this list while the waiting loop reads it, hence a copy-on-write
	 * list.
	 */
	private final List<String> called = new CopyOnWriteArrayList<String>();

	@Test
	public void run() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		// Index 0 is the only camera, and it faces the front.
		ShadowCamera.addCameraInfo(0, front);
		MeetingWebApi web = new MeetingWebApi();
		web.addMeeting("1001", "secret", 0, "0", 2);
		int port = web.start();

		// The app's callback: it prints each call.
		Object callback = Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {RtmpClientMgrCbk.class, joinMeetingCallBack.class}, (proxy, method, args) -> {
					System.out.println("callback: " + method.getName() + Arrays.toString(args));
					called.add(method.getName());
					return null;
				});

		RtmpClientMgr mgr = RtmpClientMgr.getInstance();
		// A refused licence is only printed; the run carries on.
		if (!mgr.init((RtmpClientMgrCbk) callback, app, "my code", "my serial", false))
			System.out.println("init: the licence refused");
		mgr.joinMeeting(MeetingWebApi.HOST, port, "Ann", "1001", "secret", 1, 2, null, null, (joinMeetingCallBack) callback);
		// joinMeeting answers asynchronously, so showing video waits until the meeting's
		// properties have arrived.
		waitFor(() -> called.contains("onGotMeetingProperty"));

		mgr.playVideo(0, new SurfaceView(app), 0, 0, 1, 1, 0, false, 0, 0);
		waitFor(() -> called.contains("onCameraDidOpen"));

		RtmpAVPublisher publisher = RtmpAVPublisher.getInstance();
		if (!publisher.init(app, "my code", "my serial", false))
			System.out.println("publisher init: the licence refused");
		publisher.startPublish("rtmp://127.0.0.1:1935/live/ann");
		waitFor(() -> Engine.asked.toString().contains("StartSend"));
		publisher.stopPublish();
		waitFor(() -> Engine.asked.contains("nStopPublish()"));
		System.out.println("the engine was asked: " + Engine.asked);
		web.stop();
	}

	/**
	 * Each round idles the main Looper and then sleeps 10 ms, for at most 500 rounds (about five
	 * seconds). On timeout it returns without failing, and the next step runs anyway.
	 */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
