package com.telrozo.noruhito;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The device's screen for GameMain under Robolectric, whose own SurfaceView holder gives no
 * canvas. lockCanvas() draws into a bitmap of the size setFixedSize asked for (480x800), and
 * unlockCanvasAndPost() makes it the shown frame. Named in robolectric.properties.
 */
@Implements(SurfaceView.class)
public class Screen extends ShadowSurfaceView {
	final Holder holder = new Holder();

	@Override
	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	static class Holder extends FakeSurfaceHolder {
		Bitmap drawing, shown;

		@Override
		public void setFixedSize(int width, int height) {
			drawing = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			shown = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}

		@Override
		public Canvas lockCanvas() {
			return drawing == null ? null : new Canvas(drawing);
		}

		/** The drawn frame is shown; the one shown before is drawn over next. */
		@Override
		public synchronized void unlockCanvasAndPost(Canvas canvas) {
			Bitmap b = shown;
			shown = drawing;
			drawing = b;
		}

		/** A copy of the last posted frame. */
		synchronized Bitmap frame() {
			return shown.copy(Bitmap.Config.ARGB_8888, false);
		}
	}
}
