/*
 * Reports either a failure code through onError or success, with no data, through onSuccess.
 */
package info.emm.sdk;

public interface getMeetingConfigCallBack {
	void onError(int nRet);

	void onSuccess();
}
