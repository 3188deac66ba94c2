/*
 * The rider's place on the site's live map. add() and rough() queue from the main thread; tick()
 * runs on the net thread: it opens the session on the first tick that has something to send,
 * sends the queued points (or else the rough network position), and keeps what was not accepted.
 * stop() asks the site to take the rider off the map.
 */
package ru.daldetix.tracker.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SiteLink {
	private final Api api;
	private final String rider;
	private final List<Point> queue = new ArrayList<>();
	private Point rough;

	/** Сессия на сайте; "" — нет. */
	public volatile String id = "", token = "";
	/** "" или текст ошибки для райдера. */
	public volatile String error = "";
	/** unix-секунды новейшей точки, что есть на сайте; последнего успеха (0 — не было). */
	public volatile long sentTs, lastOk;

	public SiteLink(Api api, String rider) {
		this.api = api;
		this.rider = rider;
	}

	public synchronized void add(Point p) {
		queue.add(p);
	}

	/** Грубая позиция по сети — уходит, только если очередь пуста. */
	public synchronized void rough(Point p) {
		rough = p;
	}

	public void tick(long now) {
		List<Point> batch;
		Point r;
		synchronized (this) {
			batch = new ArrayList<>(queue);
			r = rough;
		}
		if (batch.isEmpty() && r == null) return;
		try {
			if (id.isEmpty()) {
				JSONObject o = api.post("/start", new JSONObject().put("rider", rider));
				token = o.getString("token");
				id = o.getString("id");
			}
			JSONObject o = session();
			if (batch.isEmpty()) {
				o.put("rough", r.toLine());
			} else {
				JSONArray a = new JSONArray();
				for (Point p : batch) a.put(p.toLine());
				o.put("pts", a);
			}
			api.post("/points", o);
			synchronized (this) {
				queue.subList(0, batch.size()).clear();
				if (rough == r) rough = null;
			}
			if (!batch.isEmpty()) sentTs = batch.get(batch.size() - 1).ts;
			lastOk = now;
			error = "";
		} catch (IOException | JSONException e) {
			error = e.getMessage();
		}
	}

	/** true — сайт убрал райдера с карты, или сессии не было. */
	public boolean stop() {
		if (id.isEmpty()) return true;
		try {
			api.post("/stop", session());
			return true;
		} catch (IOException | JSONException e) {
			error = e.getMessage();
			return false;
		}
	}

	private JSONObject session() throws JSONException {
		return new JSONObject().put("id", id).put("token", token);
	}
}
