package com.solrebex.pull.lib;

/**
 * Called when the list asks for its next page (the footer is tapped or the last item shows).
 */
public interface OnLoadMoreListener {
	void onLoadMore();
}
