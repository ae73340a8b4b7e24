/*
 * Draws shapes, images and text on a Canvas using logical coordinates. Most methods double x, y
 * and sizes and add the horizontal offset width to x. For example, fillRect(g,10,20,30,5) with
 * width 40 fills Rect(60,40,120,50). The color set by setColor is used by every shape and by the
 * shared font paint for text. Methods with Roll in their name and fillPolygon2 take pixel values
 * and only add the offset.
 */
package com.telrozo.noruhito;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.SurfaceView;

public class Draw extends SurfaceView {
	Font font = new Font();
	int color=0;
	/**
	 * width is the horizontal pixel offset added to every x except in drawStringC.
	 */
	int width=0;

    public Draw(Context context,int wd) {
    	super(context);
    	width=wd;
    }

	int getColorOfRGB (int r,int g,int b){
		return Color.rgb(r,g,b);
	}
	int getColorOfARGB (int a,int r,int g,int b){
		return Color.argb(a,r,g,b);
	}
	int getColorOfRGBA (int r,int g,int b,int a){
		return Color.argb(a,r,g,b);
	}
	void setColor ( int col){
		color=col;
		// Text drawn with the font paint uses the same color as the shapes.
		font.Font.setColor(col);
		int a=Color.alpha(col);
		font.Font.setAlpha(a);
	}

	void drawRect ( Canvas g,int x,int y,int w,int h){
		y=y*2;
		x=x*2+width;
		Paint paint= new Paint();
		paint.setColor(color);
		// Each shape call builds a new Paint from the current color.
		paint.setAntiAlias(false);
		paint.setStrokeWidth(1);
		paint.setStyle(Style.STROKE);
		g.drawRect(new Rect(x,y,x+w*2,y+h*2),paint);
	}
	void fillRect ( Canvas g,int x,int y,int w,int h){
		y=y*2;
		x=x*2+width;
		Paint paint= new Paint();
		paint.setColor(color);
		paint.setAntiAlias(false);
		paint.setStrokeWidth(1);
		paint.setStyle(Style.FILL);
		g.drawRect(new Rect(x,y,x+w*2,y+h*2),paint);
	}
	void fillPolygon ( Canvas g,int[] xx,int[] yy,int num){
		for(int i=0;i<num;i++){
			// The caller's arrays are scaled in place, so after the call they hold pixel values.
			xx[i]*=2;
			yy[i]*=2;
		}
		Paint paint= new Paint();
		paint.setColor(color);
		paint.setAntiAlias(false);
		paint.setStrokeWidth(1);
		paint.setStyle(Style.FILL);
		Path path  = new Path();
		// The path starts at the first vertex, so num must be at least 1.
		path.moveTo(xx[0]+width,yy[0]);
		for(int i=1;i<num;i++){
			path.lineTo(xx[i]+width,yy[i]);
		}
		g.drawPath(path,paint);
	}
	void fillPolygon2 ( Canvas g,int[] xx,int[] yy,int num){
		Paint paint= new Paint();
		paint.setColor(color);
		paint.setAntiAlias(false);
		paint.setStrokeWidth(0);
		paint.setStyle(Style.FILL);
		Path path  = new Path();
		// The points are already in pixels, and only the offset is added.
		path.moveTo(xx[0]+width,yy[0]);
		for(int i=1;i<num;i++){
			path.lineTo(xx[i]+width,yy[i]);
		}
		g.drawPath(path,paint);
	}
	void drawCircle ( Canvas  g,int x,int y,int r){
		x=x*2+width;
		Paint paint= new Paint();
		paint.setColor(color);
		paint.setAntiAlias(false);
		paint.setStrokeWidth(1);
		paint.setStyle(Style.STROKE);
		// Only the position is doubled, not the radius: x=10, y=20, r=8 with width 0 gives centre
		// (24,44) and radius 8.
		g.drawCircle(r/2+x,r/2+y*2,r,paint);
	}
	void fillCircle ( Canvas  g,int x,int y,int r){
		x=x*2+width;
		Paint paint= new Paint();
		paint.setColor(color);
		paint.setAntiAlias(false);
		paint.setStrokeWidth(1);
		paint.setStyle(Style.FILL);
		g.drawCircle(r/2+x,r/2+y*2,r,paint);
	}
	void drawArc ( Canvas g,int x,int y,int w,int h,int startAngle,int sweepAngle){
		//sweepAngleは　時計方向が正
		y=y*2;
		x=x*2+width;
		Paint paint= new Paint();
		paint.setColor(color);
		paint.setAntiAlias(false);
		paint.setStrokeWidth(1);
		paint.setStyle(Style.STROKE);
		// The angles are in degrees and go to Canvas.drawArc unchanged.
		g.drawArc(new RectF(x,y,x+w*2,y+h*2),startAngle,sweepAngle,false,paint);
	}
	void fillArc ( Canvas g,int x,int y,int w,int h,int startAngle,int sweepAngle){
		//sweepAngleは　時計方向が正
		y=y*2;
		x=x*2+width;
		Paint paint= new Paint();
		paint.setColor(color);
		paint.setAntiAlias(false);
		paint.setStrokeWidth(1);
		paint.setStyle(Style.FILL);
		// useCenter true fills a pie wedge rather than a chord.
		g.drawArc(new RectF(x,y,x+w*2,y+h*2),startAngle,sweepAngle,true,paint);
	}
	void drawImage ( Canvas g,Image Img,int x,int y){
		x=x*2+width;
		// The bitmap is drawn at its own pixel size; only the position is doubled.
		g.drawBitmap(Img.bmp,x,y*2,null);
	}
	void drawImage ( Canvas g,Image Img,int x,int y,int rx,int ry,int w,int h){
		y=y*2;
		w=w*2;
		h=h*2;
		rx=rx*2;
		ry=ry*2;
		x=x*2+width;
		// The source rectangle is doubled too, so the bitmap is read in doubled units; a null
		// image or bitmap draws nothing.
		Rect r1 = new Rect(rx,ry,rx+w,ry+h);
		Rect r2 = new Rect(x, y,x+w, y+h); 
		if(Img==null || Img.bmp==null)return ;
		g.drawBitmap(Img.bmp,r1,r2,null);
	}

	void drawImageOfRoll ( Canvas g,Image Img,int x,int y,int rx,int ry,int w,int h){
		//ロールコールの時に使う
		x=x+width;
		// Positions and sizes here are already pixels, and only the offset is added.
		Rect r1 = new Rect(rx,ry,rx+w,ry+h);
		Rect r2 = new Rect(x, y,x+w, y+h); 
		if(Img==null || Img.bmp==null)return ;
		g.drawBitmap(Img.bmp,r1,r2,null);
	}

	void drawScaledImage ( Canvas g,Image Img,int x,int y,int width1,int h1,int rx,int ry,int rw,int rh){
		//サイズ変更して絵を書く
		y=y*2;
		rx=rx*2;
		ry=ry*2;
		x=x*2+width;
		Rect r2 = new Rect(rx,ry,rx+rw*2,ry+rh*2);
		// The destination size is doubled: a 40 by 40 box becomes 80 by 80 pixels.
		Rect r1 = new Rect(x, y,x+width1*2, y+h1*2); 
		// Unlike drawImage, there is no null check, so Img and its bitmap must be present.
		g.drawBitmap(Img.bmp,r2,r1,null);
	}

	void drawScaledImageOfRoll ( Canvas g,Image Img,int x,int y,int width1,int h1,int rx,int ry,int rw,int rh){
		//サイズ変更して絵を書く
		x=x+width;
		Rect r2 = new Rect(rx,ry,rx+rw,ry+rh);
		Rect r1 = new Rect(x, y,x+width1, y+h1); 
		g.drawBitmap(Img.bmp,r2,r1,null);
	}

	void drawString ( Canvas g,String st,int x, int y){
		x=x*2+width;
		// Subtracting ascent, which is negative, moves the baseline down so the top of the text
		// sits at y*2.
		g.drawText(st,x,(y*2-font.Font.ascent()),font.Font);
	}
	void drawStringC ( Canvas g,String st,int x, int y){
		int w=g.getWidth();
		// Centring uses the canvas midpoint and ignores width, so x 0 centres the text on the
		// canvas.
		x=w/2+x*2;
		g.drawText(st,x-(font.Font.measureText(st))/2,(y*2-font.Font.ascent()),font.Font);
	}
	void drawStringR ( Canvas g,String st,int x, int y){
		x=x*2+width;
		// The text is shifted left by its measured width, so it ends at x.
		g.drawText(st,x-(font.Font.measureText(st)),(y*2-font.Font.ascent()),font.Font);
	}
	Font setFont ( int FontType){
		// The sizes are pixel text sizes from -1 (16) to 4 (60); any other type gives 23.
		int sz;
		if( FontType == -1)sz=16;
		else if( FontType == 0)sz=22;
		else if( FontType == 1)sz=30;
		else if( FontType == 2)sz=38;
		else if( FontType == 3)sz=50;
		else if( FontType == 4)sz=60;
		else sz=23;
		font.Font.setTextSize(sz);
		font.Font.setAntiAlias(true);
		font.Font.setDither(true);
		font.Font.setLinearText(true);				//きれいにみえる
		return font;
	}

	void drawRoundRect( Canvas g,int x,int y,int w,int h){
		y=y*2;
		x=x*2+width;
		Paint paint= new Paint();
		paint.setColor(color);
		paint.setAntiAlias(false);
		paint.setStrokeWidth(3);
		paint.setStyle(Style.STROKE);
		// The corners use a 6-pixel radius and the outline a 3-pixel stroke.
		g.drawRoundRect(new RectF(x,y,x+w*2,y+h*2),6,6,paint);
	}
	void fillRoundRect( Canvas g,int x,int y,int w,int h){
		y=y*2;
		x=x*2+width;
		Paint paint= new Paint();
		paint.setColor(color);
		paint.setAntiAlias(false);
		paint.setStrokeWidth(0);
		paint.setStyle(Style.FILL);
		g.drawRoundRect(new RectF(x,y,x+w*2,y+h*2),6,6,paint);
	}
	void drawLine(Canvas g,int x1,int y1,int x2,int y2){
		x1=x1*2+width;
		x2=x2*2+width;
		y1=y1*2;
		y2=y2*2;
		Paint paint= new Paint();
		paint.setColor(color);
		paint.setAntiAlias(false);
		paint.setStrokeWidth(1);
		paint.setStyle(Style.STROKE);
		g.drawLine(x1,y1,x2,y2,paint);
	}

	void setClip(Canvas g,int x,int y,int w,int h){
		y=y*2;
		x=x*2+width;
		// Region.Op.REPLACE swaps out any earlier clip instead of intersecting with it.
		g.clipRect(new Rect(x,y,x+w*2,y+h*2),Region.Op.REPLACE);
	}
}
