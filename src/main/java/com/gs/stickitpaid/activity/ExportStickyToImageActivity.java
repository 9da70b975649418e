/*
 * Builds the image entirely in onCreate, with no layout. The text is wrapped to the padded width
 * and the bitmap is sized around it. The sticky background is stretched over the whole bitmap, and
 * the text is drawn inset by the padding before the image is saved and the activity finishes.
 */
package com.gs.stickitpaid.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.gs.stickitpaid.R;
import com.gs.stickitpaid.Utils;

/**
 * Renders the note text (extra "data") on the sticky background that StickyView uses for its
 * colour (extra "colorid", 0..7) into a JPEG, and offers it for sharing as convertQR does.
 */
public class ExportStickyToImageActivity extends BaseActivity {

	/**
	 * Indexed by colorid; the eight entries cover ids 0 to 7.
	 */
	static final int[] STICKY_BG = {R.drawable.sticky, R.drawable.sticky_green, R.drawable.sticky_blue,
			R.drawable.sticky_pink, R.drawable.sticky_5, R.drawable.sticky_6, R.drawable.sticky_7, R.drawable.sticky_8};
	static final int WIDTH = 720;
	static final int PADDING = 48;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String text = getIntent().getStringExtra("data");
		int colorid = getIntent().getIntExtra("colorid", 0);

		TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(40);
		StaticLayout layout = new StaticLayout(text == null ? "" : text, paint, WIDTH - 2 * PADDING,
				Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);
		// The height is at least WIDTH, so short notes give a square image. For example, a
		// 1000-pixel text layout gives 720 by 1096.
		Bitmap bitmap = Bitmap.createBitmap(WIDTH, Math.max(WIDTH, layout.getHeight() + 2 * PADDING), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// An out-of-range colorid falls back to the first background instead of throwing.
		Drawable background = getResources().getDrawable(STICKY_BG[colorid >= 0 && colorid < STICKY_BG.length ? colorid : 0]);
		background.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		background.draw(canvas);
		canvas.translate(PADDING, PADDING);
		layout.draw(canvas);

		shareImage(Utils.saveImageToExternalStorage(this, bitmap));
		finish();
	}
}
