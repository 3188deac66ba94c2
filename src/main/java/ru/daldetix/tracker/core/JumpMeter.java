/*
 * Finds jumps in the stream of world-vertical acceleration: a jump is a stretch of free fall,
 * where the vertical reading stays well below g for longer than a bump, ended when it comes back.
 */
package ru.daldetix.tracker.core;

import java.util.Collections;
import java.util.List;

public final class JumpMeter {
	static final double G = 9.81;
	// Ниже этой вертикали (м/с²) — свободное падение.
	static final double FREE = 0.3 * G;
	// Короче этого (с) — кочка, не прыжок.
	static final double MIN_AIR = 0.5;

	public static final class Found {
		/** Отрыв, секунды датчика. */
		public final double takeoff;
		private final double land;
		/** Высота по времени полёта: g·t²/8, м. */
		public final double height;

		Found(double takeoff, double land) {
			this.takeoff = takeoff;
			this.land = land;
			height = G * air() * air() / 8;
		}

		public double air() {
			return land - takeoff;
		}
	}

	/** Начало текущего падения; NaN — не падаем. */
	private double fall = Double.NaN;

	/**
	 * Вертикальная составляющая ускорения в мире: показания акселерометра (оси телефона),
	 * повёрнутые кватернионом game rotation vector (q0..q2 = x, y, z; q3 = w).
	 */
	public static double vertical(double ax, double ay, double az,
			double q0, double q1, double q2, double q3) {
		return ax * 2 * (q0 * q2 - q3 * q1)
				+ ay * 2 * (q1 * q2 + q3 * q0)
				+ az * (1 - 2 * (q0 * q0 + q1 * q1));
	}

	/** Отсчёты по времени; возвращает прыжки, которые закончил этот отсчёт. */
	public List<Found> add(double tSec, double vert) {
		if (vert < FREE) {
			if (Double.isNaN(fall)) fall = tSec;
			return Collections.emptyList();
		}
		if (Double.isNaN(fall)) return Collections.emptyList();
		Found f = new Found(fall, tSec);
		fall = Double.NaN;
		return f.air() < MIN_AIR ? Collections.emptyList() : Collections.singletonList(f);
	}
}
