// Stand-in for Android-PickerView's dismiss callback; it gets the picker that closed.
package com.bigkoo.pickerview.listener;

public interface OnDismissListener {

    void onDismiss(Object o);
}
