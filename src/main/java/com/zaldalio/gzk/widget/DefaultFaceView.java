/*
 * Fills the inherited page layer with one GridView per page of emoji faces and sends taps to the
 * face listener. A face cell passes its emoji string to onChoosed, and the cell after the faces
 * calls onBackspace. initView clears the layer before adding pages, so a second call rebuilds the
 * pages rather than appending to them.
 */
package com.zaldalio.gzk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

/**
 * The emoji faces U+1F600 to U+1F64F (the ones SmileyParser enlarges), 20 a page in 3 rows of 7;
 * the last cell of each page is backspace.
 */
public class DefaultFaceView extends FaceView {
	private static final int FIRST_FACE = 0x1F600;
	private static final int FACE_COUNT = 0x50;
	private static final int COLUMNS = 7;
	private static final String BACKSPACE = "\u232B";

	public DefaultFaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void initView() {
		// Three rows of seven hold 21 cells, and one is kept for backspace, so each page holds 20
		// faces.
		mPageSize = COLUMNS * 3 - 1;
		// Ceiling division: (80 + 19) / 20 = 4 pages.
		int pageCount = (FACE_COUNT + mPageSize - 1) / mPageSize;
		setPageCount(pageCount);
		mDrayLayer.removeAllViews();
		for (int page = 0; page < pageCount; page++) {
			final int first = FIRST_FACE + page * mPageSize;
			// The number of faces left from first. With 80 faces every page is full; e.g. the last
			// page starts at U+1F63C, and U+1F650 - U+1F63C = 20.
			final int count = Math.min(mPageSize, FIRST_FACE + FACE_COUNT - first);
			GridView grid = new GridView(mContext);
			grid.setNumColumns(COLUMNS);
			grid.setSelector(android.R.color.transparent);
			grid.setAdapter(new BaseAdapter() {
				@Override
				public int getCount() {
					return count + 1;
				}

				@Override
				public Object getItem(int position) {
					// Character.toChars gives the surrogate pair of a code point above U+FFFF, so
					// each face is a two-char string.
					return position < count ? new String(Character.toChars(first + position)) : BACKSPACE;
				}

				@Override
				public long getItemId(int position) {
					return position;
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					TextView tv = (TextView) convertView;
					if (tv == null) {
						tv = new TextView(mContext);
						tv.setGravity(Gravity.CENTER);
						tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
						// 6 dp above and below, converted to pixels.
						int pad = (int) (6 * getResources().getDisplayMetrics().density);
						tv.setPadding(0, pad, 0, pad);
					}
					tv.setText((String) getItem(position));
					return tv;
				}
			});
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (mFaceListener == null) {
						return;
					}
					if (position < count) {
						mFaceListener.onChoosed(new String(Character.toChars(first + position)));
					} else {
						mFaceListener.onBackspace();
					}
				}
			});
			mDrayLayer.addView(grid);
		}
	}
}
