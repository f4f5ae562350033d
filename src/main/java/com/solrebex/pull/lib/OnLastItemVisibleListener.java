package com.solrebex.pull.lib;

/**
 * Called when the last item of the list scrolls into view, with the first visible position.
 */
public interface OnLastItemVisibleListener {
	void onLastItemVisible(int firstVisibleItem);
}
