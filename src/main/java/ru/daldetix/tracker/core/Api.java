/*
 * All HTTP of the app: a POST to the site's URL plus a path, JSON back. The system property
 * tracker.api, where set, replaces the URL. A refusal comes back as an IOException with the
 * site's own message, a network failure as one with a short Russian text.
 */
package ru.daldetix.tracker.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class Api {
	/** Версия приложения — уходит с каждым запросом. */
	public static String version = "";

	private final String url;

	/** Тело запроса пишется прямо в соединение. */
	public interface Body {
		void write(OutputStream out) throws IOException;
	}

	public Api(String url) {
		this.url = System.getProperty("tracker.api", url);
	}

	public JSONObject post(String path, JSONObject o) throws IOException {
		byte[] b = o.toString().getBytes(StandardCharsets.UTF_8);
		return send(path, "application/json", out -> out.write(b));
	}

	public JSONObject send(String path, String type, Body body) throws IOException {
		int code;
		String text;
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url + path).openConnection();
			c.setConnectTimeout(15000);
			c.setReadTimeout(30000);
			c.setRequestProperty("X-Version", version);
			c.setRequestProperty("Content-Type", type);
			c.setDoOutput(true);
			c.setChunkedStreamingMode(0);
			try (OutputStream out = c.getOutputStream()) {
				body.write(out);
			}
			code = c.getResponseCode();
			InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			if (in != null) try (InputStream i = in) {
				i.transferTo(buf);
			}
			text = buf.toString("UTF-8");
		} catch (IOException e) {
			throw new IOException("Нет связи с сайтом", e);
		}
		JSONObject o;
		try {
			o = new JSONObject(text);
		} catch (JSONException e) {
			throw new IOException("Сайт ответил с ошибкой " + code, e);
		}
		if (code >= 300) throw new IOException(o.optString("message", "Сайт ответил с ошибкой " + code));
		return o;
	}
}
