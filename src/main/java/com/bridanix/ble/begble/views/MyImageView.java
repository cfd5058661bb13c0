/*
 * Image view that, after drawing its image, strokes green L-shaped brackets at all four corners.
 * Each bracket is two 18dp lines with a 5dp stroke, sized through dp so it looks the same on any
 * screen density.
 */
package com.bridanix.ble.begble.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

public class MyImageView extends ImageView {

	private Context context;

	public MyImageView(Context context, AttributeSet set) {
		super(context, set);
		this.context = context;
	}

	public MyImageView(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int w = this.getWidth();
		int h = this.getHeight();

		Paint paint = new Paint();
		paint.setColor(Color.rgb(9, 187, 7));
		paint.setAntiAlias(true);
		paint.setStrokeWidth(dp(5));
		// Top-left corner: one line down the left edge and one along the top; the other three
		// pairs mirror it using w and h.
		canvas.drawLine(0, 0, 0, dp(18), paint);
		canvas.drawLine(0, 0, dp(18), 0, paint);

		canvas.drawLine(0, (h - dp(18)), 0, h, paint);
		canvas.drawLine(0, h, dp(18), h, paint);

		canvas.drawLine((w - dp(18)), 0, w, 0, paint);
		canvas.drawLine(w, 0, w, dp(18), paint);

		canvas.drawLine(w, (h - dp(18)), w, h, paint);
		canvas.drawLine(w - dp(18), h, w, h, paint);

	}

	/**
	 * Converts dp to pixels for the current density and truncates, e.g. 18dp at density 3.0 gives
	 * 54px.
	 */
	public int dp2px(float f) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				f, this.context.getResources().getDisplayMetrics());
	}

	public int dp(float f) {
		return dp2px(f);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
