/*
 * Fetches a URL over HTTP with GET or POST and parses the whole response body as one JSON object.
 * Each call reads the body as UTF-8 lines, joins them with a newline after each line, logs the
 * text and parses it. The static stream, text and result fields are shared by all instances and
 * are overwritten on every call.
 */
package com.veldavik.sdk;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

	/**
	 * Static, so concurrent calls on any instances write to the same fields.
	 */
	static InputStream is = null;
	static JSONObject jObj = null;
	static String json = "";

	public JSONObject getJSONFromUrlGET(String strUrl) throws IOException,
			JSONException {
		BufferedReader reader = null;

		URL url = new URL(strUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();

		is = (InputStream) conn.getContent();

		StringBuilder sb = new StringBuilder();
		try {
			// 8 is the BufferedReader buffer size in characters.
			reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 8);

			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} finally {
			is.close();
			conn.disconnect();
		}

		json = sb.toString();
		Log.d("httpResponse", json);
		// Throws JSONException when the body is not a JSON object, for example an array or an
		// empty body.
		jObj = new JSONObject(json);

		return jObj;
	}
	
	public JSONObject getJSONFromUrlPOST(String strUrl,
			Map<String, String> params) throws IOException, JSONException {
		
		HttpClient httpClient = new DefaultHttpClient();
		StringBuilder sb = new StringBuilder();
		try {
			// The request is sent with no body.
			HttpPost httpPost = new HttpPost(strUrl);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			HttpEntity httpEntity = httpResponse.getEntity();
			is = httpEntity.getContent();

			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 8);

			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}

			// Skipped when reading throws; the finally block below still runs.
			is.close();
		} finally {
			// Closes the client's connections, with the stream of a read that failed.
			httpClient.getConnectionManager().shutdown();
		}

		json = sb.toString();
		Log.d("httpResponse", json);
		jObj = new JSONObject(json);

		return jObj;
	}
}
