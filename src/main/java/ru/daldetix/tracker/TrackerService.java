/*
 * Records a kiting ride inside a foreground location service and keeps it recoverable across
 * service restarts. begin() wipes the previous CSV files and preferences, then starts the service;
 * onStartCommand calls open() only when a ride is pending and no instance is active. open()
 * restores points, jumps and the site session from files and preferences, then registers GPS and
 * network listeners, optional sensors, a 10 s site-sync executor and the notification clock.
 * Location callbacks run on the main looper and push filtered points into pts, the site link and
 * current.csv. finish() stops input, saves a Ride, clears state and asks the site to drop the
 * rider before the service stops.
 */
package ru.daldetix.tracker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ru.daldetix.tracker.core.Api;
import ru.daldetix.tracker.core.Jump;
import ru.daldetix.tracker.core.Point;
import ru.daldetix.tracker.core.SiteLink;
import ru.daldetix.tracker.core.Stats;
import ru.daldetix.tracker.core.TrackFilter;

// Запись трека в foreground-сервисе: точки GPS и сети, прыжки с датчиков,
// передача места на сайт и сохранение поездки по финишу.
public final class TrackerService extends Service {

	static final String API = "https://tracker.example/wp-json/tracker/v1/live";

	private static final String CHANNEL = "track";

	/**
	 * Holds "name", "started", "id", "token" and "sentTs"; begin() and finish() clear every key.
	 */
	private static final String PREFS = "ride";

	// Запись дольше этого срока (в секундах) завершается сама.
	static final long MAX_SEC = 4 * 3600;

	private static final String TAG = "kite76";

	/**
	 * The instance currently recording, or null; open() sets it last and finish()/onDestroy()
	 * clear it first, so late callbacks and the clock return early.
	 */
	static TrackerService self;

	private final Handler main = new Handler(Looper.getMainLooper());
	private LocationManager lm;
	private PowerManager.WakeLock wake;
	private ScheduledExecutorService net;
	private FileOutputStream file;
	private SiteLink link;
	private Sensors sensors;

	/**
	 * Filtered track points in arrival order, mirrored line by line to current.csv.
	 */
	final List<Point> pts = new ArrayList<>();
	final List<Jump> jumps = new ArrayList<>();
	// Последние скорости GPS [ts, м/с] для оценки прыжков.
	private final List<double[]> speeds = new ArrayList<>();
	private TrackFilter filter;
	String rider;
	long started;
	double dist;

	// Последняя скорость GPS без фильтра трека — для спидометра.
	private double rawSpeed = Double.NaN;
	/**
	 * Wall-clock seconds of the last fix accurate to 60 or better; while it is 0, speedNow()
	 * yields NaN because now() - 0 exceeds 10.
	 */
	private long rawAt;

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences(PREFS, MODE_PRIVATE);
	}

	static boolean pending(Context ctx) {
		return prefs(ctx).getLong("started", 0) > 0;
	}

	/**
	 * commit() is synchronous, so open() in the started service already reads the new name and
	 * start time.
	 */
	static void begin(Context ctx, String name) {
		new File(ctx.getFilesDir(), "current.csv").delete();
		new File(ctx.getFilesDir(), "jumps.csv").delete();
		prefs(ctx).edit().clear().putString("name", name)
				.putLong("started", now()).commit();
		resume(ctx);
	}

	static void resume(Context ctx) {
		ctx.startForegroundService(new Intent(ctx, TrackerService.class));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			if (Build.VERSION.SDK_INT >= 29) {
				startForeground(1, note(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
			} else {
				startForeground(1, note());
			}
		} catch (RuntimeException e) {
			// Система может запретить запуск foreground-сервиса.
			Log.w(TAG, "foreground", e);
			stopSelf();
			return START_NOT_STICKY;
		}
		if (self == null && pending(this)) open();
		if (self == null) {
			stopForeground(STOP_FOREGROUND_REMOVE);
			stopSelf();
			return START_NOT_STICKY;
		}
		return START_STICKY;
	}

	private void open() {
		SharedPreferences sp = prefs(this);
		rider = sp.getString("name", "");
		started = sp.getLong("started", now());

		pts.clear();
		dist = 0;
		File f = new File(getFilesDir(), "current.csv");
		if (f.exists()) {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(
					new FileInputStream(f), StandardCharsets.UTF_8))) {
				String s;
				while ((s = in.readLine()) != null) {
					Point p = Point.fromLine(s);
					if (p != null) pts.add(p);
				}
			} catch (IOException e) {
				Log.w(TAG, "read", e);
			}
			// Distance is not persisted; it is recomputed from the restored points.
			dist = Stats.of(pts).dist;
		}

		readJumps();
		filter = new TrackFilter(now());
		filter.restore(pts);

		Api.version = Fmt.version(this);
		link = new SiteLink(new Api(API), rider);
		// Восстанавливаем связь с сайтом после перезапуска сервиса.
		link.id = sp.getString("id", "");
		link.token = sp.getString("token", "");
		link.sentTs = sp.getLong("sentTs", 0);
		// Точки, ещё не отправленные на сайт.
		for (Point p : pts) {
			// With sentTs 1000 and restored points at 990, 1005 and 1010, only the last two are
			// queued again.
			if (p.ts > link.sentTs) link.add(p);
		}

		try {
			file = new FileOutputStream(f, true);
			file.write('\n'); // разрываем возможный хвост от обрезанной строки
		} catch (IOException e) {
			Log.w(TAG, "write", e);
		}

		self = this;
		// Cleared so a new ride does not report the id saved by the previous finish.
		finishedId = null;

		wake = ((PowerManager) getSystemService(POWER_SERVICE))
				.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "kite76:track");
		// 15,000,000 ms is about 4 h 10 min, a little longer than MAX_SEC of 14,400 s, so the lock
		// outlives the automatic finish.
		wake.acquire(15_000_000L);

		lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Zero minimum distance and the main looper, so both listeners share pts with the clock
		// without locking.
		listen(LocationManager.GPS_PROVIDER, 1000, gps);
		// Сеть даёт позицию без спутников.
		listen(LocationManager.NETWORK_PROVIDER, 10000, network);
		sensors = Sensors.supported(this) ? new Sensors(this, started, main, this::jumped) : null;

		net = Executors.newSingleThreadScheduledExecutor();
		SiteLink l = link;
		// Runs at once and then every 10 s, persisting the session after each tick so a restart
		// resumes it; exceptions are caught because an uncaught one would cancel all later runs of
		// scheduleWithFixedDelay.
		net.scheduleWithFixedDelay(() -> {
			try {
				l.tick(now());
				prefs(this).edit()
						.putString("id", l.id)
						.putString("token", l.token)
						.putLong("sentTs", l.sentTs)
						.apply();
			} catch (RuntimeException e) {
				Log.w(TAG, "tick", e);
			}
		}, 0, 10, TimeUnit.SECONDS);

		main.post(clock);
	}

	private void listen(String provider, long ms, LocationListener l) {
		try {
			lm.requestLocationUpdates(provider, ms, 0, l, Looper.getMainLooper());
		} catch (SecurityException | IllegalArgumentException e) {
			Log.w(TAG, provider, e);
		}
	}

	private File jumpsFile() {
		return new File(getFilesDir(), "jumps.csv");
	}

	private void readJumps() {
		jumps.clear();
		if (!jumpsFile().exists()) return;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				new FileInputStream(jumpsFile()), StandardCharsets.UTF_8))) {
			String s;
			while ((s = in.readLine()) != null) {
				Jump j = Jump.fromLine(s);
				if (j != null) jumps.add(j);
			}
		} catch (IOException e) {
			Log.w(TAG, "jumps", e);
		}
	}

	// Ниже этой средней скорости (м/с) вокруг полёта прыжок не засчитываем.
	private static final double MIN_JUMP_SPEED = 2.2;

	/**
	 * Example: ts 100 and air 2 average GPS speeds stamped 99 to 103; an average of 5 m/s gives
	 * length 10, while 1.5 m/s drops the jump. The nearest point wins on strict less-than, so ties
	 * keep the earlier point. Each accepted jump is appended to jumps.csv at once so readJumps()
	 * recovers it after a restart.
	 */
	private void jumped(Jump proposed) {
		if (self != this) return;
		// Средняя скорость GPS в окне [t-1, t+air+1].
		double sp = 0, n = 0;
		for (double[] v : speeds) {
			if (v[0] >= proposed.ts - 1 && v[0] <= proposed.ts + proposed.air + 1) {
				sp += v[1];
				n++;
			}
		}
		// Без отсчётов GPS оценить нечем — тогда прыжок принимаем.
		if (n > 0 && sp / n < MIN_JUMP_SPEED) return;
		// Длина — средняя скорость на время полёта.
		if (n > 0) proposed.length = sp / n * proposed.air;
		// Координаты — от ближайшей по времени точки трека, если она не дальше 15 с.
		Point ref = null;
		for (Point p : pts) {
			if (ref == null || Math.abs(p.ts - proposed.ts) < Math.abs(ref.ts - proposed.ts))
				ref = p;
		}
		if (ref != null && Math.abs(ref.ts - proposed.ts) <= 15) {
			proposed.lat = ref.lat;
			proposed.lng = ref.lng;
		}
		jumps.add(proposed);
		try (FileOutputStream f = new FileOutputStream(jumpsFile(), true)) {
			f.write((proposed.toLine() + "\n").getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			Log.w(TAG, "jumps", e);
		}
	}

	private static abstract class Fix implements LocationListener {
		@Override public void onStatusChanged(String p, int s, Bundle b) {}
		@Override public void onProviderEnabled(String p) {}
		@Override public void onProviderDisabled(String p) {}
	}

	/**
	 * Example: wall clock 50,000 ms and a fix 1,500 ms old give ts 48; a negative age is clamped
	 * to 0. Missing accuracy becomes 9999, which fails the 60 and 5000 limits below.
	 */
	private static Point point(Location l, boolean net) {
		// Время точки — сейчас минус возраст фикса.
		long ageMs = (SystemClock.elapsedRealtimeNanos() - l.getElapsedRealtimeNanos()) / 1_000_000;
		return new Point(l.getLatitude(), l.getLongitude(),
				(System.currentTimeMillis() - Math.max(0, ageMs)) / 1000,
				l.hasSpeed() ? l.getSpeed() : Double.NaN,
				l.hasAccuracy() ? l.getAccuracy() : 9999,
				net);
	}

	private final Fix gps = new Fix() {
		public void onLocationChanged(Location l) {
			if (self == null) return;
			Point p = point(l, false);
			// Only accurate fixes feed the speedometer and the jump speed window, which keeps the
			// last 60 samples, about a minute at the 1 s request interval; every fix still reaches
			// the sensors and the filter.
			if (p.acc <= TrackFilter.MAX_ACCURACY) {
				rawSpeed = p.speed;
				rawAt = p.ts;
				if (!Double.isNaN(p.speed)) speeds.add(new double[]{p.ts, p.speed});
				if (speeds.size() > 60) speeds.remove(0);
			}
			if (sensors != null) sensors.gps(p.lat, p.lng, l.getAltitude(), p.acc);
			add(filter.gps(p));
		}
	};

	private final Fix network = new Fix() {
		public void onLocationChanged(Location l) {
			if (self == null) return;
			Point p = point(l, true);
			add(filter.network(p));
			// Грубую позицию шлём на сайт, только если трек давно молчит.
			if (p.acc <= TrackFilter.ROUGH_MAX && now() - lastTs() > 120) link.rough(p);
		}
	};

	private long lastTs() {
		return pts.isEmpty() ? 0 : pts.get(pts.size() - 1).ts;
	}

	/**
	 * A point is appended to pts, the site queue and current.csv even when its distance is
	 * skipped; e.g. 60 over 2 s is 30 per second, above 25. The divisor is at least 1 so points in
	 * the same second don't divide by zero.
	 */
	private void add(List<Point> out) {
		for (Point p : out) {
			// Скачки быстрее 25 м/с в дистанцию не считаем.
			if (!pts.isEmpty()) {
				Point prev = pts.get(pts.size() - 1);
				double d = Point.distance(prev, p);
				if (d / Math.max(1, p.ts - prev.ts) <= TrackFilter.MAX_SPEED) {
					dist += d;
				}
			}
			pts.add(p);
			link.add(p);
			try {
				if (file != null) file.write((p.toLine() + "\n").getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				Log.w(TAG, "write", e);
			}
		}
	}

	// NaN, если GPS давно молчит, скорость нереальна или фильтр видит глушилку.
	double speedNow() {
		// A NaN rawSpeed fails the <= 25 test, so NaN is returned in that case too.
		return now() - rawAt <= 10 && rawSpeed <= TrackFilter.MAX_SPEED && !filter.jammed(now())
				? rawSpeed : Double.NaN;
	}

	boolean onSite() {
		return link.lastOk > 0 && now() - link.lastOk < 60;
	}

	/**
	 * The site error takes priority, then fresh contact within 60 s, then the age of the last
	 * success.
	 */
	String siteText() {
		if (!link.error.isEmpty()) return link.error;
		if (onSite()) return "Вас видно на карте сайта";
		if (link.lastOk > 0) return "Место передано на сайт " + Fmt.dur(now() - link.lastOk) + " назад";
		return pts.isEmpty() ? "На карте сайта появитесь, когда найдём место"
				: "Подключаемся к сайту…";
	}

	/**
	 * Returns an empty string only when the newest point is fresh and came from GPS.
	 */
	String gpsText() {
		if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
			return "В телефоне выключено местоположение — включите его";
		if (filter.jammed(now()))
			return "GPS сбивается (похоже на глушилку) — такие точки в трек не пишем";
		if (pts.isEmpty()) return "Ищем спутники… Выйдите на открытое место";
		if (now() - lastTs() > 60) return "GPS пропал — ищем спутники";
		return pts.get(pts.size() - 1).net ? "GPS нет — пишем трек по Wi-Fi и вышкам" : "";
	}

	// id поездки, сохранённой последним финишем, или null.
	static String finishedId;

	/**
	 * Returns the saved ride id, or null when fewer than two points exist, saving failed or
	 * nothing was recording; a second call returns null because self is already cleared. The ride
	 * id is the first point's timestamp.
	 */
	String finish() {
		if (self == null) return null;
		self = null;
		main.removeCallbacks(clock);
		lm.removeUpdates(gps);
		lm.removeUpdates(network);
		try {
			if (file != null) file.close();
		} catch (IOException e) {
			Log.w(TAG, "close", e);
		}
		file = null;
		if (sensors != null) sensors.close();

		String id = null;
		boolean lost = false;
		if (pts.size() >= 2) {
			Ride r = new Ride();
			r.id = String.valueOf(pts.get(0).ts);
			r.rider = rider;
			r.title = "Кайтинг " + Fmt.date(pts.get(0).ts);
			r.draft = true;
			r.sid = link.id;
			r.token = link.token;
			r.pts = new ArrayList<>(pts);
			r.meter = sensors != null;
			r.raw = started;
			r.jumps = new ArrayList<>(jumps);
			try {
				Ride.put(this, r);
				id = r.id;
			} catch (IOException e) {
				Log.w(TAG, "save", e);
				lost = true;
			}
		}
		finishedId = id;

		// Cleared before the notification so pending() is false and note() shows the "removing
		// from the site map" text.
		prefs(this).edit().clear().commit();
		File f = new File(getFilesDir(), "current.csv");
		// Не удалось сохранить — сырой трек откладываем, а не стираем.
		if (lost) f.renameTo(new File(getFilesDir(), "lost-" + now() + ".csv"));
		else f.delete();
		if (id == null && !lost) Sensors.delete(this, started);
		if (!lost) jumpsFile().delete();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1, note());

		// Locals are captured because a new open() during the wait replaces these fields.
		SiteLink l = link;
		ScheduledExecutorService n = net;
		PowerManager.WakeLock w = wake;
		// Снимаем запись с сайта: до 8 попыток с паузой 15 с.
		n.execute(() -> {
			for (int i = 0; i < 8; i++) {
				try {
					// The first attempt flushes queued points if a site session exists; eight
					// attempts with 15 s pauses give up after about two minutes.
					if (i == 0 && !l.id.isEmpty()) l.tick(now());
					if (l.stop()) break;
					Thread.sleep(15_000);
				} catch (InterruptedException | RuntimeException e) {
					Log.w(TAG, "stop", e);
					break;
				}
			}
			main.post(() -> {
				if (w.isHeld()) w.release();
				// Пока ждали сайт, запись могли открыть заново.
				if (self == null) {
					stopForeground(STOP_FOREGROUND_REMOVE);
					stopSelf();
				}
			});
		});
		// shutdown() still lets the queued stop task run, then the thread ends.
		n.shutdown();
		return id;
	}

	/**
	 * Three states: recording shows distance and elapsed time, pending but not yet reopened shows
	 * the app name, finished shows the site removal text.
	 */
	private Notification note() {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		NotificationChannel ch = new NotificationChannel(CHANNEL,
				"Запись трека", NotificationManager.IMPORTANCE_LOW);
		nm.createNotificationChannel(ch);

		PendingIntent pi = PendingIntent.getActivity(this, 0,
				new Intent(this, MainActivity.class),
				PendingIntent.FLAG_IMMUTABLE);

		return new Notification.Builder(this, CHANNEL)
				.setSmallIcon(R.drawable.ic_pin)
				.setColor(0xFFFF6B81)
				.setContentTitle(self != null || pending(this) ? "Трек пишется" : "Кайтинг закончен")
				.setContentText(self != null
						? Fmt.dist(dist) + " · " + Fmt.dur(now() - started)
						: pending(this) ? "Kite76" : "Убираем вас с карты сайта…")
				.setContentIntent(pi)
				.setOngoing(true)
				.setOnlyAlertOnce(true)
				.setVisibility(Notification.VISIBILITY_PUBLIC)
				.build();
	}

	// Раз в 10 с обновляет уведомление и завершает слишком долгую запись.
	private final Runnable clock = new Runnable() {
		@Override
		public void run() {
			if (self == null) return;
			// started comes from preferences, so the limit spans restarts; started 0 and now
			// 14,401 triggers finish().
			if (now() - started > MAX_SEC) {
				finish();
				return;
			}
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1, note());
			main.postDelayed(this, 10000);
		}
	};

	@Override
	public void onDestroy() {
		// Only the active instance tears down here; after finish() self is null, so the stop loop
		// and its wake lock are left to the executor task.
		if (self == this) {
			self = null;
			main.removeCallbacks(clock);
			lm.removeUpdates(gps);
			lm.removeUpdates(network);
			try {
				if (file != null) file.close();
			} catch (IOException e) {
				Log.w(TAG, "close", e);
			}
			if (sensors != null) sensors.close();
			net.shutdown();
			if (wake.isHeld()) wake.release();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
