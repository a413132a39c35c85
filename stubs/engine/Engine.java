/*
 * Stands in for the SDK's native engine (libsdkmeeting and libubiaudio), which can't be had here:
 * Robolectric shadows of the native methods of RtmpClientMgr, LocalVideo, RtmpAVPublisher,
 * RemoteVideo and VideoTask, answering as the engine would. Every call is kept in Engine.asked.
 * The licence check, nCheckClientCode, always refuses.
 */
package engine;

import android.graphics.Bitmap;
import android.graphics.Color;

import info.emm.sdk.LocalVideo;
import info.emm.sdk.RemoteVideo;
import info.emm.sdk.RtmpAVPublisher;
import info.emm.sdk.RtmpClientMgr;
import info.emm.sdk.VideoTask;
import info.emm.sdk.ViESurfaceRenderer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

public class Engine {
	/** Every native call in order, as call writes it. */
	public static final List<String> asked = new CopyOnWriteArrayList<String>();
	/** The size of the frames that the engine's streams carry. */
	public static final int FRAME_WIDTH = 320, FRAME_HEIGHT = 240;
	/** What onConnect gets when the meeting's server can't be reached. */
	public static final int CONNECT_FAILED = 1;

	private static final Map<Long, RemoteVideoNatives> streams = new ConcurrentHashMap<Long, RemoteVideoNatives>();
	private static final AtomicLong contexts = new AtomicLong();
	private static int peers = 0;
	private static Socket meeting = null;

	/** Forgets every call, stream and meeting. */
	public static synchronized void reset() {
		asked.clear();
		streams.clear();
		peers = 0;
		leave();
	}

	static void ask(String name, Object... args) {
		asked.add(call(name, args));
	}

	/** A call as Engine.asked writes it: name(arg, ...), byte arrays as UTF-8 text, char arrays as text. */
	public static String call(String name, Object... args) {
		StringBuilder call = new StringBuilder(name).append('(');
		for (int i = 0; i < args.length; i++) {
			Object arg = args[i];
			if (arg instanceof byte[])
				arg = new String((byte[]) arg, StandardCharsets.UTF_8);
			else if (arg instanceof char[])
				arg = new String((char[]) arg);
			call.append(i > 0 ? ", " : "").append(arg);
		}
		return call.append(')').toString();
	}

	private static synchronized void leave() {
		if (meeting == null)
			return;
		try {
			meeting.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		meeting = null;
	}

	private static ViESurfaceRenderer rendererOf(VideoTask task) {
		return ReflectionHelpers.getField(task, "_renderer");
	}

	/** Starts the stream behind ctx: one plain frame through its task's renderer, and its size. */
	private static void play(long ctx) {
		RemoteVideoNatives stream = streams.get(ctx);
		if (stream == null)
			return;
		ViESurfaceRenderer renderer = rendererOf(stream.task);
		if (renderer != null) {
			renderer.CreateBitmap(FRAME_WIDTH, FRAME_HEIGHT).eraseColor(Color.DKGRAY);
			renderer.DrawBitmap();
		}
		RtmpClientMgr.getInstance().onVideoSizeChanged(stream.path, FRAME_WIDTH, FRAME_HEIGHT);
	}

	@Implements(RtmpClientMgr.class)
	public static class MeetingNatives {
		@RealObject
		private RtmpClientMgr mgr;

		@Implementation
		protected boolean nInit(Object ctx) {
			ask("nInit");
			return true;
		}

		/** The licence check: it refuses whatever it is given. */
		@Implementation
		protected boolean nCheckClientCode(byte[] clientcode, byte[] packagename) {
			ask("nCheckClientCode", clientcode, packagename);
			return false;
		}

		@Implementation
		protected void nCleanup() {
			ask("nCleanup");
			leave();
		}

		@Implementation
		protected void nEnterMeeting(byte[] addr, int port, byte[] nickname, byte[] meeting_id, int user_id, int user_type, boolean hide_self, byte[] user_properties) {
			ask("nEnterMeeting", addr, port, nickname, meeting_id, user_id, user_type, hide_self, user_properties);
			Socket socket = new Socket();
			try {
				socket.connect(new InetSocketAddress(new String(addr, StandardCharsets.UTF_8), port), 2000);
			} catch (IOException e) {
				mgr.onConnect(CONNECT_FAILED, 0);
				return;
			}
			int peerID;
			synchronized (Engine.class) {
				meeting = socket;
				peerID = ++peers;
			}
			mgr.onConnect(0, 100);
			// The server's numbers are doubles: the peer id comes with a fraction.
			mgr.onGenericServerACK("{\"invoke\":{\"functionName\":\"ClientFunc_EnablePresence\",\"parameters\":"
					+ "{\"__index__value__1\":{\"m_MeetBuddyID\":" + peerID + ".0}}}}");
		}

		@Implementation
		protected void nExitMeeting(int fromWhy) {
			ask("nExitMeeting", fromWhy);
			leave();
			mgr.onDisConnect(fromWhy);
		}

		@Implementation
		protected void nSetVoice(boolean ns, boolean agc, boolean ec, int mix_level, int capture_level, int render_level) {
			ask("nSetVoice", ns, agc, ec, mix_level, capture_level, render_level);
		}

		@Implementation
		protected void nPublishAudio(int key, int type) {
			ask("nPublishAudio", key, type);
		}

		@Implementation
		protected void nUnpublishAudio(int key) {
			ask("nUnpublishAudio", key);
		}

		@Implementation
		protected void nPlayAudio(int key, boolean amix) {
			ask("nPlayAudio", key, amix);
		}

		@Implementation
		protected void nUnplayAudio(int key) {
			ask("nUnplayAudio", key);
		}

		@Implementation
		protected void nPublishVideo(int key) {
			ask("nPublishVideo", key);
		}

		@Implementation
		protected void nUnpublishVideo(int key) {
			ask("nUnpublishVideo", key);
		}

		@Implementation
		protected void nPlayVideo(int key, int id, long hwnd) {
			ask("nPlayVideo", key, id);
			play(hwnd);
		}

		@Implementation
		protected void nUnPlayVideo(int key, int id) {
			ask("nUnPlayVideo", key, id);
		}

		@Implementation
		protected void nSetClientPropertyStr(byte[] key, byte[] value, int peerid) {
			ask("nSetClientPropertyStr", key, value, peerid);
		}

		@Implementation
		protected void nSetClientPropertyInt(byte[] key, int value, int peerid) {
			ask("nSetClientPropertyInt", key, value, peerid);
		}

		@Implementation
		protected void nCallClientFunction(int peerid, byte[] key, byte[] params) {
			ask("nCallClientFunction", peerid, key, params);
		}

		@Implementation
		protected void nCallServerFunction(byte[] key, byte[] params) {
			ask("nCallServerFunction", key, params);
		}

		@Implementation
		protected void nRemoteMsg(boolean pubOrSub, byte[] info, byte[] body) {
			ask("nRemoteMsg", pubOrSub, info, body);
		}

		@Implementation
		protected void nPublishAV(byte[] serverip, int serverport, byte[] app, byte[] livestream, int bitrate) {
			ask("nPublishAV", serverip, serverport, app, livestream, bitrate);
		}

		@Implementation
		protected void nUnPublishAV() {
			ask("nUnPublishAV");
		}

		@Implementation
		protected void nPlayAV(byte[] serverip, int serverport, byte[] app, byte[] livestream, long hwnd, int buffertime) {
			ask("nPlayAV", serverip, serverport, app, livestream, buffertime);
			play(hwnd);
		}

		@Implementation
		protected void nUnPlayAV() {
			ask("nUnPlayAV");
		}
	}

	@Implements(LocalVideo.class)
	public static class LocalVideoNatives {
		@RealObject
		private LocalVideo video;
		private int width, height;

		@Implementation
		protected void StartSend(char[] address, int w, int h, int fps, int bps, int rotate, boolean useMiniRtmp, boolean allowLatency, boolean bOption) {
			ask("StartSend", address, w, h, fps, bps, rotate, useMiniRtmp, allowLatency, bOption);
		}

		@Implementation
		protected void StopSend() {
			ask("StopSend");
		}

		/** Draws the frame, grey from its luma plane, through the video's renderer; no warning. */
		@Implementation
		protected int PutData(byte[] data, int len, int type, int rotation, int preview, int bUsingFront) {
			ask("PutData", len, type, rotation, preview, bUsingFront);
			ViESurfaceRenderer renderer = rendererOf(video);
			if (renderer != null && width > 0 && len >= width * height) {
				int[] pixels = new int[width * height];
				for (int i = 0; i < pixels.length; i++)
					pixels[i] = Color.rgb(data[i] & 0xff, data[i] & 0xff, data[i] & 0xff);
				Bitmap frame = renderer.CreateBitmap(width, height);
				frame.setPixels(pixels, 0, width, 0, 0, width, height);
				renderer.DrawBitmap();
			}
			return 0;
		}

		@Implementation
		protected void StartCapturing(int width, int height) {
			ask("StartCapturing", width, height);
			this.width = width;
			this.height = height;
		}

		@Implementation
		protected void StopCapturing() {
			ask("StopCapturing");
			width = height = 0;
		}

		@Implementation
		protected void SetCompressParam(int w, int h, int fps, int bps, int rotate) {
			ask("SetCompressParam", w, h, fps, bps, rotate);
		}
	}

	@Implements(RtmpAVPublisher.class)
	public static class PublisherNatives {
		@Implementation
		protected void nStartPublish(byte[] url, Object context) {
			ask("nStartPublish", url, context);
		}

		@Implementation
		protected void nStopPublish() {
			ask("nStopPublish");
		}

		@Implementation
		protected void nMute(boolean on) {
			ask("nMute", on);
		}
	}

	@Implements(RemoteVideo.class)
	public static class RemoteVideoNatives {
		@RealObject
		private RemoteVideo task;
		private String path;

		@Implementation
		protected long StartRecv(char[] address, int channelid, int bufferTime, char[] path, boolean useMiniRtmp) {
			ask("StartRecv", address, channelid, bufferTime, path, useMiniRtmp);
			this.path = new String(path);
			long ctx = contexts.incrementAndGet();
			streams.put(ctx, this);
			// A task that pulls its own stream gets its frame at once.
			if (useMiniRtmp)
				play(ctx);
			return ctx;
		}

		@Implementation
		protected void StopRecv() {
			ask("StopRecv", path);
			streams.values().remove(this);
		}
	}

	@Implements(VideoTask.class)
	public static class VideoTaskNatives {
		@Implementation
		protected static void cleanUp() {
			ask("cleanUp");
			streams.clear();
		}
	}
}
