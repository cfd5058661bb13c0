/*
 * Draws a two-panel color picker: a left rectangle with hue running across it and a
 * white-to-full-hue blend running down it, and a narrow right strip that fades from the color
 * picked on the left down to black. onMeasure sets the sizes, getGradual then builds and caches
 * the left bitmap once, and onDraw paints both panels and their handles. Touches on the left read
 * a pixel from that bitmap and make it the strip's top color; touches on the right move only the
 * strip handle's height. The listener receives the strip color at that height, the left color and
 * the fraction of the way down the strip. setRightColor and setLeftColor place the handles from an
 * RGB value, so they need a measured view.
 */
package com.bridanix.ble.begble.views.colorLamp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.bridanix.ble.begble.R;

@SuppressWarnings({ "JavadocReference", "JavadocReference" })
public class ColorPickerView extends View{
	@SuppressWarnings("FieldCanBeLocal")
	private  final int SPLIT_WIDTH =24;
	// Channels of the last color worked out by getRightColor, read back through the getters.
	private int alpha,red,green,blue;
	private int startColor,endColor;
	private Paint mRightPaint;
	// Two stops of the right strip's gradient: index 0 is overwritten with the left pick, and
	// index 1 stays black.
	private int[] mRightColors;
	// Set in onMeasure as the width left over after three margins and the strip.
	private int LEFT_WIDTH;
	// Half the width of the strip handle bitmap, set in init before onMeasure uses it.
	private int RIGHT_WIDTH;
	private int mWidth;
	private int mHeight;
	private Bitmap mGradualChangeBitmap;
	private Paint mBitmapPaint;
	private PointF mLeftSelectPoint;
	private PointF mRightSelectPoint;
	private Bitmap mLeftBitmap;
	private Bitmap mLeftBitmap2;
	private Bitmap mRightBitmap;
	private Bitmap mRightBitmap2;
	private float mLeftBitmapRadius;
	@SuppressWarnings("FieldCanBeLocal")
	private float mRightBitmapHalfHeight;
	// The handle is drawn this far left of the strip, which centers it. With a 40-pixel handle the
	// strip is 20 wide and the offset is 10, so the handle spans from strip left minus 10 to plus
	// 30 and is centered at strip left plus 10.
	private float mRightBitmapQuarterWidth;
	private boolean downInLeft=false;
	private boolean downInRight=false;
	private boolean mLeftMove=false;
	private boolean mRightMove=false;
	private Context mContext;
	// Integer.MAX_VALUE marks that no color has been reported yet; afterwards it holds the last
	// color reported while dragging.
	private int mCallBackColor=Integer.MAX_VALUE;
	public ColorPickerView(Context context) {
		this(context,null);
	}
	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext=context;
		init();
	}
	@SuppressWarnings("unused")
	public void setOnColorChangedListenner(OnColorChangedListener listener)
	{
		mChangedListener=listener;
	}
	private OnColorChangedListener mChangedListener;
	/**
	 * 点击颜色回调
	 */
	public interface OnColorChangedListener
	{
		/**
		 * @param color
		 *            当前选择的优化前颜色
		 * @param pure_color
		 *            当前选择的优化后的颜色
		 * @param P
		 *            当前选择的亮度百分比值
		 */
		public void onColorChanged(int color, int pure_color, float P);

	}
	private void init() {
		mRightPaint = new Paint();
		mRightPaint.setStyle(Paint.Style.FILL);
		mRightPaint.setStrokeWidth(1);
		mRightColors = new int[2];
		mRightColors[0] = 0xFFFFFFFF;
		mRightColors[1] = 0xFF000000;
		mBitmapPaint = new Paint();
		mLeftBitmap= BitmapFactory.decodeResource(mContext.getResources(), R.drawable.reading__color_view__button);
		mLeftBitmap2= BitmapFactory.decodeResource(mContext.getResources(), R.drawable.reading__color_view__button_press);
		mLeftBitmapRadius =(mLeftBitmap.getWidth()/2);
		// Both handles start at the top-left corner of their panel.
		mLeftSelectPoint=new PointF(SPLIT_WIDTH,SPLIT_WIDTH);
		mRightBitmap= BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.reading__color_view__saturation);
		mRightBitmap2= BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.reading__color_view__saturation_press);
		mRightSelectPoint=new PointF(SPLIT_WIDTH,SPLIT_WIDTH);
		mRightBitmapHalfHeight =mRightBitmap.getHeight()/2;
		mRightBitmapQuarterWidth =mRightBitmap.getWidth()/4;
		RIGHT_WIDTH=mRightBitmap.getWidth()/2;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		// The cached bitmap is scaled into the left panel's rectangle inside the margins.
		canvas.drawBitmap(getGradual(),null,
				new Rect(SPLIT_WIDTH, SPLIT_WIDTH, LEFT_WIDTH+ SPLIT_WIDTH, mHeight - SPLIT_WIDTH),
				mBitmapPaint);
		// The strip's top stop is refreshed from the current left pick on every draw, so the strip
		// follows it.
		mRightColors[0] = mRightPaint.getColor();
		// The gradient spans exactly the drawn height of the strip, so the tile mode never shows
		// inside the rectangle.
		Shader mRender = new LinearGradient(mWidth - SPLIT_WIDTH-(RIGHT_WIDTH/2), SPLIT_WIDTH,
				mWidth - SPLIT_WIDTH-(RIGHT_WIDTH/2), mHeight - SPLIT_WIDTH, mRightColors, null,
				Shader.TileMode.MIRROR);
		mRightPaint.setShader(mRender);
		canvas.drawRect(new Rect(mWidth - SPLIT_WIDTH-RIGHT_WIDTH, SPLIT_WIDTH, mWidth - SPLIT_WIDTH,
				mHeight - SPLIT_WIDTH), mRightPaint);
		// While dragging on the left, mLeftBitmap is drawn; otherwise mLeftBitmap2 is.
		if(mLeftMove)
			canvas.drawBitmap(mLeftBitmap, mLeftSelectPoint.x - mLeftBitmapRadius,
					mLeftSelectPoint.y - mLeftBitmapRadius,
					mBitmapPaint);
		else canvas.drawBitmap(mLeftBitmap2, mLeftSelectPoint.x - mLeftBitmapRadius,
				mLeftSelectPoint.y - mLeftBitmapRadius,
				mBitmapPaint);
		// The strip handle's x is fixed; only its y follows mRightSelectPoint.
		if(mRightMove)
			canvas.drawBitmap(mRightBitmap, mWidth - SPLIT_WIDTH - RIGHT_WIDTH-mRightBitmapQuarterWidth,
					mRightSelectPoint.y - mRightBitmapHalfHeight,
					mBitmapPaint);
		else canvas.drawBitmap(mRightBitmap2, mWidth - SPLIT_WIDTH - RIGHT_WIDTH-mRightBitmapQuarterWidth,
				mRightSelectPoint.y - mRightBitmapHalfHeight,
				mBitmapPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		// Any mode other than EXACTLY falls back to 480 by 350 and ignores the size in the spec.
		if (widthSpecMode == MeasureSpec.EXACTLY)
			mWidth = widthSpecSize;
		else
			mWidth = 480;
		if (heightSpecMode == MeasureSpec.EXACTLY)
			mHeight = heightSpecSize;
		else
			mHeight = 350;
		// For example, width 480 and RIGHT_WIDTH 20 give 480 - 72 - 20 = 388.
		LEFT_WIDTH=mWidth-SPLIT_WIDTH*3-RIGHT_WIDTH;

		setMeasuredDimension(mWidth, mHeight);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float cx = event.getX();
		float cy = event.getY();
		// The action is not masked, so multi-touch pointer actions reach no case but are still
		// consumed.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// The hit tests run again on every move, so a drag can pass from one panel to the
			// other.
			downInLeft = inLeftPanel(cx, cy);
			downInRight = inRightPanel(cx, cy);
			if (downInLeft) {
				mLeftMove=true;
				proofLeft(cx, cy);
				// Subtracting the margin turns view coordinates into bitmap coordinates.
				mRightPaint.setColor(getLeftColor(mLeftSelectPoint.x-SPLIT_WIDTH,mLeftSelectPoint.y-SPLIT_WIDTH));
			} else if (downInRight) {
				mRightMove=true;
				proofRight(cx, cy);
			}
			invalidate();
			int color = getRightColor(mRightSelectPoint.y-SPLIT_WIDTH);
			// Repeats of the last reported color are dropped; the first one always goes through.
			if(!(mCallBackColor==Integer.MAX_VALUE)&& mCallBackColor==color)break;
			mCallBackColor= color;
			if (mChangedListener != null)
				mChangedListener.onColorChanged(mCallBackColor, mRightPaint.getColor(),
						(mRightSelectPoint.y - SPLIT_WIDTH) / (mHeight - 2 * SPLIT_WIDTH));
			break;
		// Lifting always reports the current color, even when it is unchanged, and leaves
		// mCallBackColor as it is.
		case MotionEvent.ACTION_UP:
			if (downInLeft) {
				downInLeft = false;
			} else if (downInRight) {
				downInRight = false;

			}
			mLeftMove=false;
			mRightMove=false;
			invalidate();
			if (mChangedListener != null)
			mChangedListener.onColorChanged(getRightColor(mRightSelectPoint.y-SPLIT_WIDTH), mRightPaint.getColor(),
					(mRightSelectPoint.y - SPLIT_WIDTH) / (mHeight - 2 * SPLIT_WIDTH));
			
			break;
		}
		return true;
	}
	@Override
	protected void onDetachedFromWindow() {
		// All five bitmaps are freed; onAttachedToWindow and getGradual recreate them.
		if(mGradualChangeBitmap!=null&&!mGradualChangeBitmap.isRecycled())
		mGradualChangeBitmap.recycle();
		// getGradual builds it again when it is next needed.
		mGradualChangeBitmap=null;
		if(mLeftBitmap!=null&&!mLeftBitmap.isRecycled())
		mLeftBitmap.recycle();
		if(mLeftBitmap2!=null&&!mLeftBitmap2.isRecycled())
		mLeftBitmap2.recycle();
		if(mRightBitmap!=null&&!mRightBitmap.isRecycled())
		mRightBitmap.recycle();
		if(mRightBitmap2!=null&&!mRightBitmap2.isRecycled())
		mRightBitmap2.recycle();
		super.onDetachedFromWindow();
	}
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A view attached again after a detach loads the handle bitmaps the detach recycled.
		if (mLeftBitmap.isRecycled()) {
			mLeftBitmap= BitmapFactory.decodeResource(mContext.getResources(), R.drawable.reading__color_view__button);
			mLeftBitmap2= BitmapFactory.decodeResource(mContext.getResources(), R.drawable.reading__color_view__button_press);
			mRightBitmap= BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.reading__color_view__saturation);
			mRightBitmap2= BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.reading__color_view__saturation_press);
		}
	}
	/**
	 * 返回横向色相渐变，纵向饱和度渐变图像
	 * 
	 * @return
	 */
	private Bitmap getGradual() {

		// Built from the size at the first call and then cached until a detach. LEFT_WIDTH and the
		// height must already be positive, so this only works after onMeasure. A later resize does
		// not rebuild it.
		if (mGradualChangeBitmap == null) {
			Paint p = new Paint();
			p.setStrokeWidth(1);
			// The bitmap is LEFT_WIDTH by the height less two margins, in RGB_565, so it has no
			// alpha.
			mGradualChangeBitmap = Bitmap.createBitmap(LEFT_WIDTH, mHeight - 2 * SPLIT_WIDTH, Bitmap.Config.RGB_565);
			Canvas c = new Canvas(mGradualChangeBitmap);
			int w = mGradualChangeBitmap.getWidth();
			LEFT_WIDTH = w;
			int h = mGradualChangeBitmap.getHeight();
			int margin = 0;
			int[] colors2 = { 0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000 };
			// Seven stops go from red through yellow, green, cyan, blue and magenta back to red
			// across the width.
			Shader mShader = new LinearGradient(0, h / 2, w, h / 2, colors2, null, Shader.TileMode.REPEAT);
			Shader s2 = new LinearGradient(w / 2, 0, w / 2, h, 0xFFFFFFFF, 0xFF000000, Shader.TileMode.CLAMP);
			// SCREEN gives 1 - (1 - a)(1 - b), so the white top row comes out white and the black
			// bottom row leaves the pure hue.
			ComposeShader mComposeShader = new ComposeShader(mShader, s2, PorterDuff.Mode.SCREEN);
			p.setShader(mComposeShader);
			c.drawRect(margin, margin, w, h, p);
		}
		return mGradualChangeBitmap;
	}
	/**
	 * 点是否在左边渐变区内
	 * 
	 * @param x
	 * @param y
	 * @return
	 */
	private boolean inLeftPanel(float x, float y) {
		// The hit area reaches half a margin past the panel and covers the margins, and proofLeft
		// pulls such touches onto the edge. It ends at LEFT_WIDTH + 1.5 margins, exactly where
		// inRightPanel begins, so the two areas never overlap.
		return (0 < x && x < LEFT_WIDTH + SPLIT_WIDTH + SPLIT_WIDTH / 2) && (0 < y && y < mHeight);
	}
	/**
	 * 点是否在右边渐变内
	 * 
	 * @param x
	 * @param y
	 * @return
	 */
	private boolean inRightPanel(float x, float y) {
		return (mWidth - SPLIT_WIDTH - RIGHT_WIDTH - SPLIT_WIDTH / 2 < x && x < mWidth) && (0 < y && y < mHeight);
	}
	/**
	 * 对左边界校验
	 * 
	 * @param px
	 * @param py
	 */
	private void proofLeft(float px, float py) {
		// For example, with a 24 margin and LEFT_WIDTH 388, x = 10 becomes 24 and x = 500 becomes
		// 412.
		if (px < SPLIT_WIDTH)
			mLeftSelectPoint.x = SPLIT_WIDTH;
		else if (px > SPLIT_WIDTH+LEFT_WIDTH)
			mLeftSelectPoint.x = LEFT_WIDTH+SPLIT_WIDTH;
		else
			mLeftSelectPoint.x = px;

		if (py < SPLIT_WIDTH)
			mLeftSelectPoint.y = SPLIT_WIDTH;
		else if (py > mHeight - SPLIT_WIDTH)
			mLeftSelectPoint.y = mHeight - SPLIT_WIDTH;
		else
			mLeftSelectPoint.y = py;
	}

	/**
	 * 对右边界校验
	 * 
	 * @param px
	 * @param py
	 */
	private void proofRight(float px, float py) {
		if (px < SPLIT_WIDTH)
			mRightSelectPoint.x = SPLIT_WIDTH;
		else if (px > LEFT_WIDTH+SPLIT_WIDTH )
			mRightSelectPoint.x = LEFT_WIDTH + SPLIT_WIDTH;
		else
			mRightSelectPoint.x = px;

		// The y clamp keeps the handle between the top and bottom margins.
		if (py < SPLIT_WIDTH)
			mRightSelectPoint.y = SPLIT_WIDTH;
		else if (py >mHeight-SPLIT_WIDTH)
			mRightSelectPoint.y = mHeight - SPLIT_WIDTH;
		else
			mRightSelectPoint.y = py;

	}
	/**
	 * 根据左渐变图中内部坐标，获取颜色
	 * 
	 * @param x
	 *            坐标系从（0,0）开始
	 * @param y
	 *            坐标系从（0,0）开始
	 * @return
	 */
	private int getLeftColor(float x, float y) {
		// Takes bitmap coordinates. The callers keep them from going below zero, and only the
		// upper bound is clamped here.
		Bitmap bm = getGradual();
		int x2 = (int) x;
		int y2 = (int) y;
		// A point on the far edge, such as x = LEFT_WIDTH, would be one past the last pixel, so it
		// is pulled back by one.
		if (x2 >= bm.getWidth())
			x2 = bm.getWidth() - 1;
		if (y2 >= bm.getHeight())
			y2 = bm.getHeight() - 1;
		bytesToHex(int2byteArray(bm.getPixel(x2, y2)));
		Log.e("x=" + x2, "y=" + y2);
		return bm.getPixel(x2, y2);
	}
	/**
	 * 根据高度获取对应高度渐变色
	 * 
	 * @param y
	 *            坐标系从（0,0）开始
	 * @return
	 */
	private int getRightColor(float y) {
		// Interpolates each channel between the strip's two stops and stores the results in the
		// fields behind the getters. For example, going from opaque red to black at p = 0.5 gives
		// red 255 + round(-127.5) = 128 and alpha 255.
		startColor = mRightColors[0];
		endColor = mRightColors[1];
		float p = y / (mHeight - 2 * SPLIT_WIDTH);// 取一个梯度，得到对应高度点的渐变颜色
		alpha = ave(Color.alpha(startColor), Color.alpha(endColor), p);
		red = ave(Color.red(startColor), Color.red(endColor), p);
		green = ave(Color.green(startColor), Color.green(endColor), p);
		blue = ave(Color.blue(startColor), Color.blue(endColor), p);
		Log.e("P=",String.valueOf( p));
		return Color.argb(alpha, red, green, blue);
	}
	// Places the left handle from hue and saturation, takes the pixel under it as the strip's top
	// color, and places the strip handle from value.
	public void setRightColor(int red,int green,int blue) {
		float[] temp={0,0,1};
		Bitmap bm = getGradual();
		float x2,y2;
		float y = mHeight;
		float[] hsv = getHsv(red,green,blue);
		x2=hsv[0]*LEFT_WIDTH / 360 +SPLIT_WIDTH;
		y2=hsv[1]*(mHeight-SPLIT_WIDTH) / 1 ;
		y = (mHeight - SPLIT_WIDTH) * (1-hsv[2]) / 1 ;
		if (x2 < SPLIT_WIDTH)
			x2 = SPLIT_WIDTH;
		else if ( x2>SPLIT_WIDTH+LEFT_WIDTH)
			x2=LEFT_WIDTH + SPLIT_WIDTH;
		if (y2 < SPLIT_WIDTH)
			y2 = SPLIT_WIDTH;
		else if ( y2>mHeight-SPLIT_WIDTH)
			y2=mHeight - SPLIT_WIDTH;
		if (y < SPLIT_WIDTH)
			y = SPLIT_WIDTH;
		else if ( y2 > mHeight-SPLIT_WIDTH)
			y = mHeight - SPLIT_WIDTH;
		int x22 = (int) x2;
		int y22 = (int) y2;
		if (x22 >= bm.getWidth())
			x22 = bm.getWidth() - 1;
		if (y22 >= bm.getHeight())
			y22 = bm.getHeight() - 1;
		mLeftSelectPoint = new PointF(x22, y22);
		mRightPaint.setColor(getLeftColor(mLeftSelectPoint.x-SPLIT_WIDTH,mLeftSelectPoint.y-SPLIT_WIDTH));
		mRightColors[0] = mRightPaint.getColor();
		mRightSelectPoint = new PointF(SPLIT_WIDTH, y);

		Log.e("=======x"+x22,"========y"+y22);

	}
	// Moves only the two handle points; the strip color and the display are left as they are until
	// the next touch or draw.
	public void setLeftColor(int red,int green,int blue) {

		float[] temp={0,0,1};
		float x2,y2;
		float y = mHeight;
		float[] hsv = getHsv(red,green,blue);
		// Hue runs across the panel and saturation down it from its margin; value is inverted
		// because the strip darkens toward the bottom.
		x2=hsv[0]*LEFT_WIDTH / 360 +SPLIT_WIDTH;
		y2=hsv[1]*(mHeight-SPLIT_WIDTH*2) / 1 +SPLIT_WIDTH;
		// For example, with height 350 and value 0.75, y = 302 * 0.25 + 24 = 99.5.
		y = (mHeight - SPLIT_WIDTH*2) * (1-hsv[2]) / 1 +SPLIT_WIDTH;

		mLeftSelectPoint = new PointF(x2, y2);

		mRightSelectPoint = new PointF(SPLIT_WIDTH, y);

	}
	@SuppressWarnings("WeakerAccess")
	public float [] getHsv( int r, int g,int b){
		float[] temp = new float[3];
		Color.RGBToHSV(r,g,b,temp);
		return temp;
	}

	/**
	 * 对图像处理将图片中的颜色转换为16进制的颜色值
	 *
	 * @param data
	 * @return
	 */
	private String bytesToHex(byte[] data) {
		// Each byte becomes two uppercase hex digits, so {0xFF, 0x80, 0x00} gives "FF8000".
		char[] toDigits = "0123456789ABCDEF".toCharArray();
		char[] encodedData = new char[2 * data.length];
		for (int i = 0; i < data.length; i++) {
			int bb = data[i];
			// Java bytes are signed, so negative values are moved back into 0 to 255 before the
			// digits are looked up.
			if (bb < 0) {
				bb += 256;
			}
			encodedData[i * 2] = toDigits[bb >>> 4];
			encodedData[i * 2 + 1] = toDigits[bb & 0x0F];
		}
		return new String(encodedData);
	}
	/**
	 * 把整型转化为byte数组
	 *
	 * @param i
	 * @return
	 */
	public static byte[] int2byteArray(int i) {
		// Keeps only the low three bytes, high byte first, dropping alpha: 0xFF112233 gives {0x11,
		// 0x22, 0x33}.
		byte[] result = new byte[3];
		result[0] = (byte) (i >>> 16);
		result[1] = (byte) (i >>> 8);
		result[2] = (byte) i;
		return result;
	}
	/**
	 * 返回透明度值
	 *
	 * @return
	 */
	public int getAvalue() {
		// This and the three getters below return 0 until getRightColor has run.
		return alpha;
	}

	/**
	 * 返回R值
	 *
	 * @return
	 */
	public int getRvalue() {
		return red;
	}

	/**
	 * 返回G值
	 *
	 * @return
	 */
	public int getGvalue() {
		return green;
	}

	/**
	 * 返回B值
	 *
	 * @return
	 */
	public int getBvalue() {
		return blue;
	}
	/**
	 * 颜色合成
	 *
	 * @param src
	 * @param dest
	 * @param p
	 * @return
	 */
	private int ave(int src, int dest, float p) {
		// Linear interpolation: p = 0 returns src and p = 1 returns dest. For example, src 200,
		// dest 0 and p 0.25 give 150.
		return src + Math.round(p * (dest - src));
	}
}
