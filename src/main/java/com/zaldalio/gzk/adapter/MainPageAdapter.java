/*
 * Builds the main screen's tab pages by reflection: each position gets a new fragment made from
 * that tab's class name, and the page count is the array length.
 */
package com.zaldalio.gzk.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zaldalio.gzk.bean.TabBean;

/**
 * The main screen's tab pages: one fragment per TabBean, created from its class name.
 */
public class MainPageAdapter extends FragmentPagerAdapter {

	private TabBean[] mTabArr;

	public MainPageAdapter(FragmentManager fm, TabBean[] tabArr) {
		super(fm);
		mTabArr = tabArr;
	}

	@Override
	public Fragment getItem(int position) {
		try {
			// The class needs a public no-argument constructor; any lookup or creation failure
			// becomes an IllegalStateException naming the class.
			return (Fragment) Class.forName(mTabArr[position].fragmentClassName).newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot create tab " + mTabArr[position].fragmentClassName, e);
		}
	}

	@Override
	public int getCount() {
		return mTabArr.length;
	}
}
