package com.zaldalio.gzk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the tab fragments. A subclass builds its view once in onCreateView() and keeps it in
 * rootView; the pager gets the same view back each time it asks again.
 */
public abstract class AbstractFragment extends Fragment {
	protected View rootView;

	public abstract void onCreateView();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			onCreateView();
		}
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}
}
