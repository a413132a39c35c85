/*
 * Gives the tests a known starting point and a way to wait. reset wipes the singletons and static
 * flags by reflection and sets up a back and a front camera. behindLicence lets init be refused,
 * and afterLicence then fills in by reflection the fields init sets after the check, so later
 * calls run as if licensed. inMeeting builds on that to enter meeting m1. await and awaitAsked
 * poll while idling the main Looper, and Calls records callbacks in Engine.call's format so they
 * compare as strings.
 */
package info.emm.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Looper;

import android.bluetooth.BluetoothHeadset;

import engine.Engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import webapi.MeetingWebApi;

/** The tests' way into the SDK: a fresh SDK, the state behind the licence, and waiting. */
public class Sdk {
	public static final String HOST = MeetingWebApi.HOST;
	/** The meeting web API's stand-in of the running test, once it asked for one. */
	private static MeetingWebApi web = null;

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Forgets the singletons and the static state that an earlier test left; a back and a front camera. */
	public static void reset() {
		// Nulling the static Instance fields drops the previous test's manager and publisher.
		ReflectionHelpers.setStaticField(RtmpClientMgr.class, "Instance", null);
		ReflectionHelpers.setStaticField(RtmpAVPublisher.class, "Instance", null);
		// Restores high quality to 640*480 at 8 and low quality to 320*240 at 10, the values
		// behind the SetCompressParam calls the tests expect.
		ReflectionHelpers.setStaticField(RtmpClientMgr.class, "hq", "640*480");
		ReflectionHelpers.setStaticField(RtmpClientMgr.class, "lq", "320*240");
		ReflectionHelpers.setStaticField(RtmpClientMgr.class, "hqF", 8);
		ReflectionHelpers.setStaticField(RtmpClientMgr.class, "lqF", 10);
		LocalVideo.useMiniRtmp = false;
		RemoteVideo.useMiniRtmp = false;
		ViESurfaceRenderer.useVideoView = false;
		Engine.reset();
		ShadowCamera.clearCameraInfo();
		// Each camera's facing value doubles as its index: back at 0, front at 1.
		for (int facing : new int[] {Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = facing;
			ShadowCamera.addCameraInfo(facing, info);
		}
		// Stops a server left by an earlier test, so it does not run on into this one.
		if (web != null)
			web.stop();
		web = null;
	}

	/** Starts the meeting web API's stand-in; reset stops it. */
	public static MeetingWebApi webApi() throws Exception {
		web = new MeetingWebApi();
		web.start();
		return web;
	}

	/** Enters meeting m1 as user 5 behind the licence, at the web API's stand-in; waits for the peer id. */
	public static RtmpClientMgr inMeeting(Calls calls, boolean serverMix) throws Exception {
		RtmpClientMgr mgr = RtmpClientMgr.getInstance();
		// init runs only while the manager is not yet inited; otherwise the licensed state already
		// set up is reused.
		if (!(Boolean) ReflectionHelpers.getField(mgr, "_inited"))
			behindLicence(calls);
		// Each call starts a new web API and enters meeting m1 as me, with 5 and user type 1.
		mgr.enterMeeting(HOST, webApi().port(), "me", "m1", 5, serverMix, 1, false, false, null);
		// EnablePresence with m_MeetBuddyID 1 marks the entry; later engine calls show this 1 as
		// the own peer.
		calls.await("ClientFunc_EnablePresence({\"m_MeetBuddyID\":1})");
		return mgr;
	}

	/** Runs init, which the licence refuses, then afterLicence. */
	public static RtmpClientMgr behindLicence(RtmpClientMgrCbk cbk) {
		// init is expected to fail the licence check; if it returns true, the assertion fails the
		// test.
		assertFalse(RtmpClientMgr.getInstance().init(cbk, context(), "code", "serial", false));
		return afterLicence();
	}

	/**
	 * Sets what init sets after the licence check: the free channels, the cameras, the
	 * AudioManager and the headset receivers.
	 */
	public static RtmpClientMgr afterLicence() {
		RtmpClientMgr mgr = RtmpClientMgr.getInstance();
		Queue<Integer> free = ReflectionHelpers.getField(mgr, "_freeChannels");
		// Channels 1 to 10 are offered as free.
		for (int i = 1; i <= 10; i++)
			free.offer(i);
		List<Integer> cams = new ArrayList<Integer>();
		boolean hasFront = false;
		// Lists each camera's facing by index, and notes whether any camera faces the front.
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			cams.add(info.facing);
			hasFront |= info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
		}
		ReflectionHelpers.setField(mgr, "_cams", cams);
		ReflectionHelpers.setField(mgr, "_audioManager", context().getSystemService(Context.AUDIO_SERVICE));
		// The same static receiver is registered for wired headset plugs and for Bluetooth headset
		// connection changes.
		context().registerReceiver(ReflectionHelpers.getStaticField(RtmpClientMgr.class, "mHeadSetReceiver"),
				new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		context().registerReceiver(ReflectionHelpers.getStaticField(RtmpClientMgr.class, "mHeadSetReceiver"),
				new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
		ReflectionHelpers.setField(mgr, "_clientCode", "code");
		ReflectionHelpers.setField(mgr, "_inited", true);
		// A front camera is both marked available and chosen whenever the list has one.
		ReflectionHelpers.setField(mgr, "_hasFront", hasFront);
		ReflectionHelpers.setField(mgr, "_useFront", hasFront);
		return mgr;
	}

	/** Idles the main Looper until what is awaited holds; fails after five seconds. */
	public static void await(Callable<Boolean> condition) throws Exception {
		// The main Looper is idled before each check so that runnables posted to it run; 500
		// rounds of 10 ms give about five seconds.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(10);
		}
		fail("timed out");
	}

	/** Waits until the engine was asked call, as Engine.asked writes it. */
	public static void awaitAsked(final String call) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return Engine.asked.contains(call);
			}
		});
	}

	/** A callback that writes down each call, as Engine.call writes it. */
	public static class Calls implements RtmpClientMgrCbk, joinMeetingCallBack {
		public final List<String> got = new CopyOnWriteArrayList<String>();
		public volatile Camera camera;
		public volatile byte[] photo;

		/**
		 * Engine.call formats the name and arguments the way Engine.asked shows calls, for example
		 * onError(-1).
		 */
		private void add(String name, Object... args) {
			got.add(Engine.call(name, args));
		}

		public void await(final String call) throws Exception {
			Sdk.await(new Callable<Boolean>() {
				public Boolean call() {
					return got.contains(call);
				}
			});
		}

		/**
		 * The camera itself is kept for the test; only whether it opened is recorded.
		 */
		public void onCameraDidOpen(Camera camera, boolean isFront, int cameraIndex) {
			this.camera = camera;
			add("onCameraDidOpen", camera != null, isFront, cameraIndex);
		}

		/**
		 * The bytes are kept for the test; only success is recorded.
		 */
		public void onPhotoTaken(boolean success, byte[] data) {
			photo = data;
			add("onPhotoTaken", success);
		}

		public void onError(int nRet) {
			add("onError", nRet);
		}

		public void onGotMeetingProperty(JSONObject meeting) {
			add("onGotMeetingProperty", meeting);
		}

		public void onConnect(int rc, int quality) {
			// Only rc is recorded, so quality never affects a match such as onConnect(0).
			add("onConnect", rc);
		}

		public void onDisconnect(int rc) {
			add("onDisconnect", rc);
		}

		public void onWarning(int warning) {
			add("onWarning", warning);
		}

		public void onPresentComplete() {
			add("onPresentComplete");
		}

		public void onVideoSizeChanged(int peerID, int videoID, int width, int height) {
			add("onVideoSizeChanged", peerID, videoID, width, height);
		}

		public void onWatchStopped(int peerID, int videoID) {
			add("onWatchStopped", peerID, videoID);
		}

		public void ClientFunc_EnablePresence(JSONObject obj) {
			add("ClientFunc_EnablePresence", obj);
		}

		public void ClientFunc_UserInList(JSONArray users) {
			add("ClientFunc_UserInList", users);
		}

		public void ClientFunc_UserIn(JSONObject user) {
			add("ClientFunc_UserIn", user);
		}

		public void ClientFunc_UserOut(int peerID) {
			add("ClientFunc_UserOut", peerID);
		}

		public void ClientFunc_ClientProperty(JSONObject property) {
			add("ClientFunc_ClientProperty", property);
		}

		public void ClientFunc_Call(String name, int peerID, JSONArray params) {
			add("ClientFunc_Call", name, peerID, params);
		}

		public void Remote_Msg(boolean publish, JSONObject params, byte[] body) {
			add("Remote_Msg", publish, params, body);
		}
	}
}
