package com.solrebex.pull.lib.internal;

import android.view.View;

/**
 * Lets the outer pull-to-refresh view place the empty view itself, while the inner list still
 * switches between the two through setEmptyViewInternal.
 */
public interface EmptyViewMethodAccessor {
	void setEmptyView(View emptyView);

	void setEmptyViewInternal(View emptyView);
}
