/*
 * Reports a join's failure code, or the meeting's JSON once it is known.
 */
package info.emm.sdk;

import org.json.JSONObject;

public interface joinMeetingCallBack {
	void onError(int nRet);

	void onGotMeetingProperty(JSONObject meeting);
}
