/*
 * Base for dialogs shown at the bottom of the screen. The constructor fills the window with a
 * LinearLayout that pushes its content to the bottom and dismisses the dialog when tapped.
 * Subclasses add their layout through setContentView, which places it inside that container. Since
 * the content view is made clickable, taps on it stop there, and only taps on the surrounding area
 * dismiss the dialog.
 */
package com.zaldalio.gzk.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zaldalio.gzk.R;
import com.zaldalio.gzk.util.DisplayUtil;

public abstract class DialogView extends Dialog implements View.OnClickListener {

    /**
     * Kept for subclasses, which read it through getDialogClickListener.
     */
    private DialogInterface.OnClickListener mDialogClickListener;

    public void setOnViewClickListener(DialogInterface.OnClickListener listener) {
        mDialogClickListener = listener;
    }

    protected DialogInterface.OnClickListener getDialogClickListener() {
        return mDialogClickListener;
    }

    private LinearLayout parentView;

    private View contentView;

    public void setClickHideUnable(){
        // Once the container is not clickable, taps outside the content no longer dismiss the
        // dialog.
        parentView.setClickable(false);
    }
    public DialogView(Activity context) {
        super(context);
        Context thisContext = getContext();
        // The theme is applied to the dialog's context before any view is created.
        thisContext.setTheme(R.style.dialogProgress);
        parentView = new LinearLayout(context);
        parentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        parentView.setGravity(Gravity.BOTTOM);
        // The container spans the screen width and the screen height minus 22dp.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(DisplayUtil.mWidth,DisplayUtil.mHeight - DisplayUtil.dpTpPx(22));
        // This two-argument form goes straight to Dialog, not to the overrides below, so the
        // container itself becomes the window content.
        setContentView(parentView, lp);
    }

    @Override
    public void setContentView(View view) {
        view.setClickable(true);
        contentView = view;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Each call adds another child and removes nothing, so a second call stacks a second view
        // under the first.
        parentView.addView(contentView, lp);
    }

    @Override
    public void setContentView(int layoutResId) {
        setContentView(LayoutInflater.from(getContext()).inflate(layoutResId,null));
    }

    protected View getContentView() {
        return contentView;
    }
}
