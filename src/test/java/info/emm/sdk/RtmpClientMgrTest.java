/*
 * Exercises RtmpClientMgr against Engine's call list and a local meeting web API. It covers
 * licence refusal and file logging, joinMeeting's check-then-enter path and its errors, entering
 * and leaving, and audio settings and routing. It also covers audio publish and play, outgoing
 * messages, and incoming server calls. Each test starts from Sdk.reset, records callbacks in an
 * Sdk.Calls, then waits on Engine.asked or the recorded calls and compares their printed forms.
 */
package info.emm.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import engine.Engine;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import webapi.MeetingWebApi;

@RunWith(RobolectricTestRunner.class)
public class RtmpClientMgrTest {
	private final Sdk.Calls calls = new Sdk.Calls();

	@Before
	public void setUp() {
		Sdk.reset();
	}

	@Test
	public void initIsRefusedByTheLicenceAndWritesTheLog() throws Exception {
		RtmpClientMgr mgr = RtmpClientMgr.getInstance();
		// writelog true also sends the log to EmmLog.LOG_FILE; the licence still refuses, so init
		// returns false.
		assertFalse(mgr.init(calls, Sdk.context(), "any code", "any serial", true));
		assertTrue(Engine.asked.contains("nCheckClientCode(any code, any serial)"));
		// The refusal is written to logcat under the tag sdk.
		boolean refused = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("sdk"))
			refused |= item.msg.equals("Wrong code or serial!");
		assertTrue(refused);
		// Without the licence, enterMeeting asks the engine nothing: after a pause only the
		// licence check is listed. The call still reaches the log file.
		mgr.enterMeeting("127.0.0.1", 1, "me", "m1", 0, false, 0, false, false, null);
		Thread.sleep(100);
		assertEquals(1, Engine.asked.size());
		String log = new String(Files.readAllBytes(new File(Sdk.context().getFilesDir(), EmmLog.LOG_FILE).toPath()), "UTF-8");
		assertTrue(log.contains("enterMeeting 127.0.0.1 m1"));
	}

	/** Character 10 of chairmancontrol allows high quality, character 29 draws video on the main thread. */
	private static final String HQ_AND_MAIN_THREAD = "0000000000100000000000000000010";

	@Test
	public void joinMeetingChecksItThenEntersAtTheConfiguredMediaServer() throws Exception {
		RtmpClientMgr mgr = Sdk.behindLicence(calls);
		MeetingWebApi web = Sdk.webApi();
		web.addMeeting("m1", "pw", 0, HQ_AND_MAIN_THREAD, 2);
		// The caller's user type 1 enters as 2, the meetingrole in the answer, while 5 passes
		// through unchanged.
		mgr.joinMeeting(Sdk.HOST, web.port(), "me", "m1", "pw", 5, 1, null, null, calls);
		Sdk.awaitAsked("nEnterMeeting(127.0.0.1, " + web.port() + ", me, m1, 5, 2, false, null)");
		assertTrue(calls.got.get(0).startsWith("onGotMeetingProperty({\"result\":0,\"meetingrole\":2,\"meeting\":{\"serial\":\"m1\""));
		// onConnect(0) follows the property. Only then are the meeting's switches checked: drawing
		// on the main thread is on, and 1280*720 is accepted.
		calls.await("onConnect(0)");
		assertTrue(ViESurfaceRenderer.useVideoView);
		assertTrue(mgr.setCameraParam("1280*720", 15));
	}

	@Test
	public void joinMeetingFollowsTheMeetingsTypeAndSwitches() throws Exception {
		RtmpClientMgr mgr = Sdk.behindLicence(calls);
		MeetingWebApi web = Sdk.webApi();
		// Type 10 makes the live meeting and m2 is an ordinary one; both have control string 0.
		web.addMeeting("live", "", 10, "0", 2);
		web.addMeeting("m2", "", 0, "0", 2);
		// A live meeting enters at the live signal server, with the caller's user type.
		mgr.joinMeeting(Sdk.HOST, web.port(), "me", "live", null, 5, 1, null, null, calls);
		Sdk.awaitAsked("nEnterMeeting(127.0.0.1, " + web.port() + ", me, live, 5, 1, false, null)");
		// With control string 0, drawing stays off the main thread and the high camera setting is
		// refused.
		assertFalse(ViESurfaceRenderer.useVideoView);
		assertFalse(mgr.setCameraParam("1280*720", 15));
		mgr.exitMeeting();
		calls.await("onDisconnect(0)");
		// noenter stops once the meeting is known.
		calls.got.clear();
		Engine.asked.clear();
		mgr.joinMeeting(Sdk.HOST, web.port(), "me", "m2", null, 5, 1, Collections.<String, Object>singletonMap("noenter", true), null, calls);
		Sdk.await(() -> !calls.got.isEmpty());
		// The pause gives any late engine call time to appear before checking that none came.
		Thread.sleep(100);
		assertTrue(calls.got.get(0).startsWith("onGotMeetingProperty("));
		assertTrue(Engine.asked.isEmpty());
	}

	@Test
	public void joinMeetingErrorsEndInOnError() throws Exception {
		RtmpClientMgr mgr = Sdk.behindLicence(calls);
		MeetingWebApi web = Sdk.webApi();
		web.addMeeting("m1", "pw", 0, "0", 2);
		// An unknown meeting id, a wrong password and an unreachable web API each end in onError,
		// never in an enter. The code is the server's, or -1 when no answer comes at all.
		mgr.joinMeeting(Sdk.HOST, web.port(), "me", "nope", "pw", 5, 1, null, null, calls);
		calls.await("onError(" + MeetingWebApi.NO_SUCH_MEETING + ")");
		mgr.joinMeeting(Sdk.HOST, web.port(), "me", "m1", "wrong", 5, 1, null, null, calls);
		calls.await("onError(" + MeetingWebApi.WRONG_PASSWORD + ")");
		mgr.joinMeeting(Sdk.HOST, freePort(), "me", "m1", "pw", 5, 1, null, null, calls);
		calls.await("onError(-1)");
		assertFalse(Engine.asked.toString().contains("nEnterMeeting"));
	}

	/**
	 * Binding port 0 lets the system choose a free port; once the socket closes nothing listens
	 * there, so a connect to it is refused.
	 */
	private static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	@Test
	public void enterThenExitMeeting() throws Exception {
		RtmpClientMgr mgr = Sdk.inMeeting(calls, false);
		// onConnect(0) is the first callback that inMeeting saw.
		assertEquals("onConnect(0)", calls.got.get(0));
		mgr.exitMeeting();
		calls.await("onDisconnect(0)");
		// Exiting asks the engine to exit with 0 and to clean up, and it reports onDisconnect(0).
		assertTrue(Engine.asked.contains("nExitMeeting(0)"));
		assertTrue(Engine.asked.contains("nCleanup()"));
	}

	@Test
	public void aFailedConnectEndsInOnDisconnect() throws Exception {
		RtmpClientMgr mgr = Sdk.behindLicence(calls);
		// Connecting to a port with no listener gives only onDisconnect with Engine's failure
		// code, and no onConnect.
		mgr.enterMeeting(Sdk.HOST, freePort(), "me", "m1", 5, false, 1, false, false, null);
		calls.await("onDisconnect(" + Engine.CONNECT_FAILED + ")");
		assertEquals(1, calls.got.size());
	}

	@Test
	public void audioSettingsAndRoute() throws Exception {
		RtmpClientMgr mgr = Sdk.inMeeting(calls, false);
		AudioManager audio = (AudioManager) Sdk.context().getSystemService(Context.AUDIO_SERVICE);
		mgr.SetVoice(true, true, true);
		// The three switches reach the engine followed by 9, 18 and 1, which the manager adds.
		Sdk.awaitAsked("nSetVoice(true, true, true, 9, 18, 1)");
		mgr.setLoudSpeaker(true);
		Sdk.await(() -> audio.isSpeakerphoneOn());
		// Turning the speaker on also puts audio into communication mode.
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
		// A plugged headset takes the sound from the speaker, and its echo settings off.
		Engine.asked.clear();
		audio.setWiredHeadsetOn(true);
		Sdk.context().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
		// The headset broadcast makes the receiver re-send the voice settings with the second and
		// third switches false, and turns the speaker off.
		Sdk.awaitAsked("nSetVoice(true, false, false, 9, 18, 1)");
		assertFalse(audio.isSpeakerphoneOn());
		// A Bluetooth headset takes the call.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
		Sdk.context().sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
				.putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
		// Once the headset profile reports connected, Bluetooth SCO turns on and the mode becomes
		// in-call.
		Sdk.await(() -> audio.isBluetoothScoOn());
		assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
	}

	@Test
	public void publishAndPlayAudio() throws Exception {
		RtmpClientMgr mgr = Sdk.behindLicence(calls);
		// Publishing before entering asks the engine nothing, not even after entering later.
		mgr.publishAudio(RtmpClientMgr.EMM_OPUS_NB);
		mgr = Sdk.inMeeting(calls, false);
		assertFalse(Engine.asked.toString().contains("nPublishAudio"));
		Engine.asked.clear();
		mgr.publishAudio(RtmpClientMgr.EMM_OPUS_PB);
		// The leading 1 matches the meeting's m_MeetBuddyID 1. EMM_OPUS_PB shows up as 2, and the
		// form without an argument as 0.
		Sdk.awaitAsked("nPublishAudio(1, 2)");
		mgr.publishAudio();
		Sdk.awaitAsked("nPublishAudio(1, 0)");
		mgr.unpublishAudio();
		// Without server mix, peer 7 is played with false.
		mgr.playAudio(7);
		mgr.unplayAudio(7);
		Sdk.awaitAsked("nUnplayAudio(7)");
		// Waiting for the last call is enough to compare all five, in the order they were made.
		assertEquals("[nPublishAudio(1, 2), nPublishAudio(1, 0), nUnpublishAudio(1), nPlayAudio(7, false), nUnplayAudio(7)]",
				Engine.asked.toString());
	}

	@Test
	public void serverMixPlaysTheOwnKey() throws Exception {
		RtmpClientMgr mgr = Sdk.inMeeting(calls, true);
		mgr.playAudio(7);
		// With server mix, playing peer 7 plays the own peer 1 with true instead.
		Sdk.awaitAsked("nPlayAudio(1, true)");
	}

	@Test
	public void sendReachesTheEngineAsUtf8() throws Exception {
		RtmpClientMgr mgr = Sdk.inMeeting(calls, false);
		Engine.asked.clear();
		// The non-ASCII name and value arrive unchanged.
		mgr.setClientProperty("名", "值", 3);
		mgr.setClientProperty("n", 5, 3);
		mgr.callClientFunction(3, "f", new JSONObject().put("a", 1));
		mgr.callServerFunction("g", "p");
		mgr.remoteMsg(false, new JSONObject().put("b", 2), "body".getBytes("UTF-8"));
		// The JSON takes senderID 1 and the body text; an empty id is replaced by the name, the
		// empty associated message id is left out, and the byte body stays empty.
		mgr.PublishMessage("chat", 3, 4, "hi", "", "");
		// With a byte body, the bytes travel outside the JSON, associatedUserID 0 is left out, and
		// the given ids are kept.
		mgr.PublishMessageBinaryBody("file", 3, 0, "bin".getBytes("UTF-8"), "id1", "m9");
		Sdk.awaitAsked("nRemoteMsg(true, {\"senderID\":1,\"toID\":3,\"name\":\"file\",\"id\":\"id1\",\"associatedMsgID\":\"m9\"}, bin)");
		assertEquals("[nSetClientPropertyStr(名, 值, 3), nSetClientPropertyInt(n, 5, 3), nCallClientFunction(3, f, {\"a\":1}), "
				+ "nCallServerFunction(g, p), nRemoteMsg(false, {\"b\":2}, body), "
				+ "nRemoteMsg(true, {\"senderID\":1,\"toID\":3,\"name\":\"chat\",\"body\":\"hi\",\"associatedUserID\":4,\"id\":\"chat\"}, ), "
				+ "nRemoteMsg(true, {\"senderID\":1,\"toID\":3,\"name\":\"file\",\"id\":\"id1\",\"associatedMsgID\":\"m9\"}, bin)]",
				Engine.asked.toString());
	}

	private static String invoke(String function, String parameters) {
		// Builds a server invoke message whose parameters hold the positional arguments under
		// __index__value__1, __index__value__2 and so on.
		return "{\"invoke\":{\"functionName\":\"" + function + "\",\"parameters\":{" + parameters + "}}}";
	}

	@Test
	public void receiveDeliversTheServersCalls() throws Exception {
		RtmpClientMgr mgr = Sdk.behindLicence(calls);
		// Before entering, a server call is not handled, and the method returns false.
		assertEquals(false, mgr.onGenericServerACK(invoke("ClientFunc_UserOut", "\"__index__value__1\":7.0")));
		mgr = Sdk.inMeeting(calls, false);
		calls.got.clear();
		// Text that is not JSON is refused with false.
		assertEquals(false, mgr.onGenericServerACK("not json"));
		assertEquals(true, mgr.onGenericServerACK(invoke("ClientFunc_UserInList", "\"__index__value__1\":[{\"id\":7}]")));
		mgr.onGenericServerACK(invoke("ClientFunc_UserIn", "\"__index__value__1\":{\"id\":8}"));
		// The peer id arrives as the double 7.0 and is delivered as the int 7.
		mgr.onGenericServerACK(invoke("ClientFunc_UserOut", "\"__index__value__1\":7.0"));
		mgr.onGenericServerACK(invoke("ClientFunc_ClientProperty", "\"__index__value__1\":{\"k\":\"v\"}"));
		// A function with no callback of its own goes to ClientFunc_Call: the first argument, 8,
		// becomes the peer id and the rest form ["hi",2]. Ping, with no arguments, gives 0 and [].
		mgr.onGenericServerACK(invoke("Chat", "\"__index__value__1\":8,\"__index__value__2\":\"hi\",\"__index__value__3\":2"));
		mgr.onGenericServerACK(invoke("Ping", ""));
		mgr.onRemoteMsg(true, "{\"name\":\"chat\"}", "body".getBytes("UTF-8"));
		mgr.onPresentComplete();
		mgr.onWarning(2);
		// Waiting for the last callback and then comparing the whole list checks both delivery and
		// order.
		calls.await("onWarning(2)");
		assertEquals("[ClientFunc_UserInList([{\"id\":7}]), ClientFunc_UserIn({\"id\":8}), ClientFunc_UserOut(7), "
				+ "ClientFunc_ClientProperty({\"k\":\"v\"}), ClientFunc_Call(Chat, 8, [\"hi\",2]), ClientFunc_Call(Ping, 0, []), "
				+ "Remote_Msg(true, {\"name\":\"chat\"}, body), onPresentComplete(), onWarning(2)]", calls.got.toString());
	}
}
