/*
 * Numbers as text for files and GPX: a dot whatever the default locale.
 */
package ru.daldetix.tracker.core;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class Json {
	private Json() {}

	/** Не больше {@code digits} знаков после точки; NaN пишется как «NaN». */
	public static String num(double v, int digits) {
		if (Double.isNaN(v) || Double.isInfinite(v)) return String.valueOf(v);
		return BigDecimal.valueOf(v).setScale(digits, RoundingMode.HALF_UP)
				.stripTrailingZeros().toPlainString();
	}
}
