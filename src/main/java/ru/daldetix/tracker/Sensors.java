/*
 * Runs on its own HandlerThread, where it receives sensor callbacks, writes a gzip raw log and
 * feeds accelerometer samples into JumpMeter to find jumps as they happen. The output stream is
 * created, written and closed only by tasks on that thread, so callbacks, GPS records and closing
 * never interleave mid-record. Each record starts with a one-byte tag followed by a microsecond
 * offset from the previous record, except GPS, which stores wall-clock milliseconds. Any write
 * error closes the log and sets it to null while jump detection keeps running. Detected jumps are
 * posted to the main handler and passed to the consumer supplied by the caller.
 */
package ru.daldetix.tracker;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.zip.GZIPOutputStream;

import ru.daldetix.tracker.core.Jump;
import ru.daldetix.tracker.core.JumpMeter;

/**
 * Сырые данные датчиков (≈50 Гц) в gzip-файл, плюс JumpMeter в реальном
 * времени для найденных прыжков.
 *
 * <p>Колбэки датчиков и запись идут в своём потоке, найденные прыжки
 * отдаются в main thread.
 *
 * <p>Файл «<raw>-<unix>.gz»: заголовок, затем записи с тегом и сдвигом
 * времени в микросекундах.
 */
final class Sensors implements SensorEventListener {

    private static final String TAG = "kite76";

    /**
     * 20000 µs between samples gives the requested rate of about 50 Hz; the system may deliver a
     * different rate.
     */
    private static final int PERIOD = 20000;                         // мкс

    // Меньше свободного места — сырой лог не пишется.
    private static final long MIN_FREE = 300L << 20;

    private final HandlerThread thread = new HandlerThread("sensors");
    private final Handler handler;
    private final Handler main;
    private final SensorManager sm;
    private final JumpMeter meter = new JumpMeter();
    private final Consumer<Jump> found;                              // с main thread
    /**
     * Latest rotation quaternion; the accelerometer uses it to find the vertical.
     */
    private final float[] q = new float[4];
    /**
     * Monotonic time of the last stamped record, in ns; stamp keeps it aligned to whole
     * microseconds.
     */
    private long lastNs;

    private DataOutputStream out;                                    // только поток
    private boolean turned;

    Sensors(Context ctx, long raw, Handler main, Consumer<Jump> found) {
        this.main = main;
        this.found = found;
        sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        thread.start();
        // getLooper waits until the thread just started has its looper ready, so the handler can
        // be built straight after start.
        handler = new Handler(thread.getLooper());
        // Opening the file and registering the listeners are both posted to the sensor thread, so
        // out is created on the same thread that later writes to it.
        handler.post(() -> {
            lastNs = SystemClock.elapsedRealtimeNanos();
            File d = dir(ctx);
            // If free space is too low, out stays null; every writer then skips logging, but jump
            // detection still works.
            if (d.getUsableSpace() > MIN_FREE) {
                try {
                    out = new DataOutputStream(new BufferedOutputStream(
                        new GZIPOutputStream(new FileOutputStream(
                            new File(d, raw + "-" + TrackerService.now() + ".gz")), 8192), 8192));
                    // Header: tag 'H', a UTF line joining format version, device, OS and app
                    // version with semicolons, then wall-clock ms and the starting monotonic ns.
                    out.writeByte('H');
                    out.writeUTF("1;" + Build.MANUFACTURER + " " + Build.MODEL
                        + ";Android " + Build.VERSION.RELEASE + ";" + Fmt.version(ctx));
                    // настенные часы и монотонные — для сверки времени при разборе
                    out.writeLong(System.currentTimeMillis());
                    out.writeLong(lastNs);
                } catch (IOException e) { fail(e); }
            }

            for (int type : new int[] {
                Sensor.TYPE_GAME_ROTATION_VECTOR,
                Sensor.TYPE_ACCELEROMETER,
                Sensor.TYPE_GYROSCOPE,
                Sensor.TYPE_PRESSURE,
            }) {
                Sensor s = sm.getDefaultSensor(type);
                // Passing the handler makes the callbacks run on the sensor thread; sensors the
                // device lacks are skipped.
                if (s != null) sm.registerListener(this, s, PERIOD, handler);
            }
        });
    }

    /** Есть ли акселерометр, гироскоп и game rotation vector. */
    static boolean supported(Context ctx) {
        // Pressure is not required here; without a barometer only the 'P' records are missing.
        SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        return sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
            && sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null
            && sm.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR) != null;
    }

    @Override public void onSensorChanged(SensorEvent e) {
        float[] v = e.values;
        switch (e.sensor.getType()) {
            case Sensor.TYPE_GYROSCOPE:
                // Values are scaled and saturated to 16 bits; a scale of 900 covers about ±36
                // rad/s.
                write('G', e.timestamp, 900, v, 3);
                return;
            case Sensor.TYPE_GAME_ROTATION_VECTOR:
                // The values are copied because the event array can be reused; only the first four
                // quaternion components are kept.
                for (int i = 0; i < 4; i++) q[i] = v[i];
                turned = true;
                // Quaternion components lie within ±1, so a scale of 32767 uses the full short
                // range.
                write('R', e.timestamp, 32767, q, 4);
                return;
            case Sensor.TYPE_PRESSURE:
                // Pressure is logged as a raw float and does not feed jump detection.
                if (out == null) return;
                try {
                    stamp('P', e.timestamp);
                    out.writeFloat(v[0]);
                } catch (IOException ex) { fail(ex); }
                return;
            default:                                                 // accelerometer
                break;
        }

        // 32767 / 200 is about 163.8, which sets the ±163 m/s² range.
        write('A', e.timestamp, 200, v, 3);          // ±163 м/с²

        if (!turned) return;                                         // без ориентации вертикаль не посчитать
        double vert = JumpMeter.vertical(v[0], v[1], v[2],
            q[0], q[1], q[2], q[3]);
        // Sensor time is converted to seconds; a single sample can complete more than one jump.
        for (JumpMeter.Found f : meter.add(e.timestamp / 1e9, vert)) {
            var j = new Jump();
            // момент отрыва в unix-секундах: сейчас минус давность отрыва по часам датчика
            j.ts = Math.round(System.currentTimeMillis() / 1000.0
                - (e.timestamp / 1e9 - f.takeoff));
            j.height = f.height;
            j.air = f.air();
            // Jump length is not measured here, so it is left as NaN.
            j.length = Double.NaN;
            if (out != null) {
                try {
                    stamp('J', e.timestamp);
                    out.writeLong(j.ts);
                    out.writeFloat((float) j.height);
                    out.writeFloat((float) j.air);
                } catch (IOException ex) { fail(ex); }
            }
            // Each jump is a new object captured by the lambda, so later samples never change one
            // already posted.
            main.post(() -> found.accept(j));
        }
    }

    /** Таймштамп с точностью до микросекунды — сдвиг от предыдущей записи. */
    private void stamp(char tag, long ns) throws IOException {
        out.writeByte(tag);
        // Example: with lastNs 0 and ns 1 234 567, it writes 1234 µs and moves lastNs to 1 234
        // 000; a next ns of 2 000 500 writes 766 µs. Advancing by the truncated amount keeps the
        // sub-microsecond remainder from building up.
        out.writeInt((int) ((ns - lastNs) / 1000));
        lastNs += (ns - lastNs) / 1000 * 1000;
    }

    /** {@code scale} — во сколько раз поднять float, чтобы не терять младшие. */
    private void write(char tag, long ns, double scale, float[] v, int n) {
        if (out == null) return;
        try {
            stamp(tag, ns);
            for (int i = 0; i < n; i++) out.writeShort(cut(v[i] * scale));
        } catch (IOException e) { fail(e); }
    }

    private static int cut(double v) {                               // переполнение → насыщение, не переворот
        // Out-of-range values are clamped to the short limits; for example, 40 000 is written as
        // 32767.
        return (int) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(v)));
    }

    @Override public void onAccuracyChanged(Sensor s, int a) {}

    /** Тот же поток, что и колбэки: точки и IMU не перемешаются. */
    void gps(double lat, double lng, double alt, double acc) {
        // A GPS fix is written as tag 'L', wall-clock ms, lat and lng as doubles, then altitude
        // and accuracy as floats; it is not stamped, so lastNs is not changed.
        handler.post(() -> {
            if (out == null) return;
            try {
                out.writeByte('L');
                out.writeLong(System.currentTimeMillis());
                out.writeDouble(lat);
                out.writeDouble(lng);
                out.writeFloat((float) alt);
                out.writeFloat((float) acc);
            } catch (IOException e) { fail(e); }
        });
    }

    private void fail(IOException e) {                               // ошибка записи лишь выключает сырой лог
        Log.w(TAG, "raw", e);
        // out is closed and set to null so that every later write is skipped.
        try { if (out != null) out.close(); } catch (IOException ex) { Log.w(TAG, "raw close", ex); }
        out = null;
    }

    void close() {
        // Listeners are removed first so that no new callbacks queue up behind the close task.
        sm.unregisterListener(this);
        handler.post(() -> {
            try { if (out != null) out.close(); } catch (IOException e) { Log.w(TAG, "raw close", e); }
            out = null;
        });
        // quitSafely still runs the close task already queued, so the gzip trailer is written
        // before the looper stops.
        thread.quitSafely();
        try {
            // не ждать зависший поток записи бесконечно
            thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // --- файлы ---

    private static File dir(Context ctx) {
        File d = new File(ctx.getFilesDir(), "raw");
        d.mkdirs();
        return d;
    }

    /** {@code files(ctx, 0)} всегда пуст. */
    static File[] files(Context ctx, long raw) {
        // Key 0 means no log and returns an empty array; listFiles can also return null, for
        // example when the directory cannot be read.
        File[] fs = raw == 0 ? null : dir(ctx).listFiles((d, n) -> n.startsWith(raw + "-"));
        if (fs == null) return new File[0];
        // File sorting compares path names as strings.
        Arrays.sort(fs);                          // <raw>-<unix>: по имени — по порядку кусков
        return fs;
    }

    static void delete(Context ctx, long raw) {
        for (File f : files(ctx, raw)) f.delete();
    }

    /**
     * Весь raw в {@code out} по порядку кусков, без распаковки.
     */
    static void copy(Context ctx, long raw, OutputStream out) throws IOException {
        byte[] b = new byte[64 << 10];
        for (File f : files(ctx, raw)) {
            try (InputStream in = new FileInputStream(f)) {
                // The gzip chunks are copied one after another, byte for byte, without being
                // decompressed.
                for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            }
        }
    }
}
