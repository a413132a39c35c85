/*
 * Lists the meeting events RtmpClientMgr hands to the app: connect and disconnect with their
 * codes, warnings, and changes to video size and watching. It also carries the server's client
 * functions with their JSON arguments and remote messages with a byte body. As a LocalVideoCbk it
 * takes the camera reports too.
 */
package info.emm.sdk;

import org.json.JSONArray;
import org.json.JSONObject;

/** What RtmpClientMgr reports to the app; the camera's reports come through LocalVideoCbk. */
public interface RtmpClientMgrCbk extends LocalVideoCbk {
	void onConnect(int rc, int quality);

	void onDisconnect(int rc);

	void onWarning(int warning);

	void onPresentComplete();

	void onVideoSizeChanged(int peerID, int videoID, int width, int height);

	void onWatchStopped(int peerID, int videoID);

	void ClientFunc_EnablePresence(JSONObject obj);

	void ClientFunc_UserInList(JSONArray users);

	void ClientFunc_UserIn(JSONObject user);

	void ClientFunc_UserOut(int peerID);

	void ClientFunc_ClientProperty(JSONObject property);

	void ClientFunc_Call(String name, int peerID, JSONArray params);

	void Remote_Msg(boolean publish, JSONObject params, byte[] body);
}
