package android.apps.adapter;

import android.apps.activity.PreviewFragment;
import android.apps.bean.PhotoUpImageItem;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One PreviewFragment page per photo. The list is kept by reference, so after the selection
 * changes notifyDataSetChanged rebuilds the pages from it.
 */
public class PreviewAdapter extends FragmentStatePagerAdapter {

    private List<PhotoUpImageItem> mItems = new ArrayList<PhotoUpImageItem>();

    public PreviewAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setValues(List<PhotoUpImageItem> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return PreviewFragment.newInstance(mItems.get(position));
    }

    @Override
    public int getCount() {
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages are not matched to items, so every page is rebuilt on a data change.
        return POSITION_NONE;
    }
}
