/*
 * One track point: place, time, speed and accuracy, with its CSV line for current.csv and the
 * ride files, and the distance between two points on a sphere.
 */
package ru.daldetix.tracker.core;

// Точка трека; строка CSV — «lat,lng,ts,speed,acc,net», числа с точкой.
public final class Point {

	// Радиус Земли, м: 111195 м на градус, как в TrackView.
	private static final double R = 6371000;

	public final double lat, lng;
	/** unix-секунды. */
	public final long ts;
	/** м/с; NaN — неизвестна. */
	public double speed;
	/** Точность, м. */
	public final double acc;
	/** Точка по сети, не по GPS. */
	public final boolean net;

	public Point(double lat, double lng, long ts, double speed, double acc, boolean net) {
		this.lat = lat;
		this.lng = lng;
		this.ts = ts;
		this.speed = speed;
		this.acc = acc;
		this.net = net;
	}

	public String toLine() {
		return Json.num(lat, 7) + "," + Json.num(lng, 7) + "," + ts + ","
				+ Json.num(speed, 2) + "," + Json.num(acc, 1) + "," + (net ? 1 : 0);
	}

	/** null — строка пустая или битая. */
	public static Point fromLine(String s) {
		String[] f = s.split(",");
		if (f.length != 6) return null;
		try {
			return new Point(Double.parseDouble(f[0]), Double.parseDouble(f[1]),
					Long.parseLong(f[2]), Double.parseDouble(f[3]), Double.parseDouble(f[4]),
					f[5].equals("1"));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Метры по дуге большого круга. */
	public static double distance(Point a, Point b) {
		double dLat = Math.toRadians(b.lat - a.lat), dLng = Math.toRadians(b.lng - a.lng);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a.lat))
				* Math.cos(Math.toRadians(b.lat)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * R * Math.asin(Math.sqrt(Math.min(1, h)));
	}
}
