/*
 * Draws a circular progress ring: a full white circle as the track, then a blue arc sweeping
 * clockwise from 12 o'clock in proportion to progress over maxProgress, with optional percentage
 * text in the middle. setProgress redraws on the UI thread; setProgressInNonUiThread posts the
 * redraw from other threads.
 */
package com.galtenor.kxqp.platform;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int width = getWidth();
		int height = getHeight();
		// Uses the shorter side so the ring stays circular, anchored at the top-left.
		if (width != height) {
			int min = Math.min(width, height);
			width = min;
			height = min;
		}

		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		canvas.drawColor(Color.TRANSPARENT);
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(Paint.Style.STROKE);
		// Insets by half the stroke plus 8 px so the stroke isn't clipped; a 100×100 view with
		// stroke 4 gets bounds 10 to 90.
		progressBounds.left = strokeWidth / 2 + 8;
		progressBounds.top = strokeWidth / 2 + 8;
		progressBounds.right = width - strokeWidth / 2 - 8;
		progressBounds.bottom = height - strokeWidth / 2 - 8;
		canvas.drawArc(progressBounds, -90, 360, false, paint);

		paint.setColor(Color.rgb(87, 135, 182));
		// E.g. 25 of 100 gives 0.25, a 90-degree sweep.
		float percent = (float) progress / maxProgress;
		canvas.drawArc(progressBounds, -90, 360 * percent, false, paint);

		if (showText) {
			paint.setStrokeWidth(1);
			// Shows the raw progress value, not the computed percentage.
			String text = progress + "%";

			int textHeight = height / 4;
			paint.setTextSize(textHeight);
			int textWidth = (int) paint.measureText(text, 0, text.length());

			paint.setStyle(Paint.Style.FILL);
			canvas.drawText(text, width / 2 - textWidth / 2, height / 2
					+ textHeight / 2, paint);
		}
	}

	public int getMaxProgress() {
		return maxProgress;
	}

	public CircleProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Neither this nor setShowText calls invalidate, so the change appears on the next redraw.
	 */
	public void setMaxProgress(int maxProgress) {
		this.maxProgress = maxProgress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	public void setProgressInNonUiThread(int progress) {
		this.progress = progress;
		postInvalidate();
	}

	public void setShowText(boolean showText) {
		this.showText = showText;
	}

	private int maxProgress = 100;
	private int progress = 0;
	private int strokeWidth = 4;
	private boolean showText = true;

	RectF progressBounds = new RectF();
	Paint paint = new Paint();
}
