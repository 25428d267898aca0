/*
 * Sends one HTTP request per call and returns the reply body parsed as a JSONObject, or null on
 * any failure. The parameters are URL-encoded into one query string, which is appended after '?'
 * for every method but POST and written as the body for POST. A SERVER preference, read on each
 * call, replaces the URL's scheme and host. Each call opens and disconnects its own connection.
 */
package com.e24X7.enjoy24x7;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Sends a request with form-encoded parameters and parses the reply as one JSON object. When the
 * default preferences hold a string SERVER (such as http://127.0.0.1:8080), the URL's path is
 * sent to that origin instead.
 */
public class JSONParser {

	public JSONObject makeHttpRequest(String url, String method, Bundle params, Context context) {
		HttpURLConnection conn = null;
		try {
			StringBuilder query = new StringBuilder();
			// Each value passes through String.valueOf, so a null value is sent as the text
			// "null". Pairs follow the Bundle's key-set order.
			for (String key : params.keySet()) {
				if (query.length() > 0)
					query.append('&');
				query.append(URLEncoder.encode(key, "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
			}
			String server = PreferenceManager.getDefaultSharedPreferences(context)
					.getString("SERVER", null);
			if (server != null)
				url = server + Uri.parse(url).getPath();
			boolean post = "POST".equalsIgnoreCase(method);
			if (!post && query.length() > 0)
				url = url + "?" + query;
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			if (post) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(query.toString().getBytes("UTF-8"));
				out.close();
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1)
				body.write(buffer, 0, n);
			in.close();
			// An HTTP error status makes getInputStream throw, and a reply that is not a JSON
			// object makes this constructor throw; both end in the null below.
			return new JSONObject(body.toString("UTF-8"));
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
