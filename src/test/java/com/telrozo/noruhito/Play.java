package com.telrozo.noruhito;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.Button;

import gamesite.GameSite;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: does the device's part for the game under Robolectric. Run by JUnitCore in its own
 * JVM (the game's quit calls System.exit), it reads commands from standard input, one a line:
 * tap X Y, press X Y, release, wait MS, key back|menu, menu N, answer N, type TEXT, pause,
 * resume, sound, shot FILE. X and Y are game coordinates (240x400). System properties:
 * play.locale (ja_JP gives the Japanese branches), play.data (where files/data.txt lasts),
 * play.site (the port of a game site started by itself; without it each run starts its own).
 * The tests drive the game through the same methods.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {
	GameSite site;
	ActivityController<GameMainActivity> controller;
	GameMainActivity activity;
	GameMain base;
	AlertDialog lastDialog;
	Object lastEdit;
	boolean finished;
	File data, files;
	byte[] kept;
	int lastX, lastY;
	List<String> lines = new ArrayList<>();

	@Test
	public void play() throws Exception {
		data = new File(System.getProperty("play.data", "target/play-data"), "data.txt");
		files = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "data.txt");
		if (data.isFile()) {
			kept = Files.readAllBytes(data.toPath());
			Files.write(files.toPath(), kept);
		}
		// the game's own quit ends the process right after finish()
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			if (activity != null && activity.isFinishing()) ended();
		}));
		launch(System.getProperty("play.locale", ""));
		LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"))) {
				for (String line; (line = in.readLine()) != null;) queue.add(line);
			} catch (Exception e) {
			}
			queue.add("\0");
		});
		reader.setDaemon(true);
		reader.start();
		for (;;) {
			String line = queue.poll(20, TimeUnit.MILLISECONDS);
			if (line == null) {
				idle(20);
				continue;
			}
			if (line.equals("\0")) break;
			if (line.trim().isEmpty()) continue;
			print("> " + line);
			command(line.trim());
		}
		idle(200);
		stop();
		print("end of input");
	}

	/** Copies the game's files/data.txt to the data folder whenever the game has written it anew. */
	void keep() {
		if (data == null) return;
		try {
			byte[] b = Files.readAllBytes(files.toPath());
			if (Arrays.equals(b, kept)) return;
			File tmp = new File(data.getPath() + ".tmp");
			data.getParentFile().mkdirs();
			Files.write(tmp.toPath(), b);
			Files.move(tmp.toPath(), data.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			kept = b;
		} catch (Exception e) {
		}
	}

	/** Prints the app's end once, whether the main loop or the game's process exit sees it first. */
	synchronized void ended() {
		if (finished) return;
		finished = true;
		print("the app finished");
	}

	/**
	 * Media info, the game-site stand-in (or the one on port play.site) as the HTTP proxy, the
	 * locale, then the launch.
	 */
	void launch(String locale) throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
		String port = System.getProperty("play.site");
		if (port != null) {
			GameSite.useAsProxy(Integer.parseInt(port));
		} else {
			if (site == null) {
				site = new GameSite(new File("stubs/gamesite"));
				site.start(0);
			}
			site.useAsProxy();
		}
		if (!locale.isEmpty()) {
			String[] p = locale.split("_");
			Locale.setDefault(new Locale(p[0], p.length > 1 ? p[1] : ""));
		}
		lastDialog = ShadowAlertDialog.getLatestAlertDialog();
		finished = false;
		controller = Robolectric.buildActivity(GameMainActivity.class).setup();
		activity = controller.get();
		base = activity.base;
		idle(100);
	}

	/** Ends the game thread without a process exit: it dies at its next sleep. */
	void stop() throws Exception {
		if (base != null) {
			base.l = null;
			if (base.executor != null) {
				base.executor.shutdown();
				base.executor.awaitTermination(5, TimeUnit.SECONDS);
			}
		}
		if (site != null) site.stop();
		site = null;
	}

	void print(String s) {
		lines.add(s);
		System.out.println(s);
	}

	/** Keeps the main looper running for ms of real time while the game thread runs. */
	void idle(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			report();
			keep();
			Thread.sleep(5);
		} while (System.currentTimeMillis() < end);
	}

	/** Idles until cond holds or ms have passed; tells whether it holds. */
	boolean waitFor(java.util.function.BooleanSupplier cond, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) return false;
			idle(20);
		}
		return true;
	}

	/** Prints what a person would notice: dialogs, the name entry, opened URLs, the app's end. */
	void report() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (d != null && d != lastDialog && d.isShowing()) {
			lastDialog = d;
			String b = "";
			for (int w : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
				Button btn = d.getButton(w);
				if (btn != null && btn.getVisibility() == Button.VISIBLE) b += " [" + btn.getText() + "]";
			}
			print("dialog: " + shadowOf(d).getTitle() + " | " + shadowOf(d).getMessage() + " |" + b);
		}
		Object edit = base.inputname.editText;
		if (edit != null && edit != lastEdit) print("name entry: " + base.inputname.text1.getText());
		lastEdit = edit;
		for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null;) print("open " + i.getData());
		if (activity.isFinishing()) ended();
	}

	void touch(int action, int x, int y) {
		long t = SystemClock.uptimeMillis();
		float px = (float) Math.ceil(x * base.ViewWidth / 240.0);
		float py = (float) Math.ceil(y * base.ViewHeight / 400.0);
		MotionEvent e = MotionEvent.obtain(t, t, action, px, py, 0);
		activity.dispatchTouchEvent(e);
		e.recycle();
	}

	void press(int x, int y) {
		lastX = x;
		lastY = y;
		touch(MotionEvent.ACTION_DOWN, x, y);
	}

	void release() {
		touch(MotionEvent.ACTION_UP, lastX, lastY);
	}

	/** Holds the press at least 250 ms, and on a slow host until a frame of the game has read it. */
	void tap(int x, int y) throws Exception {
		press(x, y);
		idle(250);
		waitFor(() -> base.touchXback == base.touchX && base.touchYback == base.touchY, 3000);
		release();
		idle(100);
	}

	void key(int code) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	/** Opens the options menu, picks item n and closes it, as the device does. */
	void menu(int n) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(n));
		activity.onOptionsMenuClosed(menu);
	}

	/** Presses button n (0 positive, 1 neutral, 2 negative) of the open dialog. */
	void answer(int n) throws Exception {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (d == null || !d.isShowing()) {
			print("error: no dialog is open");
			return;
		}
		Button b = d.getButton(new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}[n]);
		if (b.getVisibility() != Button.VISIBLE) {
			print("error: the dialog has no button " + n);
			return;
		}
		b.performClick();
		idle(50);
	}

	/** Enters text in the name overlay and presses its button. */
	void type(String text) throws Exception {
		InputName in = base.inputname;
		if (!waitFor(() -> in.editText != null, 2000)) {
			print("error: no name entry is open");
			return;
		}
		in.editText.setText(text);
		in.btnRead.performClick();
		idle(50);
	}

	String sound() {
		SoundData s = base.lpSound[0];
		if (s == null || s.sound == null) return "sound: none";
		return "sound: playing=" + s.sound.isPlaying() + " looping=" + s.sound.isLooping()
				+ " volume=" + shadowOf(s.sound).getLeftVolume();
	}

	/** Saves the last frame that the game posted to the screen, as PNG. */
	void shot(String file) throws Exception {
		File f = new File(file);
		if (f.getParentFile() != null) f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			((Screen.Holder) base.getHolder()).frame().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		print("saved " + file);
	}

	void command(String line) throws Exception {
		String[] w = line.split("\\s+", 2);
		String arg = w.length > 1 ? w[1] : "";
		String[] n = arg.split("\\s+");
		try {
			switch (w[0]) {
				case "tap": tap(Integer.parseInt(n[0]), Integer.parseInt(n[1])); break;
				case "press": press(Integer.parseInt(n[0]), Integer.parseInt(n[1])); idle(50); break;
				case "release": release(); idle(50); break;
				case "wait": idle(Long.parseLong(arg)); break;
				case "key":
					if (arg.equals("back")) key(KeyEvent.KEYCODE_BACK);
					else if (arg.equals("menu")) key(KeyEvent.KEYCODE_MENU);
					else throw new IllegalArgumentException();
					idle(50);
					break;
				case "menu": menu(Integer.parseInt(arg)); idle(50); break;
				case "answer": answer(Integer.parseInt(arg)); break;
				case "type": type(arg); break;
				case "pause": controller.pause(); idle(50); break;
				case "resume": controller.resume(); idle(50); break;
				case "sound": print(sound()); break;
				case "shot": shot(arg); break;
				default: throw new IllegalArgumentException();
			}
		} catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
			print("error: unknown command: " + line);
		}
	}
}
