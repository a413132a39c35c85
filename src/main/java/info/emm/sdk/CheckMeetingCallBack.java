/*
 * Receives a meeting check's outcome: an error code through onError, or through onSuccess the
 * meeting's two strings, its role and type, and its JSON.
 */
package info.emm.sdk;

import org.json.JSONObject;

public interface CheckMeetingCallBack {
	void onError(int nRet);

	void onSuccess(String mid, String pwd, int role, int type, JSONObject meeting);
}
