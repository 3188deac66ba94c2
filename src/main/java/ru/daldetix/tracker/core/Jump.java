/*
 * One jump: takeoff time, height, air time, length and place, with its CSV line for jumps.csv and
 * the ride files.
 */
package ru.daldetix.tracker.core;

// Прыжок; строка CSV — «ts,height,air,length,lat,lng», числа с точкой.
public final class Jump {
	/** Отрыв, unix-секунды. */
	public long ts;
	/** Высота, м; время в воздухе, с. */
	public double height, air;
	/** Длина, м; NaN — не измерена. */
	public double length = Double.NaN;
	/** Место; NaN — пока неизвестно. */
	public double lat = Double.NaN, lng = Double.NaN;

	public String toLine() {
		return ts + "," + Json.num(height, 2) + "," + Json.num(air, 2) + ","
				+ Json.num(length, 1) + "," + Json.num(lat, 7) + "," + Json.num(lng, 7);
	}

	/** null — строка пустая или битая. */
	public static Jump fromLine(String s) {
		String[] f = s.split(",");
		if (f.length != 6) return null;
		try {
			Jump j = new Jump();
			j.ts = Long.parseLong(f[0]);
			j.height = Double.parseDouble(f[1]);
			j.air = Double.parseDouble(f[2]);
			j.length = Double.parseDouble(f[3]);
			j.lat = Double.parseDouble(f[4]);
			j.lng = Double.parseDouble(f[5]);
			return j;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
