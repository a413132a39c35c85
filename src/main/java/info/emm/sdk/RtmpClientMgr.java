/*
 * Drives an Android meeting SDK: one lazily created singleton wraps native RTMP conferencing
 * calls, local camera publishing through LocalVideo, remote playback through RemoteVideo tasks,
 * audio routing and a small HTTP client for meeting lookup. Work moves between two threads: native
 * n* calls run on rtmpQueue, while video objects, callbacks and state changes run on the main
 * thread through RunOnUIThread. Many public methods therefore post a UI step that posts a native
 * step, and sometimes a UI step again. Callers must call init first, then joinMeeting or
 * enterMeeting, and most calls are ignored until the server assigns _myPeerID. Leaving needs both
 * the video teardown and the native disconnect to finish before onDisconnect is reported.
 */
package info.emm.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.http.client.CookieStore;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session state lives in instance fields, while server addresses, quality presets, the queue and
 * the headset receiver are static and outlive one meeting; exitMeeting resets only the quality
 * presets.
 */
public class RtmpClientMgr

{
    /**
     * Codec selectors handed unchanged to nPublishAudio as its type argument; publishAudio() uses
     * EMM_SPEEX.
     */
    public static final int EMM_SPEEX = 0;
    public static final int EMM_OPUS_NB = 1;
    public static final int EMM_OPUS_PB = 2;
    /**
     * Values callers pass to setOrientation; they are only stored here and read back through
     * getOrientation.
     */
    public static final int OrientationPortrait = 1;
    public static final int OrientationPortraitUpsideDown = 2;
    public static final int OrientationLandscapeRight = 3;
    public static final int OrientationLandscapeLeft = 4;
    /**
     * Resolution presets in the "W*H" form, chosen by _highQuality whenever a LocalVideo is
     * configured; setCameraParam overwrites both and exitMeeting restores these defaults.
     */
    private static String hq = "640*480", lq = "320*240";
    /**
     * Frame rates paired with hq and lq; joinMeeting sets them to 12 and 15 when the meeting type
     * is 10 or higher, and back to 8 and 10 otherwise.
     */
    private static int hqF = 8, lqF = 10;
    protected static String TAG = "emmsdk";
    /**
     * Buffer time given both to the RemoteVideo task and to nPlayAV when a broadcast is played.
     */
    protected static int liveBufferTime = 600;

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built object.
     */
    private static volatile RtmpClientMgr Instance = null;
    /**
     * Single worker for native calls, which keeps them in the order they were posted.
     */
    static volatile DispatchQueue rtmpQueue = new DispatchQueue("rtmpQueue");
    private static final Integer lock = 1;
    /**
     * Main-thread handler and application context, both created by init; until then RunOnUIThread
     * drops work posted from other threads and onWarning returns early.
     */
    private static volatile Handler applicationHandler = null;
    private static volatile Context applicationContext = null;

    static {
        // Loaded when the class loads, before any native method can run; a missing library makes
        // class loading fail.
        System.loadLibrary("ubiaudio");
        System.loadLibrary("sdkmeeting");
    }

    /**
     * Every native call except nCheckClientCode is made only from runnables on rtmpQueue, and
     * strings always reach them as UTF-8 bytes.
     */
    private native boolean nInit(Object ctx);

    private native boolean nCheckClientCode(byte[] clientcode, byte[] packagename);

    private native void nCleanup();

    private native void nEnterMeeting(byte[] addr, int port, byte[] nickname, byte[] meeting_id, int user_id, int user_type, boolean hide_self, byte[] user_properties);

    private native void nExitMeeting(int fromWhy);

    private native void nSetVoice(boolean ns, boolean agc, boolean ec, int mix_level, int capture_level, int render_level);

    private native void nPublishAudio(int key, int type);

    private native void nUnpublishAudio(int key);

    private native void nPlayAudio(int key, boolean amix);

    private native void nUnplayAudio(int key);

    private native void nPublishVideo(int key);

    private native void nUnpublishVideo(int key);

    /**
     * The last argument receives the context returned by StartWatch, which is 0 when no render
     * task could be made.
     */
    private native void nPlayVideo(int key, int id, long hwnd);

    private native void nUnPlayVideo(int key, int id);

    private native void nSetClientPropertyStr(byte[] key, byte[] value, int peerid);

    private native void nSetClientPropertyInt(byte[] key, int value, int peerid);

    private native void nCallClientFunction(int peerid, byte[] key, byte[] params);

    private native void nCallServerFunction(byte[] key, byte[] params);

    private native void nRemoteMsg(boolean pubOrSub, byte[] info, byte[] body);

    private native void nPublishAV(byte[] serverip, int serverport, byte[] app, byte[] livestream, int bitrate);

    private native void nUnPublishAV();

    /**
     * hwnd receives the watch context from StartWatch, or 0 when playBroadCasting got no view.
     */
    private native void nPlayAV(byte[] serverip, int serverport, byte[] app, byte[] livestream, long hwnd, int buffertime);

    private native void nUnPlayAV();


    /**
     * Private so getInstance is the only way to obtain the manager.
     */
    private RtmpClientMgr() {

    }

    /**
     * Server-assigned id of this client. 0 means not yet present, which makes the publish,
     * broadcast and voice calls return without effect; clientFunc_EnablePresence sets it and
     * exitMeeting resets it to 0.
     */
    private int _myPeerID = 0;
    private int _orientation = 0;
    /**
     * Camera facing used while _cameraIndex is negative; init sets it to whether a front camera
     * exists.
     */
    private boolean _useFront = true;
    /**
     * Index chosen by changeCameraByIndex; -1 means choose by _useFront instead.
     */
    private int _cameraIndex = -1;
    /**
     * Facing value of each camera, indexed by camera number, filled once by init.
     */
    private List<Integer> _cams = null;
    /**
     * Selects hq/hqF over lq/lqF whenever a LocalVideo is configured.
     */
    private boolean _highQuality = false;

    /**
     * Set by enterMeeting to the rtmp scheme followed by ip:port/conference/meetingId; StartWatch
     * appends "/" and a stream key to it to get a remote stream address.
     */
    private String _serverUrl = null;
    private RtmpClientMgrCbk _cbk = null;
    /**
     * Set only by a successful init; after that, init only replaces the callback.
     */
    private boolean _inited = false;
    private boolean _hasFront = false;
    private String _clientCode = null;
    /**
     * When true, playAudio requests the mixed stream under this client's own id instead of a given
     * peer.
     */
    private boolean _serverMix = false;
    private int _audioType = 0;
    private AudioManager _audioManager = null;
    /**
     * _loud asks for the speakerphone; _ns, _agc and _aec are the voice processing switches that
     * SetVoice stores and refreshAudioRoute reapplies.
     */
    private boolean _loud = false, _ns = true, _agc = false, _aec = true;
    /**
     * Size of the remote video channel pool; channels are numbered 1 to this value and 0 means no
     * channel.
     */
    private static int __MAX_REMOTE_VIDEOS = 10;
    /**
     * Remote playback tasks keyed by stream key such as liveV12-0, and the same tasks keyed by
     * channel; StopWatch removes an entry from both maps.
     */
    private Map<String, RemoteVideo> _tasks = new HashMap<String, RemoteVideo>();
    private Map<Integer, RemoteVideo> _channeltaskmap = new HashMap<Integer, RemoteVideo>();
    /**
     * Unused channel numbers; GetFreeChannel takes from the head and ReleaseChannel appends at the
     * tail.
     */
    private Queue<Integer> _freeChannels = new LinkedList<Integer>();
    private LocalVideo _localVideo = null;
    /**
     * Lets setCameraParam accept sizes above 640; joinMeeting sets it from the meeting's
     * chairmancontrol string and exitMeeting clears it.
     */
    private boolean _switch_has_HQ = false;

    /**
     * Goes from 0 to 1 in enterMeeting, 1 to 2 in onConnect, 1 or 2 to 3 in exitMeeting, and back
     * to 0 only in sayDisconnected.
     */
    private int _status = 0; // 0 idle, 1 wait connect, 2 connected, 3 disconnecting
    /**
     * Two halves of the disconnect handshake: one is set after the UI-side video teardown in
     * exitMeeting, the other after native cleanup in onDisConnect, and sayDisconnected waits for
     * both.
     */
    private boolean _videoCleared = false;
    private boolean _rtmpCleared = false;
    /**
     * Stream key of the last broadcast played with a view; unplayBroadCasting uses it to stop that
     * render task.
     */
    private String _liveStream;

    /**
     * JSON key that PublishMessage and PublishMessageBinaryBody write when the associated user id
     * is nonzero.
     */
    public static final String ASSOCAITEUSERID = "associatedUserID";
    public static final String ASSOCAITEMSGID = "assocaitedMsgID";

    public static Handler getApplicationHandler() {
        return applicationHandler;
    }

    /**
     * Reads the volatile field once into a local, locks only when it is null, and checks again
     * inside the lock so two racing threads never create two managers.
     */
    public static RtmpClientMgr getInstance() {
        RtmpClientMgr localInstance = Instance;
        if (localInstance == null) {
            synchronized (RtmpClientMgr.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new RtmpClientMgr();
                }
            }
        }
        return localInstance;
    }

    /**
     * Runs the task inline on the main thread. From any other thread it posts to
     * applicationHandler, and the task is silently dropped if init has not yet created the
     * handler.
     */
    public static void RunOnUIThread(Runnable runnable) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            synchronized (lock) {
                if (applicationHandler != null) {
                    applicationHandler.post(runnable);
                }
            }
        }
    }

    /**
     * Runs inline only when the caller already is the rtmpQueue thread, so native work keeps its
     * order without an extra post.
     */
    public static void RunInRTMPQ(Runnable runnable) {
        if (Thread.currentThread() == rtmpQueue) {
            runnable.run();
        } else {
            rtmpQueue.postRunnable(runnable);
        }
    }

    // 初始化SDK（第一步）
    public boolean init(RtmpClientMgrCbk cbk, Context ctx, String ccode, String scode, boolean writelog) {
        // The callback is replaced even when already initialized, so a repeated init can swap
        // listeners without redoing setup.
        _cbk = cbk;

        // The result is whether a front camera exists, so false can mean either a rejected client
        // code or a device without a front camera.
        if (_inited) {
            return _hasFront;
        }
        // Built on the context's main looper; every later UI hop depends on it.
        applicationHandler = new Handler(ctx.getMainLooper());
        applicationContext = ctx.getApplicationContext();

        EmmLog.init(writelog, ctx, applicationHandler);
        EmmLog.d(TAG, "1.2.7" + "- 20160225 16:24");
        EmmLog.d(TAG, "OS:" + Build.VERSION.RELEASE + " HW:" + Build.MANUFACTURER + " " + Build.MODEL);
       
        try {
            // The client code and serial are checked natively before any state changes; on
            // rejection _inited stays false and the pool, camera list and receivers are left
            // untouched.
            if (!nCheckClientCode(ccode.getBytes("UTF-8"), scode.getBytes("UTF-8"))) {
                Log.e("sdk", "Wrong code or serial!");
                return false;
            }
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        _clientCode = ccode;

        // Fills the channel pool with 1 to 10; this happens only on the first successful init.
        for (int i = 1; i <= __MAX_REMOTE_VIDEOS; i++) {
            _freeChannels.offer(i);
        }
        int camnum = 1;
        boolean hasfront = false;
        _cams = new ArrayList<Integer>();
        // From Gingerbread on, the camera list comes from CameraInfo. Older systems can only probe
        // by opening the default camera, which is recorded as back-facing and released at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            camnum = Camera.getNumberOfCameras();
            for (int i = 0; i < camnum; i++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                _cams.add(info.facing);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    hasfront = true;
                }
            }
        } else {
            try {
                Camera cam = Camera.open();
                if (cam == null) camnum = 0;
                else {
                    _cams.add(Camera.CameraInfo.CAMERA_FACING_BACK);
                    camnum = 1;
                    cam.release();
                    cam = null;
                }
            } catch (Exception e) {
                camnum = 0;
            }
        }

        // Kept across inits; refreshAudioRoute returns early while it is null.
        if (_audioManager == null) {
            _audioManager = ((AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE));
        }
        // The same static receiver handles wired headset plug events and, from Honeycomb on,
        // Bluetooth headset state changes; each event leads to refreshAudioRoute.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        applicationContext.registerReceiver(mHeadSetReceiver, intentFilter);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            IntentFilter bluetooth_filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            applicationContext.registerReceiver(mHeadSetReceiver, bluetooth_filter);
        }

        // These flags are set last, so an early return above leaves the manager uninitialized.
        _inited = true;
        _hasFront = hasfront;
        _useFront = hasfront;
        return _hasFront;
    }

    // 进入会议（第二步）
    public void enterMeeting(final String ip, final int port, final String nickname, final String meeting_id, final int user_id, boolean server_mix, final int user_type, final boolean hide_self, boolean mainrl, final JSONObject user_properties) {
        EmmLog.d(TAG, "enterMeeting " + ip + " " + meeting_id);
        // Accepted only after init and while idle. _status moves to 1 at once on the calling
        // thread, so a second call made before the disconnect handshake finishes is ignored.
        if ((!_inited) || (_status != 0)) return;
        if (ip == null || meeting_id == null) {
            return;
        }
        // Global flag read by the renderer class; joinMeeting passes the chairmancontrol flag
        // here.
        ViESurfaceRenderer.useVideoView = mainrl;
        _status = 1;
        _serverMix = server_mix;
        // Native setup runs on rtmpQueue in a fixed order: audio route, native init, voice
        // settings, then the enter call.
        rtmpQueue.postRunnable(new Runnable() {
            public void run() {
                // Passes false because _myPeerID is still 0 here, and true would make
                // refreshAudioRoute return at once.
                refreshAudioRoute(false);

                nInit(applicationContext);
                String realMtgID = meeting_id;
                String instance = "conference";
                String name = nickname;
                // A null nickname becomes a single space before encoding.
                if (name == null) {
                    name = " ";
                }
                EmmLog.d(TAG, "SetVoice ns=" + _ns + ", agc=" + _agc + ", ec=" + _aec);

                // Applies the switches stored by SetVoice, with fixed level arguments.
                nSetVoice(_ns, _agc, _aec, 9, 18, 1);
              try {
					nEnterMeeting(ip.getBytes("UTF-8"), port, name.getBytes("UTF-8"),
                              realMtgID.getBytes("UTF-8"), user_id, user_type, hide_self,
                              user_properties != null ? user_properties.toString().getBytes("UTF-8") : null);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
                // Built only after the enter call runs, so StartWatch calls made before this point
                // see a null base address.
                _serverUrl = "rtmp://" + ip + ":" + port + "/" + instance + "/" + realMtgID;
            }
        });
    }

    // 加入会议
    public void joinMeeting(String webserverip, int webserverport, final String name, String meetingid, String meetingpwd, final int thirduid, final int usertype, Map<String, Object> otherParams, final JSONObject user_properties,
                            final joinMeetingCallBack callback) {
        // Chains two HTTP calls before entering: checkMeeting validates the meeting, then
        // getMeetingConfig loads the server addresses, and only then does enterMeeting run. Every
        // failure goes to callback.onError with the server's code, -1 or 4104.
        this.setWebHttpServerAddress("https://" + webserverip + ":" + webserverport);
        Object hideself = null;
        Object cookie = null;
        Object noenter = null;
        // Optional keys: hideself has effect only as a Boolean, cookie only as a CookieStore, and
        // any non-null noenter skips enterMeeting after the property callback.
        if (otherParams != null) {
            hideself = otherParams.get("hideself");
            cookie = otherParams.get("cookie");
            noenter = otherParams.get("noenter");
        }
        final Object finalhideself = hideself;
        final Object finalcookie = cookie;
        final Object finalnoenter = noenter;
        checkMeeting(meetingid, meetingpwd, finalcookie, new CheckMeetingCallBack() {
            @Override
            public void onError(int nRet) {
                EmmLog.d(TAG, "check meeting failed and result=" + nRet);
                callback.onError(nRet);
            }

            @Override
            public void onSuccess(String mid, String pwd, int role, int type, JSONObject meeting) {
                EmmLog.d(TAG, "check meeting success and startMeeting mid = " + mid + " type = " + type);
                // Meetings of type 10 or higher use the caller's usertype; other types use the
                // role returned by the server.
                final int user_role = (type >= 10) ? usertype : role;
                boolean tmp_mainThreadVideo = false;
                boolean tmp_has_HQ = false;
                // meeting here is the whole checkmeeting response, so the meeting object sits
                // under its "meeting" key.
                if (!meeting.isNull("meeting")) {
                    try {
                        JSONObject meetingparam = meeting.getJSONObject("meeting");
                        if (!meetingparam.isNull("chairmancontrol")) {
                            String chairmancontrol = meetingparam.getString("chairmancontrol");
                            if (chairmancontrol != null) {
                                // Single-character flags read by position: a '1' at index 10
                                // allows larger camera sizes, and a '1' at index 29 sets the
                                // renderer flag passed to enterMeeting. Strings that are too short
                                // leave both false.
                                if (chairmancontrol.length() > 10) {
                                    char c = chairmancontrol.charAt(10);
                                    tmp_has_HQ = (c == '1');
                                }
                                if (chairmancontrol.length() > 29) {
                                    char c = chairmancontrol.charAt(29);
                                    tmp_mainThreadVideo = (c == '1');
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                final boolean mainThreadVideo = tmp_mainThreadVideo;
                _switch_has_HQ = tmp_has_HQ;
                // Only presence counts: noenter set to any non-null value, even false, suppresses
                // the enter.
                final boolean no_enter = finalnoenter != null;
                getMeetingConfig(new getMeetingConfigCallBack() {
                    @Override
                    public void onError(int nRet) {
                        callback.onError(nRet);
                    }

                    @Override
                    public void onSuccess() {
                        // Example: type 12 gives frame rates 12 and 15 and connects to
                        // LIVE_SIGNAL_IP and LIVE_SIGNAL_PORT, while type 3 gives 8 and 10 and
                        // uses MEDIA_SERVER_IP and MEDIA_SERVER_PORT. A non-numeric port string
                        // throws NumberFormatException here.
                        if (type >= 10) {
                            hqF = 12;
                            lqF = 15;
                        } else {
                            hqF = 8;
                            lqF = 10;
                        }
                        String ip = (type >= 10) ? LIVE_SIGNAL_IP : MEDIA_SERVER_IP;
                        int port = Integer.parseInt((type >= 10) ? LIVE_SIGNAL_PORT : MEDIA_SERVER_PORT);
                        boolean hide_self = false;
                        if (finalhideself instanceof Boolean) hide_self = (Boolean) finalhideself;
                        // The meeting response is delivered before entering, and also when noenter
                        // stops the enter.
                        callback.onGotMeetingProperty(meeting);
                        if (!no_enter) {
                            // Server mixing is always off on this path.
                            enterMeeting(ip, port, name, mid, thirduid, false, user_role, hide_self, mainThreadVideo, user_properties);
                        }
                    }
                });
            }
        });
    }

    // 退出会议
    public void exitMeeting() {
        exitMeeting(0);
    }

    /**
     * Does nothing unless connecting or connected, so repeated calls and calls while idle are
     * ignored. Teardown goes UI, then rtmpQueue, then UI: the local camera is cleaned first, the
     * native exit runs next, and remote tasks are stopped and their channels returned last.
     */
    private void exitMeeting(final int reason) {
        EmmLog.d(TAG, "exitMeeting " + reason);
        if (_status == 1 || _status == 2) {
            // Cleared first, so calls that test _myPeerID stop issuing native work at once.
            _myPeerID = 0;
            _status = 3; // 此时状态变为正在退出会场
            RunOnUIThread(new Runnable() {
                public void run() {
                    // Quality presets go back to their defaults for the next meeting.
                    hq = "640*480";
                    lq = "320*240";
                    hqF = 8;
                    lqF = 10;
                    _switch_has_HQ = false;
                    if (_localVideo != null) {
                        _localVideo.cleanup();
                        _localVideo = null;
                    }
                    rtmpQueue.postRunnable(new Runnable() {
                        public void run() {
                            EmmLog.d(TAG, "leaving " + reason);
                            nExitMeeting(reason);
                            RunOnUIThread(new Runnable() {

                                @Override
                                public void run() {
                                    // Each task is stopped and its channel returned to the pool,
                                    // then both maps are emptied; _tasks is locked because
                                    // StopWatch and CreateWatchTask lock it as well.
                                    synchronized (_tasks) {
                                        if (_tasks != null && !_tasks.isEmpty()) {
                                            Set<String> keys = _tasks.keySet();
                                            Iterator<String> i = keys.iterator();
                                            while (i.hasNext()) {
                                                String path = i.next();
                                                RemoteVideo task = _tasks.get(path);
                                                if (task == null)
                                                    continue;
                                                task.Stop();
                                                task.stopRender();
                                                int channelid = task._channelid;
                                                ReleaseChannel(channelid);
                                            }
                                            _tasks.clear();
                                            _channeltaskmap.clear();
                                        }
                                    }
                                    VideoTask.cleanUp();
                                    // Marks the video half done; onDisConnect must still set
                                    // _rtmpCleared before onDisconnect reaches the callback.
                                    _videoCleared = true;
                                    sayDisconnected(reason);
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    // 设置会议音频功能
    public void SetVoice(final boolean ns, final boolean agc, final boolean ec) {
        // Settings are stored even before joining, and enterMeeting applies them; they reach
        // native at once only when _myPeerID is nonzero.
        rtmpQueue.postRunnable(new Runnable() {
            public void run() {
                EmmLog.d(TAG, "SetVoice ns=" + ns + ", agc=" + agc + ", ec=" + ec);
                _ns = ns;
                _agc = agc;
                _aec = ec;
                if (_myPeerID == 0) return;
                nSetVoice(_ns, _agc, _aec, 9, 18, 1);
            }
        });
    }

    // 设置扬声器
    public void setLoudSpeaker(boolean loud) {
        // _loud is written on the caller's thread and the route is refreshed on rtmpQueue, which
        // does nothing until _myPeerID is set.
        _loud = loud;
        rtmpQueue.postRunnable(new Runnable() {
            public void run() {
                refreshAudioRoute(true);
            }
        });
    }

    // 发布自己的音频
    public void publishAudio() {
        publishAudio(EMM_SPEEX);
    }

    /**
     * Ignored before presence. The codec type is kept in a field that the posted task reads when
     * it runs, so a later call can change it before then.
     */
    public void publishAudio(int type) {
        if (_myPeerID == 0) return;
        _audioType = type;
        rtmpQueue.postRunnable(new Runnable() {
            public void run() {
                nPublishAudio(_myPeerID, _audioType);
            }
        });
    }

    // 取消发布自己的音频
    public void unpublishAudio() {
        if (_myPeerID == 0) return;
        rtmpQueue.postRunnable(new Runnable() {
            public void run() {
                nUnpublishAudio(_myPeerID);
            }
        });
    }

    // 播放别人的音频
    public void playAudio() {
        playAudio(0);
    }

    public void playAudio(final int peerID) {
        rtmpQueue.postRunnable(new Runnable() {
            public void run() {
                // With server mix the peer argument is ignored and the mix is requested under this
                // client's own id.
                nPlayAudio(_serverMix ? _myPeerID : peerID, _serverMix);
            }
        });
    }

    // 取消播放别人的音频
    public void unplayAudio(final int peerID) {
        rtmpQueue.postRunnable(new Runnable() {
            public void run() {
                nUnplayAudio(peerID);
            }
        });
    }

    // 发布自己的视频
    public void publishVideo() {
        EmmLog.d(TAG, "publishVideo");
        if (_myPeerID == 0) return;
        // Publishes to the default address, the base address plus /liveV<peer>-0; for peer 12 it
        // ends in liveV12-0.
        RunOnUIThread(new Runnable() {
            public void run() {
                publishVideo(_serverUrl + "/liveV" + _myPeerID + "-0");
            }
        });
    }

    public void publishVideo(final String address) {
        EmmLog.d(TAG, "publishVideo " + address);
        RunOnUIThread(new Runnable() {
            public void run() {
                // LocalVideo is created lazily; an explicit camera index wins over the front/back
                // choice, and the quality presets give size and frame rate.
                if (_localVideo == null) {
                    _localVideo = new LocalVideo(applicationContext, _cbk);
                    if (_cameraIndex >= 0) {
                        _localVideo.ChangeCameraByIndex(_cameraIndex);
                    } else {
                        _localVideo.ChangeCamera(_useFront);
                    }
                    _localVideo.setVideoParam((_highQuality ? hq : lq), (_highQuality ? hqF : lqF));
                }
                _localVideo.publishVideo(address, false);
                // On the mini RTMP path LocalVideo publishes alone; otherwise native publishing
                // also starts, with _myPeerID checked again because the meeting may have ended
                // meanwhile.
                if (!LocalVideo.useMiniRtmp) {
                    rtmpQueue.postRunnable(new Runnable() {
                        public void run() {
                            if (_myPeerID == 0) return;
                            nPublishVideo(_myPeerID);
                        }
                    });
                }
            }
        });
    }

    // 取消发布自己的视频
    public void unpublishVideo() {
        RunOnUIThread(new Runnable() {
            public void run() {
                if (_localVideo != null) {
                    _localVideo.unpublishVideo();
                }
                // Mirrors publishVideo: the native unpublish runs only when the mini RTMP path is
                // off.
                if (!LocalVideo.useMiniRtmp) {
                    rtmpQueue.postRunnable(new Runnable() {
                        public void run() {
                            if (_myPeerID == 0) return;
                            nUnpublishVideo(_myPeerID);
                        }
                    });
                }
            }
        });
    }

    public void pauseLocalVideo() {
        RunOnUIThread(new Runnable() {
            public void run() {
                if (_localVideo != null) _localVideo.pauseCamera();
            }
        });
    }

    public void resumeLocalVideo() {
        RunOnUIThread(new Runnable() {
            public void run() {
                if (_localVideo != null) _localVideo.resumeCamera();
            }
        });
    }

    // 播放别人的发布视频
    public void playVideo(final int peerID, final SurfaceView view, final float left, final float top, final float right, final float bottom, final int zorder, final boolean border, final int scaletype, final int videoID) {
        RunOnUIThread(new Runnable() {
            public void run() {
                // Peer 0 means the local preview: the camera is created or reselected and drawn
                // into the view, with no native call.
                if (peerID == 0) {
                    if (_localVideo == null) {
                        _localVideo = new LocalVideo(applicationContext, _cbk);
                        _localVideo.setVideoParam((_highQuality ? hq : lq), (_highQuality ? hqF : lqF));
                    }
                    if (_cameraIndex >= 0) {
                        _localVideo.ChangeCameraByIndex(_cameraIndex);
                    } else {
                        _localVideo.ChangeCamera(_useFront);
                    }
                    _localVideo.startWatchMyself(view, left, top, right, bottom, zorder, border, scaletype);
                } else {
                    // Remote stream key example: peer 12 with video 0 gives liveV12-0. StartWatch
                    // returns 0 when all 10 channels are taken, and that 0 is still passed to
                    // nPlayVideo.
                    final long ctx = StartWatch("liveV" + peerID + "-" + videoID, view, left, top, right, bottom, zorder, border, scaletype, 0);
                    if (!RemoteVideo.useMiniRtmp) {
                        rtmpQueue.postRunnable(new Runnable() {
                            public void run() {
                                nPlayVideo(peerID, videoID, ctx);
                            }
                        });
                    }
                }
            }
        });
    }

    // 取消播放别人的视频
    public void unplayVideo(final int peerID, final int videoID) {
        // Three paths: the local preview stops at once; on the mini RTMP path only the render task
        // is stopped; otherwise the native unplay runs first and the task is stopped afterward on
        // the UI thread. onWatchStopped is reported in the first and last cases only.
        if (peerID == 0) {
            RunOnUIThread(new Runnable() {
                public void run() {
                    if (_localVideo != null) {
                        _localVideo.stopWatchMyself();
                        if (_cbk != null)
                            _cbk.onWatchStopped(peerID, videoID);
                    }
                }
            });
        } else if (RemoteVideo.useMiniRtmp) {
            RunOnUIThread(new Runnable() {
                public void run() {
                    StopWatch("liveV" + peerID + "-" + videoID);
                }
            });
        } else {
            rtmpQueue.postRunnable(new Runnable() {
                public void run() {
                    nUnPlayVideo(peerID, videoID);
                    RunOnUIThread(new Runnable() {
                        public void run() {
                            StopWatch("liveV" + peerID + "-" + videoID);
                            if (_cbk != null)
                                _cbk.onWatchStopped(peerID, videoID);
                        }
                    });
                }
            });
        }
    }

    // 播放别人的共享屏幕
    public void playScreen(final int peerID, final SurfaceView view, final float left, final float top, final float right, final float bottom, final int zorder) {
        RunOnUIThread(new Runnable() {
            public void run() {
                // Screen shares use video id 5000, so the key for peer 12 is liveV12-5000; peer 0
                // is ignored.
                if (peerID == 0) return;
                final long ctx = StartWatch("liveV" + peerID + "-5000", view, left, top, right, bottom, zorder, false, 0, 0);
                if (!RemoteVideo.useMiniRtmp) {
                    rtmpQueue.postRunnable(new Runnable() {
                        public void run() {
                            nPlayVideo(peerID, 5000, ctx);
                        }
                    });
                }
            }
        });
    }

    // 取消播放别人的共享屏幕
    public void unplayScreen(final int peerID) {
        if (peerID == 0) return;
        if (RemoteVideo.useMiniRtmp) {
            RunOnUIThread(new Runnable() {
                public void run() {
                    StopWatch("liveV" + peerID + "-5000");
                }
            });
        } else {
            rtmpQueue.postRunnable(new Runnable() {
                public void run() {
                    nUnPlayVideo(peerID, 5000);
                    RunOnUIThread(new Runnable() {
                        public void run() {
                            StopWatch("liveV" + peerID + "-5000");
                        }
                    });
                }
            });
        }
    }

    public Bitmap cutPicture(final int peerID, final boolean isVideo) {
        // Returns null off the main thread or when no task plays that stream; only video id 0 or
        // the screen stream can be captured.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) return null;
        RemoteVideo task = _tasks.get("liveV" + peerID + (isVideo ? "-0" : "-5000"));
        if (task == null) return null;
        return task.cutPicture();
    }

    public void setOrientation(final int orientation) {
        _orientation = orientation;
        RunOnUIThread(new Runnable() {
            public void run() {
                if (_localVideo != null) {
                    _localVideo.onOrientationChanged();
                }
            }
        });
    }

    public void changeCamera(final boolean useFront) {
        RunOnUIThread(new Runnable() {
            public void run() {
                // Stored even without a LocalVideo, so the next one created uses it; it takes
                // effect only while _cameraIndex is negative.
                _useFront = useFront;
                if (_localVideo != null) {
                    _localVideo.ChangeCamera(useFront);
                }
            }
        });
    }

    public void changeCameraByIndex(final int index) {
        RunOnUIThread(new Runnable() {
            public void run() {
                // Once 0 or more, this index overrides _useFront for every LocalVideo created
                // later.
                _cameraIndex = index;
                if (_localVideo != null) {
                    _localVideo.ChangeCameraByIndex(index);
                }
            }
        });
    }

    // 设置摄像头参数
    public boolean setCameraParam(final String resolution, final int fps) {
        // Accepts only "W*H" with both sides in 0 to 2000, and above 640 only when the meeting
        // allowed it; for example "1280*720" fails unless _switch_has_HQ is set. Non-numeric parts
        // throw NumberFormatException to the caller.
        if (!resolution.contains("*")) return false;
        String[] size = resolution.split("\\*");
        if (size.length != 2) return false;
        int w = Integer.parseInt(size[0]);
        int h = Integer.parseInt(size[1]);
        if (w > 2000 || w < 0 || h > 2000 || h < 0) return false;
        if (!_switch_has_HQ && ((w > 640) || (h > 640)))
            return false;
        RunOnUIThread(new Runnable() {
            public void run() {
                // Both presets get the same size and rate, so setCameraQuality changes nothing
                // until exitMeeting restores the defaults.
                hq = resolution;
                lq = resolution;
                hqF = fps;
                lqF = fps;
                if (_localVideo != null) {
                    _localVideo.setVideoParam(hq, hqF);
                }
            }
        });
        return true;
    }

    public void setCameraQuality(final boolean highquality) {
        RunOnUIThread(new Runnable() {
            public void run() {
                _highQuality = highquality;
                if (_localVideo != null) {
                    _localVideo.setVideoParam((_highQuality ? hq : lq), (_highQuality ? hqF : lqF));
                }
            }
        });
    }

    public void setCameraFPS(final int fps) {
        RunOnUIThread(new Runnable() {
            public void run() {
                if (_localVideo != null) {
                    // The rate is not stored, so a later setCameraQuality or a newly created
                    // LocalVideo goes back to the preset rate.
                    _localVideo.setVideoParam((_highQuality ? hq : lq), fps);
                }
            }
        });
    }

    // 设置自定义属性
    public void setClientProperty(final String key, final Object value, final int toWhom) {
        rtmpQueue.postRunnable(new Runnable() {
            public void run() {
                // Only String and Integer values are sent; any other type is dropped without
                // notice.
                if ((value instanceof String)) {
                	try {
						nSetClientPropertyStr(key.getBytes("UTF-8"), ((String) value).getBytes("UTF-8"), toWhom);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
                } else if (value instanceof Integer) {
					try {
						nSetClientPropertyInt(key.getBytes("UTF-8"), (Integer) value, toWhom);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
                }
            }
        });
    }

    // 某一个用户回调函数
    public void callClientFunction(final int toWhom, final String functionName, final Object parameters) {
        rtmpQueue.postRunnable(new Runnable() {
            public void run() {
				try {
					// parameters goes out as its toString form, so a JSONObject is sent as JSON
					// text; it must not be null.
					nCallClientFunction(toWhom, functionName.getBytes("UTF-8"), parameters.toString().getBytes("UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
            }
        });
    }

    //私有服务器消息
    public void remoteMsg(final boolean pubOrSub, final Object parameters, final byte[] body) {
        rtmpQueue.postRunnable(new Runnable() {
            public void run() {
            	try {
					// parameters is sent as its toString text and body as raw bytes, both through
					// the same native call.
					nRemoteMsg(pubOrSub, parameters.toString().getBytes("UTF-8"), body);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
            }
        });
    }

    // 调用服务函数
    public void callServerFunction(final String functionName, final Object parameters) {
        rtmpQueue.postRunnable(new Runnable() {
            public void run() {
					try {
						nCallServerFunction(functionName.getBytes("UTF-8"), parameters.toString().getBytes("UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
            }
        });
    }

    public List<Camera.Size> getCurrentCameraResolutions() {
        // Main thread only; returns null when called elsewhere or when no LocalVideo exists.
        if (Looper.myLooper() != Looper.getMainLooper()) return null;
        if (_localVideo == null) return null;
        return _localVideo.getCurrentCameraResolutions();
    }

    // 摄像头拍照
    public void takePhoto(final int width, final int height) {
        RunOnUIThread(new Runnable() {
            public void run() {
                if (_localVideo != null) {
                    try {
                        // Capture errors are logged and swallowed.
                        _localVideo.takePhoto(width, height);
                    } catch (Exception e) {
                        EmmLog.d(TAG, "Error take photo: " + e.getMessage());
                    }
                }
            }
        });
    }

    // 启动推流或录播
    public void startBroadCasting(final String path, final int type) {
        EmmLog.d(TAG, "startBroadCasting " + path);
        // A nonzero type also publishes the camera to the path and uses the bitrate LocalVideo
        // returns; type 0 leaves the camera alone and sends bitrate 0.
        if (_myPeerID == 0) return;
        RunOnUIThread(new Runnable() {
            public void run() {
                int bitrate = 0;
                if (type != 0) {
                    if (_localVideo == null) {
                        _localVideo = new LocalVideo(applicationContext, _cbk);
                        if (_cameraIndex >= 0) {
                            _localVideo.ChangeCameraByIndex(_cameraIndex);
                        } else {
                            _localVideo.ChangeCamera(_useFront);
                        }
                        _localVideo.setVideoParam((_highQuality ? hq : lq), (_highQuality ? hqF : lqF));
                    }
                    bitrate = _localVideo.publishVideo(path, true);
                }
                final int br = bitrate;
                RtmpClientMgr.rtmpQueue.postRunnable(new Runnable() {
                    public void run() {
                    	try {
	                        String ip;
	                        int port;
	                        String app, stream;
	                        String tmp = path;
	                        // Splits what follows the scheme at the first and last slash into
	                        // address, app and stream. Example: h:1935/a/b/s gives address h:1935,
	                        // app a/b, stream s and port 1935, and without a colon the port stays
	                        // 443. Paths with fewer than two slashes, or that start with one, are
	                        // ignored.
	                        int protocolPos = tmp.indexOf("://");
	                        if (protocolPos != -1) tmp = tmp.substring(protocolPos + 3);
	                        int firstSlashPos = tmp.indexOf("/");
	                        int lastSlashPos = tmp.lastIndexOf("/");
	                        if (!(firstSlashPos > 0 && lastSlashPos > firstSlashPos)) return;
	                        String addr = tmp.substring(0, firstSlashPos);
	                        app = tmp.substring(firstSlashPos + 1, lastSlashPos);
	                        stream = tmp.substring(lastSlashPos + 1);
	                        ip = "";
	                        port = 443;
	                        String a[] = addr.split(":");
	                        if (a.length <= 0) return;
	                        ip = a[0];
	                        if (a.length > 1) {
	                            // The last colon-separated part is the port; a non-number throws
	                            // NumberFormatException out of this runnable.
	                            port = Integer.parseInt(a[a.length - 1]);
	                        }
	                        EmmLog.d(TAG, ip + ":" + port + ", app=" + app + ", stream=" + stream);
	                        nPublishAV(ip.getBytes("UTF-8"), port, app.getBytes("UTF-8"), stream.getBytes("UTF-8"), br);
                    	} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
                    }
                });
            }
        });
    }

    // 停止推流或录播
    public void stopBroadCasting() {
        if (_myPeerID == 0) return;
        RunOnUIThread(new Runnable() {
            public void run() {
                // Stops the LocalVideo publish whatever started it, then the native publish.
                if (_localVideo != null) {
                    _localVideo.unpublishVideo();
                }
                rtmpQueue.postRunnable(new Runnable() {
                    public void run() {
                        nUnPublishAV();
                    }
                });
            }
        });
    }

    // 启动播放流
    public void playBroadCasting(final String path, final SurfaceView view, final int scaletype) {
        if (_myPeerID == 0) return;
        RunOnUIThread(new Runnable() {
            public void run() {
                String ip;
                int port;
                String app, stream;
                String tmp = path;
                // Same parsing as startBroadCasting, but done on the main thread before any native
                // call.
                int protocolPos = tmp.indexOf("://");
                if (protocolPos != -1) tmp = tmp.substring(protocolPos + 3);
                int firstSlashPos = tmp.indexOf("/");
                int lastSlashPos = tmp.lastIndexOf("/");
                if (!(firstSlashPos > 0 && lastSlashPos > firstSlashPos)) return;
                String addr = tmp.substring(0, firstSlashPos);
                app = tmp.substring(firstSlashPos + 1, lastSlashPos);
                stream = tmp.substring(lastSlashPos + 1);
                ip = "";
                port = 443;
                String a[] = addr.split(":");
                if (a.length <= 0) return;
                ip = a[0];
                if (a.length > 1) {
                    port = Integer.parseInt(a[a.length - 1]);
                }
                EmmLog.d(TAG, ip + ":" + port + ", app=" + app + ", stream=" + stream);
                long ctx = 0;
                // With a view, a render task is created under the stream name with the rectangle
                // 0,0,1,1 and liveBufferTime, and the mini RTMP path is switched off for all
                // remote video. Without a view the context stays 0.
                if (view != null) {
                    _liveStream = stream;
                    RemoteVideo.useMiniRtmp = false;
                    ctx = StartWatch(stream, view, 0, 0, 1, 1, 0, false, scaletype, liveBufferTime);
                }

				final String liveIp=ip;
				final int livePort=port;
				final String liveApp=app;
				final String liveStream=stream;
				final long liveVideoCtx=ctx;
                rtmpQueue.postRunnable(new Runnable() {
                    public void run() {

                        try {
                            nPlayAV(liveIp.getBytes("UTF-8"), livePort, liveApp.getBytes("UTF-8"), liveStream.getBytes("UTF-8"), liveVideoCtx, liveBufferTime);
                        }catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
        });
    }

    // 停止播放流
    public void unplayBroadCasting() {
        if (_myPeerID == 0) return;
        // The native stop runs first, then the render task of the last played stream is stopped on
        // the UI thread; _liveStream is kept, not cleared.
        rtmpQueue.postRunnable(new Runnable() {
            public void run() {
                nUnPlayAV();
                RunOnUIThread(new Runnable() {
                    public void run() {
                        if (_liveStream != null) {
                            StopWatch(_liveStream);
                        }
                    }
                });
            }
        });
    }

    public void onNativeCrashed() {
        EmmLog.d(TAG, "handle");
    }

    public void onConnect(final int rc, final int quality) {
        EmmLog.d(TAG, "onConnect " + rc);
        // Called from native. rc 0 marks the session connected and reports it; any other value
        // tears down through exitMeeting, whose handshake later reports onDisconnect with that rc.
        RunOnUIThread(new Runnable() {
            public void run() {
                if (rc == 0) {
                    _status = 2;
                    _cbk.onConnect(rc, quality);
                } else {
                    exitMeeting(rc);
                }
            }
        });
    }

    public void onDisConnect(final int rc) {
        EmmLog.d(TAG, "onDisConnect " + rc);
        // Native cleanup and the audio mode reset run on rtmpQueue; the RTMP half of the
        // disconnect handshake is then marked on the UI thread.
        rtmpQueue.postRunnable(new Runnable() {
            public void run() {
                nCleanup();
                if (_audioManager != null) {
                    _audioManager.setMode(AudioManager.MODE_NORMAL);
                }
                RunOnUIThread(new Runnable() {
                    public void run() {
                        _rtmpCleared = true;
                        sayDisconnected(rc);
                    }
                });
            }
        });
    }

    /**
     * Reports onDisconnect once both halves are done, in either order, then resets both flags and
     * returns to idle. The idle check stops a repeated report from firing twice.
     */
    private void sayDisconnected(int rc) {
        EmmLog.d(TAG, "sayDisconnected " + _videoCleared + ", " + _rtmpCleared);
        if (_status == 0) return;
        if (_videoCleared && _rtmpCleared) {
            _videoCleared = false;
            _rtmpCleared = false;
            _status = 0;
            _cbk.onDisconnect(rc);
        }
    }

    public Object onGenericServerACK(Object response) {
        // Returns Boolean false when idle or leaving, when the response is not a String, or when
        // the JSON lacks invoke, functionName or parameters, and true otherwise. Known names go to
        // their handlers; any other name goes to ClientFunc_Call with all parameters.
        if ((_status == 0) || (_status == 3)) return false;
        if (!(response instanceof String)) return false;
        try {
            EmmLog.v(TAG, "onGenericServerACK " + response);
            JSONObject jsonResponse = new JSONObject((String) response);
            JSONObject invoke = (JSONObject) jsonResponse.get("invoke");
            String functionName = (String) invoke.get("functionName");
            JSONObject params = (JSONObject) invoke.get("parameters");
            Object obj = null;
            // Only the first indexed value reaches the specific handlers, and its expected type
            // differs per handler: object, array or number.
            if (params != null) obj = params.opt("__index__value__1");
            if (functionName.equals("ClientFunc_EnablePresence")) {
                clientFunc_EnablePresence(obj);
            } else if (functionName.equals("ClientFunc_UserInList")) {
                clientFunc_UserInList(obj);
            } else if (functionName.equals("ClientFunc_UserIn")) {
                clientFunc_UserIn(obj);
            } else if (functionName.equals("ClientFunc_UserOut")) {
                clientFunc_UserOut(obj);
            } else if (functionName.equals("ClientFunc_ClientProperty")) {
                ClientFunc_ClientProperty(obj);
            } else {
                ClientFunc_Call(functionName, params);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public void onRemoteMsg(final boolean publish, final String parameters, final byte[] body) {
        RunOnUIThread(new Runnable() {
            public void run() {
                // body must be non-null since its length is logged. Parameters that fail to parse
                // print a stack trace and skip the callback.
                EmmLog.v(TAG, "onRemoteMsg " + publish + " " + parameters + " bodysize=" + body.length);
                try {
                    JSONObject params = new JSONObject(parameters);
                    _cbk.Remote_Msg(publish, params, body);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void clientFunc_EnablePresence(final Object params) {
        RunOnUIThread(new Runnable() {
            public void run() {
                try {
                    JSONObject obj = (JSONObject) params;
                    // Presence carries this client's id as m_MeetBuddyID, expected as a Double;
                    // setting it is what enables every call that checks _myPeerID.
                    _myPeerID = ((Double) obj.get("m_MeetBuddyID")).intValue();
                    _cbk.ClientFunc_EnablePresence(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void clientFunc_UserInList(final Object params) {
        RunOnUIThread(new Runnable() {
            public void run() {
                _cbk.ClientFunc_UserInList((JSONArray) params);
            }
        });
    }

    public void clientFunc_UserIn(final Object params) {
        RunOnUIThread(new Runnable() {
            public void run() {
                _cbk.ClientFunc_UserIn((JSONObject) params);
            }
        });
    }

    public void clientFunc_UserOut(final Object params) {
        RunOnUIThread(new Runnable() {
            public void run() {
                // The leaving user's id arrives as a Double and is passed on as an int.
                _cbk.ClientFunc_UserOut(((Double) params).intValue());
            }
        });
    }

    public void ClientFunc_ClientProperty(final Object params) {
        RunOnUIThread(new Runnable() {
            public void run() {
                _cbk.ClientFunc_ClientProperty((JSONObject) params);
            }
        });
    }

    public void ClientFunc_Call(final String name, final JSONObject params) {
        // A numeric first value is taken as the peer id and left out of the list; the remaining
        // values, in index order, form the array. Example: values 1=7, 2="x", 3=true give peer 7
        // and ["x", true]; if value 1 is a string, peer is 0 and all three go into the array.
        // Indices run up to the key count, so only keys numbered from 1 without gaps are all read.
        if (params == null) return;
        RunOnUIThread(new Runnable() {
            public void run() {
                Object peerID = null;
                int nPid = 0;
                JSONArray param = new JSONArray();
                try {
                    if (params.has("__index__value__1"))
                        peerID = params.get("__index__value__1");
                    int start = 1;
                    if (peerID instanceof Number) {
                        nPid = ((Number) peerID).intValue();
                        ++start;
                    }
                    for (int i = start; i <= params.length(); ++i) {
                        String s = "__index__value__" + i;
                        if (params.has(s))
                            param.put(params.get(s));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                _cbk.ClientFunc_Call(name, nPid, param);
            }
        });
    }

    public void onPresentComplete() {
        RunOnUIThread(new Runnable() {
            public void run() {
                _cbk.onPresentComplete();
            }
        });
    }

    public int getOrientation() {
        return _orientation;
    }

    public List<Integer> getCameraInfo() {
        return _cams;
    }

    public void onWarning(final int warning) {
        EmmLog.d(TAG, "onWarning " + warning);
        // Dropped before init; otherwise always posted, even from the main thread.
        if (applicationHandler == null) return;
        applicationHandler.post(new Runnable() {
            public void run() {
                _cbk.onWarning(warning);
            }
        });
    }

    public void onVideoSizeChanged(final String path, final int width, final int height) {
        EmmLog.d(TAG, "onVideoSizeChanged " + path + ":" + width + "," + height);
        if (applicationHandler == null) return;
        int pid = -1;
        int vid = 0;
        final int peerID, videoIdx;
        // Parses stream keys of the form liveV<peer>-<video>: liveV12-5000 gives peer 12 and video
        // 5000. Other paths report peer -1 and video 0, and a non-numeric part throws
        // NumberFormatException.
        final int dashPos = path.indexOf('-');
        if (path.startsWith("liveV") && dashPos >= 0) {
            String tmpPeer = path.substring(5, dashPos);
            pid = Integer.valueOf(tmpPeer);
            if (dashPos + 1 < path.length()) {
                String tmpVid = path.substring(dashPos + 1, path.length());
                vid = Integer.valueOf(tmpVid);
            }
        }
        peerID = pid;
        videoIdx = vid;
        applicationHandler.post(new Runnable() {
            public void run() {
                _cbk.onVideoSizeChanged(peerID, videoIdx, width, height);
            }
        });
    }

    /**
     * Reuses the task already keyed by path with its channel, or takes a free channel and creates
     * a task; it returns 0 without a task when the pool is empty. The render target is set before
     * Start, and the value Start returns is what callers hand to native as the render context.
     */
    private long StartWatch(String path, SurfaceView view, float left, float top, float right, float bottom, int zorder, boolean border, int scaletype, int bufferTime) {
        EmmLog.d(TAG, "StartWatch " + path);
        
        int channelid = 0;
        RemoteVideo task = _tasks.get(path);
        if (task == null) {
            channelid = GetFreeChannel();
            if (channelid == 0) {
                return 0;
            }
            task = CreateWatchTask(path, channelid);
            if (task == null) {
                ReleaseChannel(channelid);
                return 0;
            }
        } else {
            channelid = task._channelid;
        }

        task.startRender(view, left, top, right, bottom, zorder, border, scaletype);

        String address = _serverUrl + "/" + path;
        return task.Start(address, channelid, bufferTime, path);
    }

    /**
     * Returns the freed channel, or 0 when nothing plays that path. The task is stopped and its
     * rendering ended before it leaves both maps and its channel goes back to the pool.
     */
    private int StopWatch(String path) {
        EmmLog.d(TAG, "StopWatch " + path);
        
        synchronized (_tasks) {
            RemoteVideo task = _tasks.get(path);
            if (task == null) {
                return 0;
            }
            task.Stop();
            task.stopRender();

            int channelid = task._channelid;
            _tasks.remove(path);
            _channeltaskmap.remove(channelid);
            ReleaseChannel(channelid);
            return channelid;
        }
    }

    /**
     * Under the _tasks lock, creates a task only when the key is absent and always maps the
     * channel to it.
     */
    private RemoteVideo CreateWatchTask(final String key, final int channelid) {
        
        synchronized (_tasks) {
            RemoteVideo task = _tasks.get(key);
            if (task == null) {
                task = new RemoteVideo();
                task._channelid = channelid;
                _tasks.put(key, task);
            }
            _channeltaskmap.put(channelid, task);
            return task;
        }
    }

    /**
     * Returns 0 for an empty pool; channels come back in release order, not numeric order.
     */
    private int GetFreeChannel() {
        if (_freeChannels.isEmpty()) return 0;
        return _freeChannels.poll();
    }

    /**
     * Values outside 1 to 10, including the 0 of a failed allocation, are ignored so they never
     * enter the pool.
     */
    private void ReleaseChannel(int channelid) {
        if (channelid <= 0 || channelid > __MAX_REMOTE_VIDEOS) return;
        _freeChannels.offer(channelid);
    }

    /**
     * Static and registered on the application context, so it lives as long as the process. Both
     * event kinds are only logged here; the real work is the route refresh posted to rtmpQueue.
     */
    private static BroadcastReceiver mHeadSetReceiver = new BroadcastReceiver() {
        private int mBluetoothHeadsetState = BluetoothProfile.STATE_DISCONNECTED;
        private Context mContext;

        @Override
        public void onReceive(Context context, Intent intent) {
            mContext = context;
            EmmLog.d(TAG, "BT connect changed!");
            if (intent.getAction().equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                // A missing state extra counts as disconnected.
                mBluetoothHeadsetState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                updateBluetoothIndication();
            } else if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                EmmLog.d(TAG, "headset pluginout");
            }
            // Posted for both actions; refreshAudioRoute ignores it until this client is in a
            // meeting.
            rtmpQueue.postRunnable(new Runnable() {
                public void run() {
                    RtmpClientMgr.getInstance().refreshAudioRoute(true);
                }
            });
        }

        public void updateBluetoothIndication() {
            if (mBluetoothHeadsetState == BluetoothProfile.STATE_CONNECTED) {
                EmmLog.d(TAG, "BluetoothProfile.STATE_CONNECTED");
            } else if (mBluetoothHeadsetState == BluetoothProfile.STATE_DISCONNECTING) {
                EmmLog.d(TAG, "BluetoothProfile.STATE_DISCONNECTING");
            } else {
                EmmLog.d(TAG, "BluetoothProfile.OTHER");
            }
        }
    };


    /**
     * Runs on rtmpQueue and picks the route from current hardware: a connected Bluetooth headset
     * gets call mode and SCO with gain control and echo cancellation off; otherwise the speaker is
     * used only when _loud is set and no wired headset is plugged in. Any exception is printed and
     * ignored.
     */
    final void refreshAudioRoute(boolean mustInMeeting) {
        if (_audioManager == null) return;
        // enterMeeting passes false to route audio before presence; every other caller passes
        // true.
        if (mustInMeeting && _myPeerID == 0) return;
        try {
            BluetoothAdapter blueadapter = BluetoothAdapter.getDefaultAdapter();
            if (blueadapter != null && blueadapter.isEnabled()
                    && blueadapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED
                    ) {
                EmmLog.d(TAG, "Bluetooth on mode=" + _audioManager.getMode());
                if (_audioManager.getMode() != AudioManager.MODE_IN_CALL) _audioManager.setMode(AudioManager.MODE_IN_CALL);
                _audioManager.setBluetoothScoOn(true);
                _audioManager.startBluetoothSco();
                nSetVoice(_ns, false, false, 9, 18, 1);
                EmmLog.d(TAG, "startBluetoothSco ok");
            } else {
                // 非蓝牙耳机
                EmmLog.d(TAG, "Bluetooth off mode=" + _audioManager.getMode());
                _audioManager.setBluetoothScoOn(false);
                // Example: _loud true with no wired headset turns the speaker on and keeps the
                // stored agc and ec settings; a plugged headset or _loud false turns the speaker
                // off and disables both.
                _audioManager.setSpeakerphoneOn(!_audioManager.isWiredHeadsetOn() && _loud);

                if (!_audioManager.isWiredHeadsetOn() && _loud)
                    nSetVoice(_ns, _agc, _aec, 9, 18, 1);
                else nSetVoice(_ns, false, false, 9, 18, 1);

                // The audio mode depends on the device: the brand and two manufacturers listed
                // first get call mode only when not loud, the next manufacturer always gets call
                // mode, and every other device uses communication mode. setMode is called only
                // when the mode differs.
                if ((Build.BRAND.equalsIgnoreCase("google") || Build.MANUFACTURER.equalsIgnoreCase("huawei") || Build.MANUFACTURER.equalsIgnoreCase("samsung")) && !_loud) {
                    if (_audioManager.getMode() != AudioManager.MODE_IN_CALL) _audioManager.setMode(AudioManager.MODE_IN_CALL);
                } else if (Build.MANUFACTURER.equalsIgnoreCase("xiaomi")) {
                    if (_audioManager.getMode() != AudioManager.MODE_IN_CALL) _audioManager.setMode(AudioManager.MODE_IN_CALL);
                } else {
                    if (_audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) _audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                }
                EmmLog.d(TAG, "setMode ok " + _audioManager.getMode());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Message keys used: "associatedUserID" and "associatedMsgID"
    public void PublishMessage(String name, int toWhom, int associatedUserID, Object body, String id, String associatedMsgID){
        // Builds the JSON sent through remoteMsg as a publish with an empty body. senderID is the
        // current _myPeerID, so 0 before presence; an empty id falls back to name; a zero
        // associated user id, a null body and an empty associated message id are left out. id and
        // associatedMsgID must be non-null.
        JSONObject params = new JSONObject();
        try{
            params.put("senderID", _myPeerID);
            params.put("toID", toWhom);
            params.put("name", name);
            if(body != null){
                params.put("body", body);
            }
            if(associatedUserID != 0){
                params.put(ASSOCAITEUSERID, associatedUserID);
            }
            if(!id.isEmpty()){
                params.put("id", id);
            }else{
                params.put("id", name);
            }
            if(!associatedMsgID.isEmpty()){
                params.put("associatedMsgID", associatedMsgID);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        getInstance().remoteMsg(true, params, new byte[0]);
    }

    public void PublishMessageBinaryBody(String name, int toWhom, int associatedUserID, byte[] body, String id, String associatedMsgID){
        // Same fields as PublishMessage, but the body goes out as raw bytes beside the JSON
        // instead of inside it.
        JSONObject params = new JSONObject();
        try{
            params.put("senderID", _myPeerID);
            params.put("toID", toWhom);
            params.put("name", name);
            if(associatedUserID != 0){
                params.put(ASSOCAITEUSERID, associatedUserID);
            }
            if(!id.isEmpty()){
                params.put("id", id);
            }else{
                params.put("id", name);
            }
            if(!associatedMsgID.isEmpty()){
                params.put("associatedMsgID", associatedMsgID);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        getInstance().remoteMsg(true, params, body);
    }

    /**
     * Path segment placed between the web server address and each endpoint name.
     */
    public String webFunBase = "/ClientAPI/";                             //接口操作的路径

    /**
     * Endpoint addresses, empty until setWebHttpServerAddress fills them from the server address.
     */
    public String webFun_getconfig = "";                      //读取会议系统设置的接口访问路径
    public String webFun_checkmeeting = "";                             //验证会议的接口访问路径
    public String webFun_getmeeting = "";
    public String webFun_requestchairman = "";
    public String webFun_delmeetingfile = "",webFun_getmeetingfile = "";

    /**
     * Server address with the https prefix; parserMeetingConfig also uses it as the default
     * document address and, stripped of scheme and port, as the fallback host.
     */
    private String MEETING_PHP_SERVER = "";
    public static String MEETING_DOC_ADDR = "";
    /**
     * Filled by parserMeetingConfig and read by joinMeeting to choose where enterMeeting connects;
     * ports are kept as strings and parsed there.
     */
    public static String MEDIA_SERVER_IP = "";
    public static String MEDIA_SERVER_INST_NAME = "";
    public static String MEDIA_SERVER_PORT = "443";

    public static String LIVE_SIGNAL_IP = "";
    public static String LIVE_SIGNAL_PORT = "443";
    public static String LIVE_MEDIA_IP = "";
    public static String LIVE_MEDIA_PORT = "443";
    public static String LIVE_INST_NAME = "live";

    /**
     * One client shared by all web calls; a cookie store set in checkMeeting stays on it for later
     * requests.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    private void setWebHttpServerAddress(
            String httpServerAddress) {
        EmmLog.d(TAG,"meetingmgr setWebHttpServerAddress="+httpServerAddress);
        // Adds the https prefix when it is missing, then builds every endpoint from the same base.
        if (httpServerAddress.startsWith("https://")) {
            this.MEETING_PHP_SERVER = httpServerAddress;
        } else {
            this.MEETING_PHP_SERVER = "https://" + httpServerAddress;
        }

        webFun_checkmeeting = MEETING_PHP_SERVER + webFunBase
                + "checkmeeting";
        webFun_getconfig = MEETING_PHP_SERVER + webFunBase
                + "getconfig";
        EmmLog.d(TAG,"setWebHttpServerAddress webconfig="+webFun_getconfig);

        webFun_getmeeting = MEETING_PHP_SERVER + webFunBase
                + "getmeeting";
        webFun_requestchairman = MEETING_PHP_SERVER + webFunBase
                + "requestchairman";
        webFun_delmeetingfile = MEETING_PHP_SERVER + webFunBase
                + "delmeetingfile";
        webFun_getmeetingfile = MEETING_PHP_SERVER + webFunBase
                + "getmeetingfile";

    }

    private String getWebHttpServerAddress() {
        return MEETING_PHP_SERVER;
    }

    /**
     * Runs the request from Utitlties.stageQueue and delivers the result on the UI thread:
     * onSuccess when result is 0, onError with the server code otherwise, and -1 for unparseable
     * JSON or an HTTP failure. onSuccess receives the whole response, and the password it gets is
     * always empty.
     */
    private void checkMeeting(final String serial,
                              final String strPassword,final Object cookie, final CheckMeetingCallBack callback) {
    	Utitlties.stageQueue.postRunnable(new Runnable() {
			
			@Override
			public void run() {
				if(cookie instanceof CookieStore){
                    client.setCookieStore((CookieStore)cookie);
                }
		        String url = webFun_checkmeeting;
		        RequestParams params = new RequestParams();
		        params.put("serial", serial);
		        if(strPassword!=null){
		            params.put("password", strPassword);
		        }
		        int instflag = 0;
		        // serial must be non-empty; a first letter u or g sends instflag 1, anything else
		        // sends 0.
		        char firstC = serial.charAt(0);
		        if(firstC=='u' || firstC=='g') instflag = 1;
		        params.put("instflag", instflag+"");
		        Log.d(TAG, "param serial=" + serial);

		        EmmLog.d(TAG, "checkmeeting url=" + url);
		        client.post(url, params, new AsyncHttpResponseHandler() {

		            @Override
		            public void onSuccess(final String content) {
		                try {
		                    String strCommPassword = "";
		                    String mid = "";
		                    JSONObject jsobj = new JSONObject(content);
		                    final int nRet = jsobj.getInt("result");
		                    final int meetingrole = jsobj.optInt("meetingrole");
		                    int mtype = 0;
		                    JSONObject meeting = null;
		                    if (nRet == 0) {
		                        meeting = jsobj.getJSONObject("meeting");
		                        mid = meeting.optString("serial");

		                        mtype = meeting.optInt("meetingtype");
		                    }
		                    final String pwd = strCommPassword;
		                    final String meetingID = mid;
		                    final int meetingtype = mtype;
		                    final JSONObject meetingObj = jsobj;
		                    Utitlties.RunOnUIThread(new Runnable() {
		                        @Override
		                        public void run() {
		                            if (nRet == 0) {
		                                EmmLog.d(TAG,"checkmeeting complete success**************");
		                                callback.onSuccess(meetingID, pwd,
		                                        meetingrole, meetingtype, meetingObj);
		                            } else {
		                                EmmLog.d(TAG,
		                                        "checkmeeting complete errorcode=" + nRet);
		                                callback.onError(nRet);
		                            }
		                        }
		                    });
		                } catch (JSONException e) {
		                    e.printStackTrace();
		                    Utitlties.RunOnUIThread(new Runnable() {
		                        @Override
		                        public void run() {
		                        	EmmLog.d(TAG,"checkmeeting complete exception***");
		                            callback.onError(-1);
		                        }
		                    });
		                }
		            }

		            @Override
		            public void onFailure(Throwable error, final String content) {
		                Utitlties.RunOnUIThread(new Runnable() {
		                    @Override
		                    public void run() {
		                    	EmmLog.d(TAG,"checkmeeting complete falied***");
		                        callback.onError(-1);
		                    }
		                });
		            }
		        });
			}
		});
        
    }

    /**
     * Account variant: the password is sent as the MD5 of the MD5 password followed by the MD5 of
     * the lowercased account, and onSuccess receives only the inner meeting object together with
     * its confuserpwd.
     */
    private void checkMeeting(final String domain, final String account, final int userid, final String userpwd,final String mid,
                              final String meetingPwd, final CheckMeetingCallBack callback){
    	Utitlties.stageQueue.postRunnable(new Runnable() {
			
			@Override
			public void run() {
		        String url = webFun_checkmeeting;
		        RequestParams params = new RequestParams();
		        params.put("domain", domain);
		        params.put("userid", userid+"");
		        String nncpwd = Utitlties.MD5(userpwd);
		        String encAccount = Utitlties.MD5(account.toLowerCase());
		        String encPwd = Utitlties.MD5(nncpwd + encAccount);
		        params.put("userpwd", encPwd);
		        params.put("serial", mid);
		        if(meetingPwd!=null){
		            params.put("password", meetingPwd);
		        }
		        int instflag = 0;
		        char firstC = mid.charAt(0);
		        if(firstC=='u' || firstC=='g') instflag = 1;
		        params.put("instflag", instflag+"");
		        Log.d(TAG, "param serial=" + mid);

		        EmmLog.d(TAG, "checkmeeting url=" + url);
		        client.post(url, params, new AsyncHttpResponseHandler() {

		            @Override
		            public void onSuccess(final String content) {
		                try {
		                    String strCommPassword = "";
		                    String mid = "";
		                    JSONObject jsobj = new JSONObject(content);
		                    final int nRet = jsobj.getInt("result");
		                    final int meetingrole = jsobj.optInt("meetingrole");
		                    int mtype = 0;
		                    JSONObject meeting = null;
		                    if (nRet == 0) {
		                        meeting = jsobj.getJSONObject("meeting");
		                        if (!meeting.isNull("confuserpwd")) {
		                            strCommPassword = meeting.getString("confuserpwd");
		                        }

		                        if (!meeting.isNull("serial")) {
		                            mid = meeting.getString("serial");
		                        }

		                        mtype = meeting.optInt("meetingtype");
		                    }
		                    final String pwd = strCommPassword;
		                    final String meetingID = mid;
		                    final int meetingtype = mtype;
		                    final JSONObject meetingObj = meeting;
		                    Utitlties.RunOnUIThread(new Runnable() {
		                        @Override
		                        public void run() {
		                            if (nRet == 0) {
		                                EmmLog.d(TAG,"checkmeeting complete success**************");
		                                callback.onSuccess(meetingID, pwd,
		                                        meetingrole, meetingtype, meetingObj);
		                            } else {
		                                EmmLog.d(TAG,
		                                        "checkmeeting complete errorcode=" + nRet);
		                                callback.onError(nRet);
		                            }
		                        }
		                    });
		                } catch (JSONException e) {
		                    e.printStackTrace();
		                    Utitlties.RunOnUIThread(new Runnable() {
		                        @Override
		                        public void run() {
		                        	EmmLog.d(TAG,"checkmeeting complete exception***");
		                            callback.onError(-1);
		                        }
		                    });
		                }
		            }

		            @Override
		            public void onFailure(Throwable error, final String content) {
		                Utitlties.RunOnUIThread(new Runnable() {
		                    @Override
		                    public void run() {
		                    	EmmLog.d(TAG,"checkmeeting complete falied***");
		                        callback.onError(-1);
		                    }
		                });
		            }
		        });
			}
		});
    }

    private void getMeetingConfig(final getMeetingConfigCallBack callback) {
    	// Posts the config request with no parameters. A parseable response calls onSuccess on the
    	// UI thread; a parse failure and an HTTP failure both report 4104, the latter without the
    	// UI hop.
    	Utitlties.stageQueue.postRunnable(new Runnable() {
			@Override
			public void run() {
		        String url = webFun_getconfig;
		        EmmLog.d(TAG, "getmeetingconfig url=" + url);
		        client.post(url, null, new AsyncHttpResponseHandler() {

		            @Override
		            public void onSuccess(final String content) {
		                EmmLog.d(TAG, "getmeetingconfig end1**********************");
		                try {
		                    final String res = content;
		                    Utitlties.RunOnUIThread(new Runnable() {
		                        @Override
		                        public void run() {
		                            if (parserMeetingConfig(res))
		                                callback.onSuccess();
		                            else
		                                callback.onError(4104);
		                        }
		                    });
		                } catch (Exception e) {
		                    e.printStackTrace();
		                    EmmLog.d(TAG, "getmeetingconfig end2**********************");
		                    callback.onError(4104);
		                }
		            }

		            @Override
		            public void onFailure(Throwable error, final String content) {
		                EmmLog.d(TAG, "getmeetingconfig end3*************************");
		                callback.onError(4104);
		            }
		        });
			}
		});
    }

    /**
     * Returns true once the JSON parses, even if every key is missing. IPs fall back to the web
     * server host, the document address to the full web address, and ports and instance name keep
     * their previous values when absent. Example: a web address with host h and port 8443 gives
     * the fallback host h.
     */
    private boolean parserMeetingConfig(String strRet) {
        boolean bsuccess = false;
        try {
            JSONObject jsRoot = new JSONObject(strRet);
            String strDocServer = jsRoot.optString("DocConvertServerAddr");
            String strMediaServer = jsRoot.optString("MediaServerIP");
            String strMediaInstName = jsRoot.optString("MediaServerInstName");
            String strMediaServerPort = jsRoot.optString("MediaServerPort");
            String strLiveSignalServer = jsRoot.optString("signalserver");
            String strLiveSignalPort = jsRoot.optString("signalserverport");
            String strLiveMediaServer = jsRoot.optString("livemediaserver");
            String strLiveMediaPort = jsRoot.optString("livemediaport");
            if(strDocServer!=null && !strDocServer.isEmpty()){
                MEETING_DOC_ADDR = strDocServer;
            }else{
                MEETING_DOC_ADDR = getWebHttpServerAddress();
            }

            String webAddr = getWebHttpServerAddress();
            String tempip = "";
            if (webAddr.startsWith("https://")) {
                tempip = webAddr.substring(8);
            } else {
                tempip = webAddr;
            }

            // Cuts the port off, so only the host name or IP remains.
            if(tempip.contains(":")){
                tempip = tempip.substring(0,tempip.indexOf(":"));
            }
            if(strMediaInstName!=null && !strMediaInstName.isEmpty()){
                MEDIA_SERVER_INST_NAME = strMediaInstName;
            }

            if(strMediaServer!=null && !strMediaServer.isEmpty()){
                MEDIA_SERVER_IP = strMediaServer;
            }else{
                MEDIA_SERVER_IP = tempip;
            }

            if(strMediaServerPort!=null && !strMediaServerPort.isEmpty()){
                MEDIA_SERVER_PORT = strMediaServerPort.trim();
            }

            if(strLiveSignalServer!=null && !strLiveSignalServer.isEmpty()){
                LIVE_SIGNAL_IP = strLiveSignalServer;
            }else{
                LIVE_SIGNAL_IP = tempip;
            }

            if(strLiveSignalPort!=null && !strLiveSignalPort.isEmpty()){
                LIVE_SIGNAL_PORT = strLiveSignalPort.trim();
            }

            if(strLiveMediaServer!=null && !strLiveMediaServer.isEmpty()){
                LIVE_MEDIA_IP = strLiveMediaServer;
            }else{
                LIVE_MEDIA_IP = tempip;
            }

            if(strLiveMediaPort!=null && !strLiveMediaPort.isEmpty()){
                LIVE_MEDIA_PORT = strLiveMediaPort.trim();
            }
            bsuccess = true;
            Log.d(TAG, "strDocServer=" + MEETING_DOC_ADDR);
            Log.d(TAG, "strMediaServer=" +  MEDIA_SERVER_IP);
            Log.d(TAG, "strMediaInstName=" + strMediaInstName);
            Log.d(TAG, "strMediaServerPort=" + MEDIA_SERVER_PORT);
            Log.d(TAG, "getWebHttpServerAddress=" + getWebHttpServerAddress());
            Log.d(TAG, "LIVE_SIGNAL_IP=" + LIVE_SIGNAL_IP);
            Log.d(TAG, "LIVE_SIGNAL_PORT=" + LIVE_SIGNAL_PORT);
            Log.d(TAG, "LIVE_MEDIA_IP=" + LIVE_MEDIA_IP);
            Log.d(TAG, "LIVE_MEDIA_PORT=" + LIVE_MEDIA_PORT);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bsuccess;
    }

}
