/*
 * Draws a track in a view by projecting lat/lng onto a flat local grid in metres around the
 * bounding-box centre and fitting it to the view with padding. Each segment is coloured by the
 * speed at its end point, and network-sourced points are drawn faded. Jumps with coordinates are
 * drawn as triangles, then the start dot, then either a finish dot or, while recording, a
 * direction arrow. A scale bar and a north label are drawn last. set replaces the lists and
 * requests a redraw; the view keeps the caller's lists rather than copies.
 */
package ru.daldetix.tracker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import ru.daldetix.tracker.core.Jump;
import ru.daldetix.tracker.core.Point;

/**
 * Трек на чёрном фоне в локальной проекции, цвет линии по скорости.
 */
final class TrackView extends View {

    /** Пороги в км/ч — границы цветовых градаций. */
    private static final double[] LIMITS = {5, 15, 25, 35};
    /**
     * There is one more colour than limits: COLORS[i] is used below LIMITS[i], and the last colour
     * at 35 km/h and above.
     */
    static final int[] COLORS = {0xff94a3b8, 0xff3b82f6, 0xff22c55e, 0xfff59e0b, 0xffef4444};
    /**
     * Scale-bar lengths in metres, in ascending order, which the scale selection loop depends on.
     */
    private static final int[] SCALES = {50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000, 50000};

    /** Идёт запись: текущее положение стрелкой, без финиша. */
    private final boolean live;
    private final float dp;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<Point> pts = new ArrayList<>();
    private List<Jump> jumps = new ArrayList<>();

    TrackView(Context ctx, boolean live) {
        super(ctx);
        this.live = live;
        dp = ctx.getResources().getDisplayMetrics().density;
        setBackgroundColor(0xff000000);
        setContentDescription("Трек");
    }

    void set(List<Point> pts, List<Jump> jumps) {
        this.pts = pts;
        this.jumps = jumps;
        invalidate();
    }

    /** Пороги — км/ч, скорость в точке приходит в м/с. */
    static int color(double mps) {
        double kmh = 3.6 * mps;
        // Example: 5 m/s is 18 km/h, which is ≥5 and ≥15 but not ≥25, so it returns COLORS[2]. The
        // negated comparison also sends NaN to COLORS[0].
        for (int i = 0; i < LIMITS.length; i++) if (!(kmh >= LIMITS[i])) return COLORS[i];
        return COLORS[LIMITS.length];
    }

    @Override
    protected void onDraw(Canvas cv) {
        int n = pts.size();
        if (n == 0) return;

        // bounding box → полотно по двум осям
        double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
        for (var p : pts) {
            minLat = Math.min(minLat, p.lat);
            maxLat = Math.max(maxLat, p.lat);
            minLng = Math.min(minLng, p.lng);
            maxLng = Math.max(maxLng, p.lng);
        }
        double cLat = (minLat + maxLat) / 2, cLng = (minLng + maxLng) / 2;
        // 111195 m is used as one degree of latitude; a degree of longitude shrinks with the
        // cosine of the centre latitude.
        double scX = 111195 * Math.cos(Math.toRadians(cLat));   // м на градус долготы
        float pad = 28 * dp;
        // The 200 m floor stops a single point or a very short track from giving an unbounded
        // zoom.
        double spanX = Math.max(200, (maxLng - minLng) * scX);  // не меньше 200 м по каждой оси
        double spanY = Math.max(200, (maxLat - minLat) * 111195);
        // zoom is pixels per metre, taken from the tighter axis so the whole box fits inside the
        // padding.
        double zoom = Math.min((getWidth() - 2 * pad) / spanX,
                               (getHeight() - 2 * pad) / spanY);
        // This returns while the view is too small to fit the padding, for example before layout
        // when width and height are 0.
        if (zoom <= 0) return;

        float[] x = new float[n], y = new float[n];
        for (int i = 0; i < n; i++) {
            Point p = pts.get(i);
            x[i] = (float) (getWidth() / 2. + (p.lng - cLng) * scX * zoom);
            // Y is subtracted because screen y grows downward while latitude grows northward.
            y[i] = (float) (getHeight() / 2. - (p.lat - cLat) * 111195 * zoom);
        }

        // цвет по скорости; точки по сети — полупрозрачные
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (int i = 1; i < n; i++) {
            Point p = pts.get(i);
            paint.setColor(color(p.speed));
            paint.setAlpha(p.net ? 110 : 255);
            paint.setStrokeWidth(4 * dp);
            cv.drawLine(x[i - 1], y[i - 1], x[i], y[i], paint);
        }
        // Alpha is reset so the markers drawn next are opaque.
        paint.setAlpha(255);

        // прыжки — белые треугольники с чёрной обводкой
        for (var j : jumps) {
            if (Double.isNaN(j.lat)) continue;          // без координат не рисуем
            jump(cv, (float) (getWidth() / 2. + (j.lng - cLng) * scX * zoom),
                     (float) (getHeight() / 2. - (j.lat - cLat) * 111195 * zoom));
        }

        // финиш — только на сохранённом, старт — всегда
        if (!live) dot(cv, x[n - 1], y[n - 1], 8, 0xffef4444);
        dot(cv, x[0], y[0], live ? 7 : 5, 0xff22c55e);
        if (live) me(cv, x, y, n, zoom);

        // масштабная линейка: наибольший шаг не шире трети экрана
        int scale = SCALES[0];
        // Keeps the largest step that fits; with zoom 0.5 px/m and width 1080, the limit is 360
        // px, so 500 m (250 px) is chosen over 1000 m (500 px). If no step fits, it stays at 50 m.
        for (int s : SCALES) if (s * zoom <= getWidth() / 3.) scale = s;
        float bx = 12 * dp, by = getHeight() - 8 * dp;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * dp);
        paint.setColor(0xff94a3b8);
        cv.drawLine(bx, by, bx + (float) (scale * zoom), by, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(13 * dp);
        cv.drawText(scale < 1000 ? scale + " м" : scale / 1000 + " км",
            bx, by - 7 * dp, paint);

        // север вверху
        cv.drawText("С ↑", getWidth() - 34 * dp, 18 * dp, paint);
    }

    private void jump(Canvas cv, float cx, float cy) {
        Path t = new Path();
        t.moveTo(cx, cy - 8 * dp);
        t.lineTo(cx + 7 * dp, cy + 5 * dp);
        t.lineTo(cx - 7 * dp, cy + 5 * dp);
        t.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffffffff);
        cv.drawPath(t, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f * dp);
        paint.setColor(0xff000000);
        cv.drawPath(t, paint);
    }

    /** Кружок цвета {@code fill} в белом кольце; {@code r} — в dp. */
    private void dot(Canvas cv, float cx, float cy, float r, int fill) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffffffff);
        cv.drawCircle(cx, cy, (r + 2) * dp, paint);
        paint.setColor(fill);
        cv.drawCircle(cx, cy, r * dp, paint);
    }

    /**
     * x and y are the projected screen coordinates; n is at least 1 here, and zoom converts 10 m
     * into pixels.
     */
    private void me(Canvas cv, float[] x, float[] y, int n, double zoom) {
        // Стрелка по направлению от ближайшей из последних точек, что дальше 10 м;
        // если такой нет — просто точка.
        float mx = x[n - 1], my = y[n - 1];
        int j = n - 2;
        while (j >= 0 && j > n - 8 && Math.hypot(mx - x[j], my - y[j]) < zoom * 10) j--;
        // With one point or no point far enough away, no heading is known, so a plain dot is drawn
        // instead.
        if (j < 0 || Math.hypot(mx - x[j], my - y[j]) < zoom * 10) {
            dot(cv, mx, my, 8, 0xffff6b81);
            return;
        }
        cv.save();
        cv.translate(mx, my);
        // atan2(dx, -dy) gives the screen bearing clockwise from straight up, which turns the
        // upward-pointing arrow below toward the direction of travel.
        cv.rotate((float) Math.toDegrees(Math.atan2(mx - x[j], y[j] - my)));
        Path a = new Path();
        a.moveTo(0, -15 * dp);
        a.lineTo(11 * dp, 12 * dp);
        a.lineTo(0, 6 * dp);
        a.lineTo(-11 * dp, 12 * dp);
        a.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffff6b81);
        cv.drawPath(a, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * dp);
        paint.setColor(0xffffffff);
        cv.drawPath(a, paint);
        // restore undoes the translate and rotate, so later drawing is not affected.
        cv.restore();
    }
}
