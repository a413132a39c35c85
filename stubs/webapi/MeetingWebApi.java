/*
 * Stands in for the meeting web server that RtmpClientMgr.joinMeeting asks (ClientAPI/checkmeeting
 * and ClientAPI/getconfig), which can't be had here. It serves on 127.0.0.1 at a free port, with
 * the JDK's HTTPS server and the default key (the build makes it, see pom.xml), the meetings that
 * its caller gives it; its getconfig points every server address at itself, so the engine's
 * stand-in enters meetings here.
 */
package webapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class MeetingWebApi {
	/** checkmeeting's results for a serial that it doesn't hold and for a wrong password. */
	public static final int NO_SUCH_MEETING = 4007, WRONG_PASSWORD = 4008;
	public static final String HOST = "127.0.0.1";

	private final Map<String, JSONObject> meetings = new ConcurrentHashMap<String, JSONObject>();
	private final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
	private final Map<String, Integer> roles = new ConcurrentHashMap<String, Integer>();
	private HttpsServer server;

	/** Holds a meeting: checkmeeting grants role to whoever gives its serial and password. */
	public void addMeeting(String serial, String password, int meetingtype, String chairmancontrol, int role) throws JSONException {
		meetings.put(serial, new JSONObject().put("serial", serial).put("meetingtype", meetingtype)
				.put("chairmancontrol", chairmancontrol));
		passwords.put(serial, password == null ? "" : password);
		roles.put(serial, role);
	}

	public int start() throws IOException, GeneralSecurityException {
		server = HttpsServer.create(new InetSocketAddress(HOST, 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/ClientAPI/checkmeeting", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange, checkMeeting(form(exchange.getRequestBody())));
			}
		});
		server.createContext("/ClientAPI/getconfig", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange, config());
			}
		});
		server.start();
		return port();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private String checkMeeting(Map<String, String> form) {
		String serial = form.get("serial");
		try {
			JSONObject meeting = serial == null ? null : meetings.get(serial);
			if (meeting == null)
				return new JSONObject().put("result", NO_SUCH_MEETING).toString();
			String password = form.containsKey("password") ? form.get("password") : "";
			if (!password.equals(passwords.get(serial)))
				return new JSONObject().put("result", WRONG_PASSWORD).toString();
			return new JSONObject().put("result", 0).put("meetingrole", roles.get(serial))
					.put("meeting", meeting).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private String config() {
		String port = String.valueOf(port());
		try {
			return new JSONObject().put("MediaServerIP", HOST).put("MediaServerPort", port)
					.put("signalserver", HOST).put("signalserverport", port)
					.put("livemediaserver", HOST).put("livemediaport", port)
					.put("DocConvertServerAddr", "http://" + HOST + ":" + port).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> form(InputStream body) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = body.read(buffer)) > 0; )
			bytes.write(buffer, 0, n);
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(bytes.toByteArray(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}

	private static void answer(HttpExchange exchange, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
