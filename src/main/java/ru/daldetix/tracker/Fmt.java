/*
 * Formats numbers, durations and dates as short Russian text for display, with all number
 * formatting going through one Russian locale so decimals use a comma; every helper is stateless
 * and static.
 */
package ru.daldetix.tracker;

import android.content.Context;
import android.content.pm.PackageManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Русское форматирование через одну локаль — чтобы запятая была везде. */
final class Fmt {
    static final Locale RU = new Locale("ru", "RU");

    private Fmt() {}

    /** Версия приложения из манифеста; пустая строка, если не нашлась. */
    static String version(Context c) {
        try {
            // Returns whatever versionName the manifest holds; only a missing package is turned
            // into the empty string.
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    static String dist(double m) {
        // Below 1000 m the value is rounded to tens of metres (437 → "440 м"); from 1000 m it is
        // kilometres with one decimal (1234 → "1,2 км").
        return m < 1000
            ? (Math.round(m / 10) * 10) + " м"
            : String.format(RU, "%.1f км", m / 1000);
    }

    static String metres(double m) {
        return String.format(RU, "%.1f м", m);
    }

    static String sec(double s) {
        return String.format(RU, "%.1f с", s);
    }

    static String kmh(double mps) {
        return String.format(RU, "%.1f км/ч", mps * 3.6);
    }

    static String dur(long s) {
        // Negative input is clamped to zero, then whole minutes are kept with the seconds dropped;
        // for example, 3725 s becomes 62 min and then "1 ч 2 мин".
        s = Math.max(0, s) / 60;
        return s < 60 ? s + " мин" : s / 60 + " ч " + s % 60 + " мин";
    }

    /** unix-секунды → «3 октября, 12:02». */
    static String date(long ts) {
        return new SimpleDateFormat("d MMMM, HH:mm", RU)
            .format(new Date(ts * 1000));
    }

    /** unix-секунды → «12:02:00». */
    static String clock(long ts) {
        return new SimpleDateFormat("HH:mm:ss", RU)
            .format(new Date(ts * 1000));
    }

    /** Год по московскому времени для unix-секунд. */
    static int year(long ts) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("Europe/Moscow"));
        return Integer.parseInt(f.format(new Date(ts * 1000)));
    }

}
