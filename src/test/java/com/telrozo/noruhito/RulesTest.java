/*
 * Checks one rule per test for the pieces the game's screens rest on. These cover polygon
 * positions under a parent, block drawing and making, segment hit tests and number parsing. They
 * also cover the local and net ranking strings, the saved file's layout, HTTP calls against a
 * local game site, blocking dialogs and the frame-rate display. Each test takes its own GameMain
 * from game(). An array-fed Random fixes BlockMaker's draws.
 */
package com.telrozo.noruhito;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import gamesite.GameSite;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules the jobs rest on, on a GameMain built as the activity builds it (no game thread). */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	/**
	 * The activity is only built, with no lifecycle calls run, and the GameMain is made directly
	 * on it.
	 */
	static GameMain game() {
		return new GameMain(Robolectric.buildActivity(GameMainActivity.class).get());
	}

	static final float E = 0.001f;

	@Test
	public void polygonsStandWhereSetPosPutsThem() {
		Polygon parent = new Polygon(), child = new Polygon();
		parent.setPos(null, 100, 50, 0);
		child.lpParent = parent;
		child.setPos(null, 130, 60, 0);
		float[] pos = new float[3];
		child.getPos(null, pos);
		assertArrayEquals(new float[] {130, 60, 0}, pos, E);
		// Relative to the parent, (130,60) minus (100,50) gives (30,10); setting (5,5) under it
		// gives (105,55) in the world.
		child.getPos(parent, pos);
		assertArrayEquals(new float[] {30, 10, 0}, pos, E);
		child.setPos(parent, 5, 5, 0);
		child.getPos(null, pos);
		assertArrayEquals(new float[] {105, 55, 0}, pos, E);
		// under a turned parent the local position is turned back
		parent.AddRotate(null, 2, 90);
		parent.setPos(null, 100, 50, 0);
		child.setPos(null, 100, 60, 0);
		// The child is 10 above the parent in world y; turned back by the parent's 90 degrees,
		// that offset becomes 10 along local x and 0 along y.
		assertEquals(10, child.localMatrix[12], E);
		assertEquals(0, child.localMatrix[13], E);
		child.getPos(null, pos);
		assertArrayEquals(new float[] {100, 60, 0}, pos, E);
	}

	@Test
	public void aRotatedBlockTurnsAboutItsOwnPosition() {
		GameMain g = game();
		Polygon[] p = {new Polygon()};
		p[0].createVertex(40, 10);
		p[0].AddRotate(null, 2, 90);
		p[0].setPos(null, 100, 200, 0);
		Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		g.d.setColor(g.d.getColorOfRGB(0, 0, 0));
		g.DrawBlock(new Canvas(b), 0, p);
		// upright 24x84 around (190,400) instead of lying 84x24
		assertEquals(0xFF000000, b.getPixel(190, 370));
		assertEquals(0xFF000000, b.getPixel(190, 435));
		// Lying 84 wide around x 190 would cover 148 to 232, so x 230 and 160 are inside that span
		// but must stay untouched (0) when upright.
		assertEquals(0, b.getPixel(230, 405));
		assertEquals(0, b.getPixel(160, 405));
	}

	@Test
	public void hitChecks() {
		GameMain g = game();
		// Each call passes two segments of four coordinates; the square's two diagonals cross at
		// (5,5).
		assertEquals(1, g.HitCheck(0, 0, 10, 10, 0, 10, 10, 0));
		// the feet swept down through a block's top
		assertEquals(1, g.HitCheck(120, 232, 120, 220, 100, 225, 140, 225));
		// touching or parallel is no crossing
		assertEquals(0, g.HitCheck(0, 0, 10, 0, 5, 0, 5, 10));
		assertEquals(0, g.HitCheck(0, 0, 10, 0, 0, 5, 10, 5));
		assertEquals(0, g.HitCheck(0, 0, 10, 10, 20, 0, 30, -10));
		// HitCheck2 counts the shared point (10,10) as a hit, while a gap of 0.5 in x or in y is
		// none.
		assertEquals(1, g.HitCheck2(0, 0, 10, 10, 10, 10, 20, 20));
		assertEquals(0, g.HitCheck2(0, 0, 10, 10, 10.5f, 0, 20, 10));
		assertEquals(0, g.HitCheck2(0, 0, 10, 10, 0, -20, 10, -0.5f));
	}

	@Test
	public void aMissingTextResourceReadsAsEmpty() {
		assertEquals(0, game().l.LoadText("nothing.txt", new byte[8]));
	}

	@Test
	public void atoiAndAtof() {
		GameMain g = game();
		// atoi starts at the given index and reads a sign, then digits up to the first other
		// character.
		assertEquals(-123, g.atoi("x-123ab", 1));
		// Only eight digits are read, so the ninth is dropped; a start past the end, or no digits,
		// gives 0.
		assertEquals(12345678, g.atoi("123456789", 0));
		assertEquals(0, g.atoi("ab", 0));
		assertEquals(0, g.atoi("5", 3));
		assertEquals(3, g.atoi("3-1", 0));
		assertEquals(1.25f, g.atof("1.25", 0), E);
		assertEquals(-2.5f, g.atof("-2.5m", 0), E);
		// A float keeps about seven significant digits, so 12345.6789 is compared within 0.01.
		assertEquals(12345.67f, g.atof("12345.6789", 0), 0.01f);
	}

	/**
	 * This Random's nextInt() returns v's values in order; a call past the end throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static Random script(int... v) {
		return new Random() {
			int i;

			@Override
			public int nextInt() {
				return v[i++];
			}
		};
	}

	static Polygon made(GameMain g, int... v) {
		Polygon[] p = {new Polygon()};
		g.BlockMaker(script(v), 0, p, 120, 232);
		return p[0];
	}

	@Test
	public void blockMakerModesAndSizes() {
		GameMain g = game();
		// The first draw picks the mode: 34 gives 0, 35 and 39 give 1, 40 and 45 give 6, and 46 to
		// 49 give 2 to 5 in order. The zeros feed the later draws.
		int[] draw = {34, 35, 39, 40, 45, 46, 47, 48, 49};
		int[] mode = {0, 1, 1, 6, 6, 2, 3, 4, 5};
		for (int i = 0; i < draw.length; i++)
			assertEquals(mode[i], made(g, draw[i], 0, 0, 0, 0, 0, 0).mode);
		// an item: 16x16, slower, from the left, 5 higher
		Polygon p = made(g, 49, 10, 7);
		assertArrayEquals(new float[] {16, 16, 3.75f, -15.5f, 193}, new float[] {p.width, p.height, p.vecx, p.x, p.y}, E);
		// a bird: 32x16, from the right
		p = made(g, -45, 60, 19);
		assertArrayEquals(new float[] {32, 16, -5, 263.5f, 183}, new float[] {p.width, p.height, p.vecx, p.x, p.y}, E);
		// a plain block: a negative draw still gives the wide kind
		p = made(g, 0, -9, 5, -1, 99, 0);
		assertArrayEquals(new float[] {35, 20, -5, 265, 194}, new float[] {p.width, p.height, p.vecx, p.x, p.y}, E);
		// a spike block of the narrow, tall kind
		p = made(g, 36, 4, 1, 0, -10, 3);
		assertArrayEquals(new float[] {30, 30, 5, -22.5f, 184}, new float[] {p.width, p.height, p.vecx, p.x, p.y}, E);
		assertEquals(0, p.type);
	}

	@Test
	public void localRanking() {
		GameMain g = game();
		roll rl = new roll(g);
		g.s.text1 = "";
		assertEquals(0, rl.SaveScr(100, "A"));
		assertEquals(0, rl.SaveScr(300, "B"));
		// SaveScr returns the 0-based place: 200 falls between 300 and 100, so place 1.
		assertEquals(1, rl.SaveScr(200, "C"));
		// Eleven records of 15 characters: a 6-character name and a 9-digit score.
		assertEquals(165, g.s.text1.length());
		assertEquals("B     000000300C     000000200A     000000100      000000000", g.s.text1.substring(0, 60));
		for (int s = 90; s >= 30; s -= 10) rl.SaveScr(s, "");
		// Places 0 to 9 now hold 300 down to 30; 20 is below all ten, so SaveScr returns -1
		// although an eleventh record exists.
		assertEquals(-1, rl.SaveScr(20, "Z"));
		// 35 goes between 40 at place 8 and 30, so it takes place 9.
		assertEquals(9, rl.SaveScr(35, "Y"));
		int[] sc = new int[15];
		String[] st = new String[15];
		rl.GetSCData(sc, st);
		assertEquals(200, sc[1]);
		assertEquals("C     ", st[1]);
		assertEquals(35, sc[9]);
		assertEquals("Y     ", st[9]);
		// A Scratch loaded from the file holds the same string, so SaveScr also saved it.
		Scratch saved = new Scratch(g.getContext());
		saved.Load();
		assertEquals(g.s.text1, saved.text1);
	}

	@Test
	public void netRankingData() {
		GameMain g = game();
		roll rl = new roll(g);
		int[] sc = new int[15];
		String[] st = new String[15];
		Arrays.fill(st, "      ");
		// Net records are 25 characters: 6 of name, 9 of score and 10 of id. A score with a
		// non-digit reads as 0, but its name is still taken.
		rl.GetSCData2("CAROL 000000500ID00000001BAD   00000x500ID00000002", sc, st);
		assertEquals(500, sc[0]);
		assertEquals("CAROL ", st[0]);
		assertEquals(0, sc[1]);
		assertEquals("BAD   ", st[1]);
		assertEquals(0, sc[2]);
		// A place with no record in the string keeps what the arrays held before.
		assertEquals("      ", st[2]);
		// SetSCData pads or cuts names to 6 and scores to 9 digits
		sc[0] = 7;
		st[0] = "LONGNAME";
		st[1] = "";
		rl.SetSCData(sc, st);
		assertEquals("LONGNA000000007      000000000", g.s.text1.substring(0, 30));
	}

	@Test
	public void scratchFileLayout() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		Scratch s = new Scratch(c);
		s.text1 = "abc";
		s.text2 = "011";
		s.text3 = "ID";
		s.text4 = "NAME";
		s.text5 = "42";
		s.Save();
		byte[] b = Files.readAllBytes(new File(c.getFilesDir(), "data.txt").toPath());
		// A 40-byte header begins with five 4-byte big-endian lengths (3, 3, 2, 4, 2); the 14 text
		// bytes start at 40, giving 54.
		assertEquals(54, b.length);
		assertArrayEquals(new byte[] {0, 0, 0, 3, 0, 0, 0, 3, 0, 0, 0, 2, 0, 0, 0, 4, 0, 0, 0, 2, 0, 0, 0, 0}, Arrays.copyOf(b, 24));
		assertEquals("abc011IDNAME42", new String(b, 40, 14));
		Scratch t = new Scratch(c);
		t.Load();
		assertEquals(Arrays.asList("abc", "011", "ID", "NAME", "42"), Arrays.asList(t.text1, t.text2, t.text3, t.text4, t.text5));
		// Loading a file that is absent leaves the fields as they were.
		t.FileName = "none.txt";
		t.Load();
		assertEquals("abc", t.text1);
	}

	@Test
	public void netAgainstTheSite() throws Exception {
		GameMain g = game();
		GameSite site = new GameSite(new File("stubs/gamesite"));
		site.start(0);
		site.useAsProxy();
		String url = "http://game-site.example/sp/app/noruhitoA/";
		// writeByte returns 1 when the site takes the write and 0 once the site is stopped; reads
		// of a missing file, or after the stop, give null.
		assertEquals(1, g.net.writeByte(url + "id.cgi", new byte[13], 1));
		assertEquals("1", new String(g.net.readByte(url + "id.txt", 8)));
		// the id: five digits of the time, then the site's number in five digits
		String id = new roll(g).GetNetID();
		assertTrue(id.matches("[0-9]{5}00002"));
		assertNull(g.net.readByte(url + "nothing.txt", 8));
		site.stop();
		assertEquals(0, g.net.writeByte(url + "id.cgi", new byte[13], 1));
		assertNull(g.net.readByte(url + "id.txt", 8));
	}

	/** Runs a waiting dialog call on another thread, presses button which and returns its answer. */
	static int answer(IntSupplier call, int which) throws Exception {
		return answer(call, () -> ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick());
	}

	static int answer(IntSupplier call, Runnable act) throws Exception {
		// The dialog seen before the call, so the loop below waits for a new one and not one left
		// by an earlier step.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		AtomicInteger r = new AtomicInteger(-9);
		// The call blocks until answered, so it runs on its own thread while this one idles the
		// main looper that shows the dialog and delivers the click.
		Thread t = new Thread(() -> r.set(call.getAsInt()));
		t.start();
		AlertDialog d;
		while ((d = ShadowAlertDialog.getLatestAlertDialog()) == before || !d.isShowing())
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		act.run();
		// Up to 500 rounds of a 10 ms idle and a 10 ms join; if the call has not returned by then,
		// -9 is returned.
		for (int i = 0; i < 500 && t.isAlive(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			t.join(10);
		}
		return r.get();
	}

	@Test
	public void dialogAnswers() throws Exception {
		GameMain g = game();
		assertEquals(0, answer(() -> g.Dia.Show2("t", "m"), AlertDialog.BUTTON_POSITIVE));
		assertEquals("Yes", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText() + "");
		assertEquals(1, answer(() -> g.Dia.Show2("t", "m"), AlertDialog.BUTTON_NEGATIVE));
		assertEquals(0, answer(() -> g.Dia.Show4("t", "m"), AlertDialog.BUTTON_POSITIVE));
		String[] b = {"a", "b", "c"};
		// Show6 returns the index of the pressed button among its three: neutral 1, negative 2.
		assertEquals(1, answer(() -> g.Dia.Show6("t", "m", b, 3), AlertDialog.BUTTON_NEUTRAL));
		assertEquals(2, answer(() -> g.Dia.Show6("t", "m", b, 3), AlertDialog.BUTTON_NEGATIVE));
		// leaving the screen ends the wait with -1
		assertEquals(-1, answer(() -> g.Dia.Show2("t", "m"), () -> g.Gmode = 3));
	}

	@Test
	public void drawFpsShowsTheRateOfTheLastSecond() {
		GameMain g = game();
		Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		// The start time is one second back with 29 frames counted. DrawFps adds this frame, sets
		// the rate to about 30 and restarts the count at 0.
		g.fpsTime = System.currentTimeMillis() - 1000;
		g.fpsCount = 29;
		g.DrawFps(c);
		assertEquals(30, g.fps, 1);
		assertEquals(0, g.fpsCount);
		boolean red = false;
		for (int x = 380; x < 480; x++)
			for (int y = 0; y < 30; y++)
				red |= b.getPixel(x, y) == 0xFFFF0000;
		assertTrue(red);
		// Within the new second, a call only counts the frame and keeps the rate.
		g.DrawFps(c);
		assertEquals(1, g.fpsCount);
		assertEquals(30, g.fps, 1);
	}
}
