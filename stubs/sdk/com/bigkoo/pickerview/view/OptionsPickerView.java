// Stand-in for Android-PickerView's OptionsPickerView: one to three linked wheels, the later ones following the first.
package com.bigkoo.pickerview.view;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

import java.util.List;

public class OptionsPickerView<T> extends BasePickerView {
    private final OnOptionsSelectListener listener;
    private final NumberPicker[] pickers = new NumberPicker[3];
    private List<List<T>> options2;
    private List<List<List<T>>> options3;

    public OptionsPickerView(Context context, OnOptionsSelectListener listener) {
        super(context);
        this.listener = listener;
        for (int i = 0; i < 3; i++) {
            pickers[i] = addWheel();
        }
        NumberPicker.OnValueChangeListener follow = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                linkFrom(picker == pickers[0] ? 1 : 2);
            }
        };
        pickers[0].setOnValueChangedListener(follow);
        pickers[1].setOnValueChangedListener(follow);
    }

    public void setPicker(List<T> options1) {
        setPicker(options1, null, null);
    }

    /**
     * The wheels here are always linked; the library's setNPicker for independent wheels has no
     * counterpart.
     */
    public void setPicker(List<T> options1, List<List<T>> options2, List<List<List<T>>> options3) {
        this.options2 = options2;
        this.options3 = options3;
        fill(pickers[0], options1);
        pickers[1].setVisibility(options2 == null ? View.GONE : View.VISIBLE);
        pickers[2].setVisibility(options3 == null ? View.GONE : View.VISIBLE);
        linkFrom(1);
    }

    public void setSelectOptions(int option1, int option2, int option3) {
        pickers[0].setValue(option1);
        linkFrom(1);
        pickers[1].setValue(option2);
        linkFrom(2);
        pickers[2].setValue(option3);
    }

    /** Refills the wheels from level (1 or 2) on from the ones before, each at its first item. */
    private void linkFrom(int level) {
        int first = pickers[0].getValue();
        if (level == 1 && options2 != null) {
            fill(pickers[1], first < options2.size() ? options2.get(first) : null);
        }
        if (options3 != null) {
            List<List<T>> seconds = first < options3.size() ? options3.get(first) : null;
            int second = pickers[1].getValue();
            fill(pickers[2], seconds != null && second < seconds.size() ? seconds.get(second) : null);
        }
    }

    @Override
    public void returnData() {
        if (listener != null) {
            listener.onOptionsSelect(pickers[0].getValue(), pickers[1].getValue(), pickers[2].getValue(), confirmButton);
        }
    }
}
