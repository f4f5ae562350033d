/*
 * Hides or shows the soft keyboard through the InputMethodManager of the view's context; a null
 * view does nothing.
 */
package com.zaldalio.gzk.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class SoftKeyboardUtil {

	public static void hideSoftKeyboard(View view) {
		if (view == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/** Focuses the view and brings up the keyboard for it. */
	public static void showSoftKeyboard(View view) {
		if (view == null) {
			return;
		}
		// The input method shows only for the focused view, so focus is requested before asking;
		// SHOW_IMPLICIT lets the system decline.
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}
}
