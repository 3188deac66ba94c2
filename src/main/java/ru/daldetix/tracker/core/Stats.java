/*
 * What the ride screens show of a track: distance, duration and top speed.
 */
package ru.daldetix.tracker.core;

import java.util.List;

public final class Stats {
	/** Дистанция, м — как её считает запись: скачки быстрее 25 м/с пропущены. */
	public double dist;
	/** Длительность, с. */
	public long sec;
	/** Наибольшая скорость, м/с; 0 — неизвестна. */
	public double top;

	public static Stats of(List<Point> pts) {
		Stats s = new Stats();
		for (int i = 0; i < pts.size(); i++) {
			Point p = pts.get(i);
			if (p.speed > s.top) s.top = p.speed;
			if (i == 0) continue;
			Point prev = pts.get(i - 1);
			double d = Point.distance(prev, p);
			if (d / Math.max(1, p.ts - prev.ts) <= TrackFilter.MAX_SPEED) s.dist += d;
		}
		if (!pts.isEmpty()) s.sec = pts.get(pts.size() - 1).ts - pts.get(0).ts;
		return s;
	}
}
