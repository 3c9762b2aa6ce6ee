package com.veldavik.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the analytics SDK's server (it can't be had here), on a free loopback port. It
 * serves SDKServer's calls under /api/v1/sdk/: getConfig/ gives the config it was started with,
 * getIAM/<user> the in-app messages not disabled for that user, disableAction/<user>/<serial> and
 * enableAction/<user>/<serial> keep that per user. Answers are {"response":0,"result":...}; a
 * request it can't serve gets a non-zero response with a message.
 */
public class SDKApiServer {
	private static final String API = "/api/v1/sdk/";

	private final int m_nConfig;
	private final JSONArray m_Msgs;
	private final Map<String, Set<String>> m_Disabled = new HashMap<String, Set<String>>();
	private HttpServer m_Server;

	public SDKApiServer(int config, JSONArray msgs) {
		m_nConfig = config;
		m_Msgs = msgs;
	}

	/** Starts serving and returns the URL to hand to Analytics.setServerURL. */
	public String start() throws IOException {
		m_Server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		m_Server.createContext("/", this::handle);
		m_Server.start();
		return "http://127.0.0.1:" + m_Server.getAddress().getPort();
	}

	public void stop() {
		m_Server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String answer;
		try {
			answer = answer(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath()).toString();
		} catch (JSONException e) {
			answer = "{\"response\":500,\"message\":\"" + e.getMessage() + "\"}";
		}
		byte[] body = answer.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private synchronized JSONObject answer(String method, String path) throws JSONException, IOException {
		String[] parts = path.startsWith(API) ? path.substring(API.length()).split("/") : new String[] { "" };
		String call = parts[0];

		if (call.equals("getConfig") && method.equals("GET"))
			return new JSONObject().put("response", 0).put("result", m_nConfig);

		if (call.equals("getIAM") && method.equals("GET") && parts.length == 2) {
			Set<String> disabled = disabledFor(URLDecoder.decode(parts[1], "UTF-8"));
			JSONArray msgs = new JSONArray();
			for (int i = 0; i < m_Msgs.length(); ++i) {
				if (!disabled.contains(m_Msgs.getJSONObject(i).getString("msg_serial")))
					msgs.put(m_Msgs.getJSONObject(i));
			}
			return new JSONObject().put("response", 0).put("result", new JSONObject().put("msgs", msgs));
		}

		if ((call.equals("disableAction") || call.equals("enableAction")) && method.equals("POST") && parts.length == 3) {
			Set<String> disabled = disabledFor(URLDecoder.decode(parts[1], "UTF-8"));
			if (call.equals("disableAction"))
				disabled.add(parts[2]);
			else
				disabled.remove(parts[2]);
			return new JSONObject().put("response", 0).put("result", new JSONArray(disabled));
		}

		return new JSONObject().put("response", 404).put("message", "no such call: " + method + " " + path);
	}

	private Set<String> disabledFor(String user) {
		if (!m_Disabled.containsKey(user))
			m_Disabled.put(user, new HashSet<String>());
		return m_Disabled.get(user);
	}
}
