package com.gs.stickitpaid;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One row for each entry of Constants.FONTS, in order, each shown in its own face: row 0 in the
 * default typeface, the others in their font from assets. The row index is the stored fontstyle.
 */
public class FontStyleAdapter extends BaseAdapter {

	private final Context mContext;

	public FontStyleAdapter(Context context) {
		mContext = context;
	}

	@Override
	public int getCount() {
		return Constants.FONTS.length;
	}

	@Override
	public Object getItem(int position) {
		return Constants.FONTS[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_single_choice, parent, false);
		TextView text = (TextView) convertView;
		String font = Constants.FONTS[position];
		if (font == null) {
			text.setText(R.string.font_default);
			text.setTypeface(Typeface.DEFAULT);
		} else {
			text.setText(font.substring(0, font.lastIndexOf('.')).replace('_', ' '));
			text.setTypeface(Typeface.createFromAsset(mContext.getAssets(), font));
		}
		return convertView;
	}
}
