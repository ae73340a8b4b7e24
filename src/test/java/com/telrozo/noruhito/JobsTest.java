package com.telrozo.noruhito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One short test a job, through the game as it joins itself, driven as the start drives it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	static final int NAVY = 0x142878, RED = 0xC83C28, PROMPT = 0x1E1E8C, START = 0x3C3C3C;
	Play p = new Play();

	@After
	public void stop() throws Exception {
		p.stop();
		Locale.setDefault(Locale.US);
	}

	/** Writes the saved data as the game's Scratch does, before the launch; the ranking as 11 records. */
	static void seed(String ranking, String total) {
		Scratch s = new Scratch(RuntimeEnvironment.getApplication());
		s.Load();
		s.text1 = ranking;
		while (s.text1.length() < 165) s.text1 += "      000000000";
		s.text5 = total;
		s.Save();
	}

	static Scratch saved() {
		Scratch s = new Scratch(RuntimeEnvironment.getApplication());
		s.Load();
		return s;
	}

	int rgb(int x, int y) {
		return p.base.lpBackBuffer.bmp.getPixel(x, y) & 0xFFFFFF;
	}

	boolean shows(int x, int y, int color) throws Exception {
		return p.waitFor(() -> rgb(x, y) == color, 10000);
	}

	boolean said(String line) throws Exception {
		return p.waitFor(() -> p.lines.contains(line), 10000);
	}

	/** Waits until cond has held for 400 ms on end, so that a screen's fade-in is over. */
	boolean settled(java.util.function.BooleanSupplier cond) throws Exception {
		long[] since = {0};
		return p.waitFor(() -> {
			if (!cond.getAsBoolean()) return (since[0] = 0) != 0;
			if (since[0] == 0) since[0] = System.currentTimeMillis();
			return System.currentTimeMillis() - since[0] >= 400;
		}, 20000);
	}

	/** Waits for the title and the end of its fade-in. */
	void title() throws Exception {
		assertTrue(settled(() -> rgb(20, 460) == NAVY));
	}

	/** Waits for a round's "tap the button to start" band, after its fade-in. */
	void roundStart() throws Exception {
		assertTrue(settled(() -> rgb(45, 345) == START));
	}

	void ranking() throws Exception {
		assertTrue(settled(() -> rgb(160, 8) == RED));
	}

	@Test
	public void j1TitleScreen() throws Exception {
		p.launch("");
		assertTrue(shows(105, 45, RED));
		for (int y : new int[] {460, 525, 590, 655}) assertTrue(shows(20, y, NAVY));
		assertTrue(p.waitFor(() -> p.base.ads.layout != null && p.base.ads.layout.getVisibility() == View.VISIBLE, 10000));
		assertTrue(p.base.ads.layout.indexOfChild(p.base.ads.adsview) >= 0);
		assertEquals("sound: playing=true looping=true volume=1.0", p.sound());
		assertTrue(p.waitFor(() -> p.base.ads.lpAdsImage[2] != null, 10000));
		assertTrue(p.waitFor(() -> rgb(50, 50) != 0xFFFFFF && rgb(50, 150) != 0xFFFFFF && rgb(50, 250) != 0xFFFFFF, 10000));
		assertTrue(p.waitFor(this::fpsShown, 10000));
	}

	/** Flip posts whole frames to the screen, with DrawFps's rate in red in the top right corner. */
	boolean fpsShown() {
		return has(((Screen.Holder) p.base.getHolder()).frame(), 400, 0, 80, 30, 0xFF0000);
	}

	@Test
	public void j2PlayARound() throws Exception {
		p.launch("");
		title();
		p.tap(120, 230);
		assertTrue(p.waitFor(() -> p.base.Gmode == 1, 10000));
		// the banner is hidden when the title is left
		assertTrue(p.waitFor(() -> p.base.ads.layout.getVisibility() == View.INVISIBLE, 10000));
		roundStart();
		p.tap(120, 350);
		// standing still, a block from the side knocks the player off: the result band shows
		assertTrue(p.waitFor(() -> rgb(5, 340) == 0 && rgb(475, 340) == 0, 150000));
		for (int i = 0; i < 10 && p.base.totalscr == 0; i++) p.tap(120, 350);
		assertTrue(p.base.totalscr > 0);
		assertTrue(shows(160, 8, RED));
		Scratch s = saved();
		assertEquals("" + p.base.totalscr, s.text5);
		assertEquals(p.base.totalscr, Integer.parseInt(s.text1.substring(6, 15)));
	}

	@Test
	public void j3LocalRanking() throws Exception {
		seed("ALICE 000000300BOB   000000120", "");
		p.launch("");
		title();
		p.tap(120, 262);
		ranking();
		// rank 1 and 2 have a name in white, rank 3 none
		assertTrue(p.waitFor(() -> white(110, 52, 120, 28) && white(110, 92, 120, 28) && !white(110, 132, 120, 28), 10000));
		p.tap(120, 266);
		assertTrue(p.waitFor(() -> p.base.Gmode == 0, 10000));
		title();
	}

	boolean white(int x, int y, int w, int h) {
		return has(p.base.lpBackBuffer.bmp, x, y, w, h, 0xFFFFFF);
	}

	/** Whether some pixel of the rectangle in b has that colour. */
	static boolean has(Bitmap b, int x, int y, int w, int h, int color) {
		for (int i = x; i < x + w; i++)
			for (int j = y; j < y + h; j++)
				if ((b.getPixel(i, j) & 0xFFFFFF) == color) return true;
		return false;
	}

	/** The ranking screen's Net button and the choice in its dialog. */
	void net(int choice) throws Exception {
		title();
		p.tap(120, 262);
		ranking();
		p.tap(120, 316);
		assertTrue(said("dialog: confirmation |  | [Top 10] [Send rank] [back]"));
		p.answer(choice);
	}

	/** Waits for the net ranking's first two names and the end of its fade-in. */
	void netRanking() throws Exception {
		assertTrue(settled(() -> white(110, 52, 120, 28) && white(110, 92, 120, 28)));
	}

	@Test
	public void j4NetRankingReceive() throws Exception {
		p.launch("");
		p.site.addRecord("CAROL 000000500ID00000001");
		p.site.addRecord("DAVE  000000070ID00000002");
		net(0);
		assertTrue(said("dialog: confirmation | receive net ranking record? | [Yes] [No]"));
		p.answer(0);
		assertTrue(p.waitFor(() -> p.base.s.text1.startsWith("CAROL 000000500DAVE  000000070"), 10000));
		netRanking();
		p.tap(120, 288);
		title();
		assertEquals("", p.base.s.text1);
	}

	@Test
	public void j5NetRankingSend() throws Exception {
		seed("ME    000000250", "");
		p.launch("");
		p.site.addRecord("CAROL 000000500ID00000001");
		net(1);
		assertTrue(said("dialog: confirmation | send your 1th record  to net ranking? | [Yes] [No]"));
		p.answer(0);
		p.type("NORUHITO");
		assertTrue(p.waitFor(() -> p.site.records.size() == 2, 10000));
		netRanking();
		p.tap(120, 288);
		String id = p.base.s.text3;
		assertEquals(10, id.length());
		assertEquals("CAROL 000000500ID00000001", p.site.records.get(0));
		assertEquals("NORUHI000000250" + id, p.site.records.get(1));
		assertTrue(p.waitFor(() -> p.base.Gmode == 0, 10000));
		assertEquals("NORUHI", saved().text4);
		assertEquals(id, saved().text3);
	}

	@Test
	public void j6TotalScore() throws Exception {
		seed("", "12");
		p.launch("");
		title();
		p.tap(120, 294);
		assertTrue(p.waitFor(() -> p.base.Gmode == 3, 10000));
		p.idle(1000);
		p.tap(120, 200);
		// the blocks are stacked and the player lands on them
		assertTrue(p.waitFor(() -> player(0xE65050) || player(0xE6783C), 30000));
		for (int i = 0; i < 20 && p.base.Gmode != 0; i++) p.tap(120, 200);
		assertEquals(0, p.base.Gmode);
		title();
		assertEquals(12, p.base.totalscr);
	}

	boolean player(int color) {
		for (int y = 0; y < 620; y += 4)
			if (rgb(240, y) == color) return true;
		return false;
	}

	@Test
	public void j7Site() throws Exception {
		p.launch("");
		title();
		p.tap(120, 326);
		assertTrue(said("dialog: confirmation | go to \"SAMPLE STUDIO\"? | [Yes] [No]"));
		p.base.ads = null; // the game thread ends there instead of in the process exit
		p.answer(0);
		assertTrue(said("open http://game-site.example/sp/"));
	}

	@Test
	public void j8BackKey() throws Exception {
		p.launch("");
		title();
		p.tap(120, 262);
		ranking();
		p.key(android.view.KeyEvent.KEYCODE_BACK);
		assertTrue(said("dialog: confirmation | return to title? | [Yes] [No]"));
		p.answer(0);
		title();
		p.key(android.view.KeyEvent.KEYCODE_BACK);
		assertTrue(said("dialog: confirmation | quit game? | [Yes] [No]"));
		p.base.ads = null; // the game thread ends before the process exit
		p.answer(0);
		assertTrue(p.waitFor(() -> p.base.Gmode == -1, 10000));
	}

	@Test
	public void j9OptionsMenu() throws Exception {
		p.launch("");
		title();
		p.menu(4);
		assertEquals("sound: playing=true looping=true volume=0.0", p.sound());
		assertEquals("511", saved().text2);
		p.menu(4);
		assertEquals("sound: playing=true looping=true volume=1.0", p.sound());
		assertEquals("011", saved().text2);
		p.menu(2);
		assertTrue(said("open http://game-site.example/sp/app/noruhito_ex.php"));
		p.menu(3);
		assertTrue(said("open http://game-site.example/sp/app/noruhito_rank.php"));
		p.menu(0);
		assertTrue(said("dialog: confirmation | return to title? | [Yes] [No]"));
		p.answer(2);
		p.menu(1);
		assertTrue(said("dialog: confirmation | quit game? | [Yes] [No]"));
		p.answer(2);
		title();
	}

	@Test
	public void j10PauseResume() throws Exception {
		p.launch("");
		title();
		p.controller.pause();
		assertTrue(p.sound().startsWith("sound: playing=false"));
		p.controller.resume();
		assertTrue(p.sound().startsWith("sound: playing=true"));
		p.tap(120, 230);
		assertTrue(p.waitFor(() -> p.base.Gmode == 1, 10000));
		roundStart();
		p.tap(120, 350);
		p.idle(300);
		p.controller.pause();
		p.idle(300);
		p.controller.resume();
		assertTrue(shows(45, 345, PROMPT));
		p.idle(1000);
		assertTrue(shows(45, 345, PROMPT));
		p.tap(120, 350);
		assertTrue(p.waitFor(() -> rgb(45, 345) != PROMPT, 10000));
	}

	@Test
	public void j11Share() throws Exception {
		seed("ME    000000321", "");
		p.launch("ja_JP");
		title();
		p.tap(220, 90);
		assertTrue(p.waitFor(() -> p.lines.stream().anyMatch(l -> l.startsWith("open https://twitter.com/intent/tweet?text=のるひとで321ｍ")), 10000));
	}

	@Test
	public void j12HouseAds() throws Exception {
		p.launch("");
		title();
		assertTrue(p.waitFor(() -> p.base.ads.lpAdsImage[0] != null, 10000));
		assertTrue(p.waitFor(() -> rgb(50, 50) != 0xFFFFFF, 10000));
		String site = p.base.ads.lpAdsMess[0];
		assertTrue(site.startsWith("http://ads-site.example/app/"));
		p.tap(25, 25);
		assertTrue(said("open " + site));
	}

	@Test
	public void j13SavedData() throws Exception {
		p.launch("");
		title();
		p.menu(4);
		p.stop();
		p = new Play();
		p.launch("");
		title();
		assertEquals(0, p.base.BgmVol);
		assertEquals("sound: playing=true looping=true volume=0.0", p.sound());
	}
}
