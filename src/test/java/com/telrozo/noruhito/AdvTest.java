/*
 * Runs short scripts through Adv.Script on a new Adv for each test. The checks use the return
 * value and Adv's public fields: flags, jumps, selections and text paging. Script returns 1 once
 * [END] is reached, and 0 while the script is stopped on a page or a selection. Each script is
 * passed whole, with its full length.
 */
package com.telrozo.noruhito;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The script engine's rules, on the Adv that GameMain builds. */
@RunWith(RobolectricTestRunner.class)
public class AdvTest {
	Adv a;
	Image back = new Image();

	@Before
	public void setUp() {
		// setUp runs before every test, so each test gets the Adv of a newly built GameMain and no
		// flags carry over.
		a = RulesTest.game().a;
		back.bmp = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
	}

	int run(String s) {
		return a.Script(new Canvas(back.bmp), back, back, s, s.length());
	}

	@Test
	public void flagArithmetic() {
		// FLG1 goes 5 then 8; FLG2 goes 8, 16, 8; FLG1 /= 4 gives 2; FLG3 goes 8, 4, 6, 12; FLG4
		// goes -7 then -9. Flag 0 is never written and reads 0.
		assertEquals(1, run("[FLG1=5]\n[FLG1+=3]\n[FLG2=FLG1]\n[FLG2*=2]\n[FLG2-=FLG1]\n[FLG1/=4]\n"
				+ "[FLG3=FLG2]\n[FLG3/=FLG1]\n[FLG3+=FLG1]\n[FLG3*=FLG1]\n[FLG4=-7]\n[FLG4-=2]\n[END]\n"));
		assertArrayEquals(new int[] {0, 2, 8, 12, -9}, java.util.Arrays.copyOf(a.Flg, 5));
	}

	@Test
	public void ifWithEachOperator() {
		String[] op = {"==", "==", "!=", "!=", "<", "<", ">", ">", "<=", "<=", ">=", ">="};
		int[] left = {3, 4, 4, 3, 2, 3, 4, 3, 3, 4, 3, 2};
		// A 2 means the IF jumped to yes, and a 1 that it fell through to FLG9=1; each operator is
		// tried once true and once false against FLG2 = 3.
		int[] jumps = {2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1};
		for (int i = 0; i < op.length; i++) {
			a.init();
			run("[FLG1=" + left[i] + "]\n[FLG2=3]\n[IF(FLG1" + op[i] + "FLG2)yes]\n[FLG9=1]\n[END]\n[yes]\n[FLG9=2]\n[END]\n");
			assertEquals(op[i] + " " + left[i], jumps[i], a.Flg[9]);
		}
		// The last case compares with a number instead of a flag.
		a.init();
		run("[FLG1=2]\n[IF(FLG1>=2)yes]\n[FLG9=1]\n[END]\n[yes]\n[FLG9=2]\n[END]\n");
		assertEquals(2, a.Flg[9]);
	}

	@Test
	public void jumpAndBackJump() {
		assertEquals(1, run("[JUMP,skip]\n[FLG3=1]\n[skip]\n[top]\n[FLG1+=1]\n[IF(FLG1>=3)out]\n[BJUMP,top]\n[FLG2=7]\n[out]\n[END]\n"));
		// The JUMP skips FLG3=1, and the loop raises FLG1 to 3 before the IF leaves it past
		// FLG2=7.
		assertArrayEquals(new int[] {0, 3, 0, 0}, java.util.Arrays.copyOf(a.Flg, 4));
	}

	@Test
	public void selectionGoesOnAtTheChosenLabel() {
		String s = "[SEL,Left,Right]\n[Left]\n[FLG1=1]\n[END]\n[Right]\n[FLG1=2]\n[END]\n";
		assertEquals(0, run(s));
		assertEquals(1, a.StopFlg);
		assertEquals(2, a.SelectCount);
		assertArrayEquals(new String[] {"Left", "Right"}, java.util.Arrays.copyOf(a.LabelText, 2));
		a.SelectSel = 1;
		assertEquals(1, run(s));
		assertEquals(2, a.Flg[1]);
		assertEquals(0, a.StopFlg);
	}

	@Test
	public void textComesOnePageACall() {
		String s = "// note\n[FLG1=1]\nHello\nWorld\n\nNext page\n\n[END]\n";
		assertEquals(0, run(s));
		assertEquals("Hello\nWorld", s.substring(a.StringDrawStartPoint, a.StringDrawEndPoint));
		assertEquals(1, a.Flg[1]);
		// a page still being typed out is completed first
		assertEquals(0, run(s));
		// 11 is the length of "Hello\nWorld" (5 + 1 + 5), so the second call finished the same
		// page instead of moving on.
		assertEquals(11, a.StringDrawCount);
		assertEquals("Hello\nWorld", s.substring(a.StringDrawStartPoint, a.StringDrawEndPoint));
		assertEquals(0, run(s));
		assertEquals("Next page", s.substring(a.StringDrawStartPoint, a.StringDrawEndPoint));
		assertEquals(0, run(s));
		assertEquals(1, run(s));
		// a last page with one line break and no blank line after it
		a.init();
		String t = "Hello\n\nLast\n";
		run(t);
		run(t);
		assertEquals(0, run(t));
	}

	@Test
	public void windowTypeOneTurnsNovelModeOn() {
		run("[WT,1]\nHello\n\n[END]\n");
		assertEquals(1, a.WindowType);
		assertEquals(a.StringDrawStartPoint, a.NoveStringStartPoint);
	}
}
