/*
 * Holds the shared web-API queue, a route to the main thread through RtmpClientMgr, and an MD5 hex
 * helper.
 */
package info.emm.sdk;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utitlties {
	/** The queue on which the meeting web API's requests are made and answered. */
	public static volatile DispatchQueue stageQueue = new DispatchQueue("stageQueue");

	public static void RunOnUIThread(Runnable runnable) {
		RtmpClientMgr.RunOnUIThread(runnable);
	}

	/** The lowercase hex MD5 of the UTF-8 bytes of text. */
	public static String MD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// The mask gives a value from 0 to 255, so byte -1 becomes ff; the 16 digest bytes
				// always make 32 hex digits.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
