/*
 * Builds one GridView per page of tools into mDrayLayer whenever initView runs. It first calls the
 * subclass hooks initViewPara and then initModel, works out the page count by ceiling division,
 * and gives each page's adapter and click handler the same slice of mToolModels. A tap passes the
 * tool from that slice to the choose listener. Cells are inflated from the id given to
 * setLayoutId, so it must be set before the grids draw.
 */
package com.zaldalio.gzk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldalio.gzk.R;
import com.zaldalio.gzk.bean.ToolModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A paged grid of tools. Subclasses set the grid in initViewPara() and the tools in initModel();
 * the tools are then split into pages of mPageSize, and a tap on one goes to the choose listener.
 * Each cell is the layout set by setLayoutId, with an ImageView R.id.image and a TextView R.id.name.
 */
public class ToolManageView extends ScrollViewBaseView {

	public interface ChooseToolModelListener {
		void onChoosed(ToolModel model);
	}

	/**
	 * initModel replaces this list, and the pages are cut from it straight afterwards, so a
	 * subclass should fill it inside initModel.
	 */
	protected List<ToolModel> mToolModels = new ArrayList<ToolModel>();
	protected int mGridColumn = 4;
	protected int mHorizonSpace;
	protected int mVerticalSpace;
	protected boolean isShowName = true;
	private int mLayoutId;
	private ChooseToolModelListener mListener;

	public ToolManageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The base hook leaves the list empty, which gives a page count of 0 and adds no grids.
	 */
	public void initModel() {
		mToolModels = new ArrayList<ToolModel>();
	}

	public void initViewPara() {
	}

	public void setLayoutId(int layoutId) {
		mLayoutId = layoutId;
	}

	public void setOnChooseListener(ChooseToolModelListener l) {
		mListener = l;
	}

	@Override
	public void initView() {
		initViewPara();
		initModel();
		float density = getResources().getDisplayMetrics().density;
		// Ceiling division: 9 tools with a page size of 8 give (9 + 7) / 8 = 2 pages, the second
		// holding one tool; 0 tools give 0 pages.
		int pageCount = (mToolModels.size() + mPageSize - 1) / mPageSize;
		setPageCount(pageCount);
		// Clearing first lets initView run again without stacking the old pages under the new
		// ones.
		mDrayLayer.removeAllViews();
		for (int page = 0; page < pageCount; page++) {
			// Page p holds indices p*mPageSize up to but not including min(size, (p+1)*mPageSize);
			// with 9 tools and a page size of 8, page 1 is index 8 alone.
			final List<ToolModel> models = mToolModels.subList(page * mPageSize,
					Math.min(mToolModels.size(), (page + 1) * mPageSize));
			GridView grid = new GridView(mContext);
			grid.setNumColumns(mGridColumn);
			// The spacings are held in dp and scaled here; the top padding equals the vertical
			// spacing, so the first row sits the same distance down as the gap between rows.
			grid.setHorizontalSpacing((int) (mHorizonSpace * density));
			grid.setVerticalSpacing((int) (mVerticalSpace * density));
			grid.setPadding(0, (int) (mVerticalSpace * density), 0, 0);
			grid.setSelector(android.R.color.transparent);
			grid.setAdapter(new ToolAdapter(models));
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (mListener != null) {
						// position counts within this page's slice, not the whole tool list, which
						// is why the slice is read rather than mToolModels.
						mListener.onChoosed(models.get(position));
					}
				}
			});
			mDrayLayer.addView(grid);
		}
	}

	private class ToolAdapter extends BaseAdapter {
		private final List<ToolModel> mModels;

		ToolAdapter(List<ToolModel> models) {
			mModels = models;
		}

		@Override
		public int getCount() {
			return mModels.size();
		}

		@Override
		public Object getItem(int position) {
			return mModels.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled cell is reused, and its image, name and name visibility are all set again
			// below, so nothing of the previous tool remains.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(mLayoutId, parent, false);
			}
			ToolModel model = mModels.get(position);
			((ImageView) convertView.findViewById(R.id.image)).setImageResource(model.resId);
			TextView name = (TextView) convertView.findViewById(R.id.name);
			name.setText(model.toolName);
			name.setVisibility(isShowName ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}
}
