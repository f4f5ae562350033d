/*
 * A Dialog subclass with a nested Builder that collects the title, message, icon, up to three
 * buttons, a custom view, list items or an adapter, and listeners. Builder.create applies these to
 * an inflated layout, wires the button clicks and returns a dimmed BaseDialog, while the Progress
 * type stops after the title. Builder.show creates and shows a dialog, and Builder.dismiss closes
 * the last dialog created. Each BaseDialog also holds its own Builder, and its setter methods
 * forward into it.
 */
package com.zaldalio.gzk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldalio.gzk.R;

public class BaseDialog  extends Dialog implements DialogInterface{
    /**
     * Value for Builder.setType that makes create skip the icon, buttons, body and listeners.
     */
    public static final int ProgressDialog = 1;

    /**
     * Default type, since Builder.type starts at 0.
     */
    public static final int NormalDialog = 0;

    /**
     * Each constructor creates a fresh Builder on the same context, and the outer setters store
     * their values here.
     */
    Builder mBuilder ;

    public BaseDialog(Context context) {
        super(context);
        mBuilder = new Builder(context);
    }

    public BaseDialog(Context context, int theme) {
        super(context, theme);
        mBuilder = new Builder(context);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // The title must be non-null, because toString is called on it after the platform title is
        // set.
        mBuilder.setTitle(title.toString());
    }

    public void setPositiveButton(String btntActive,
            android.content.DialogInterface.OnClickListener buttonClickListener) {
        // Only stores the text and listener in mBuilder; it does not change any view.
        mBuilder.setPositiveButton(btntActive, buttonClickListener);
    }

    public void setNegativeButton(String btntActive,
            android.content.DialogInterface.OnClickListener buttonClickListener) {
        mBuilder.setNegativeButton(btntActive, buttonClickListener);
    }

    public void setView(View view) {
        // Stored as the Builder's content view, which create uses only when no message is set.
        mBuilder.setContentView(view);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Returning true consumes the search key; all other keys keep the default handling.
        if(keyCode == KeyEvent.KEYCODE_SEARCH)
            return true;
        else
            return super.onKeyDown(keyCode, event);
    }

    @SuppressWarnings("deprecation")
    public static class Builder {
        private Context mContext;

        /**
         * 0 means no icon, and create leaves the icon view as inflated.
         */
        private int mIconId;

        /**
         * 0 makes create use R.layout.dialog_custom_style, and create writes that id back here.
         */
        private int layoutID;

        private String title;

        private CharSequence message;

        private String positiveButtonText;

        private String neturalButtonText;

        private String negativeButtonText;

        private View contentView;

        private android.content.DialogInterface.OnClickListener positiveButtonClickListener;

        private android.content.DialogInterface.OnClickListener negativeButtonClickListener;

        private android.content.DialogInterface.OnClickListener neutralButtonClickListener;

        /**
         * Set on the dialog only when non-null, and only for the non-progress type.
         */
        public OnCancelListener mOnCancelListener;

        public OnDismissListener mOnDismissListener;

        public CharSequence[] mItems;

        public Cursor mCursor;

        public ListAdapter mAdapter;

        /**
         * Shared by setSingleChoiceItems, both setItems overloads and setAdapter; the last of
         * these called wins.
         */
        public OnClickListener mOnClickListener;

        public boolean[] mCheckedItems;

        /**
         * -1 marks no checked item until setSingleChoiceItems stores one.
         */
        public int mCheckedItem = -1;

        private LayoutInflater mInflater;

        /**
         * The most recent dialog from create, used by dismiss.
         */
        private BaseDialog mBaseDialog;

        /**
         * Looked up from the inflated layout in create and hidden when items or an adapter fill
         * the body.
         */
        private View dotlineView;

        /**
         * Starts true, so the dialog can be cancelled unless setCancelable(false) is called.
         */
        private boolean cancelable = true;
        public boolean mRecycleOnMeasure = true;

        public boolean mIsSingleChoice = false;

        public String mLabelColumn;

        public OnMultiChoiceClickListener mOnCheckboxClickListener;

        public AdapterView.OnItemSelectedListener mOnItemSelectedListener;

        /**
         * Compared with ProgressDialog in create; any other value gets the full layout.
         */
        int type;

        public Builder(Context context) {
            mContext = context;
            mInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setMessage(int message) {
            // The cast holds only when the resource text is a plain String; styled text would fail
            // it.
            this.message = (String) mContext.getText(message);
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public Builder setTitle(int title) {
            // Same cast as setMessage(int), so the resource must resolve to a plain String.
            this.title = (String) mContext.getText(title);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setIcon(int id) {
            mIconId = id;
            return this;
        }

        public Builder setLayoutID(int layoutID) {
            this.layoutID = layoutID;
            return this;
        }

        public Builder setContentView(View view) {
            contentView = view;
            return this;
        }

        public Builder setSingleChoiceItems(CharSequence[] items,
                int checkedItem, final android.content.DialogInterface.OnClickListener listener) {
            mItems = items;
            mOnClickListener = listener;
            // This setter sets the single-choice flag; both setItems overloads clear it, and
            // setAdapter leaves it as it was.
            mIsSingleChoice = true;
            mCheckedItem = checkedItem;
            return this;
        }
        
        
        /**
         * The items are read from an array resource, i.e. R.array.foo
         */
        public Builder setItems(int itemsId,
                final android.content.DialogInterface.OnClickListener listener) {
            mItems = mContext.getResources().getTextArray(itemsId);
            mOnClickListener = listener;
            // The checked item is not reset here, so a value from an earlier setSingleChoiceItems
            // stays.
            mIsSingleChoice = false;
            return this;
        }
        
        public Builder setItems(
                CharSequence[] items,
                final android.content.DialogInterface.OnClickListener listener) {
            mItems = items;
            mOnClickListener = listener;
            mIsSingleChoice = false;
            return this;
        }

        public Builder setAdapter(final ListAdapter adapter,
                final android.content.DialogInterface.OnClickListener listener) {
            // Replaces mOnClickListener, so a listener passed with earlier items is lost.
            mAdapter = adapter;
            mOnClickListener = listener;
            return this;
        }

        public Builder setPositiveButton(int btntActive,
                android.content.DialogInterface.OnClickListener buttonClickListener) {
            // The resource text is cast to String here, as in the other int overloads.
            positiveButtonText = (String) mContext.getText(btntActive);
            positiveButtonClickListener = buttonClickListener;
            return this;
        }

        public Builder setPositiveButton(String btntActive,
                android.content.DialogInterface.OnClickListener buttonClickListener) {
            positiveButtonText = btntActive;
            positiveButtonClickListener = buttonClickListener;
            return this;
        }

        public Builder setNeutralButton(int btntActive,
                android.content.DialogInterface.OnClickListener buttonClickListener) {
            // Fills the neutral slot, which create shows only when this text is non-null.
            neturalButtonText = (String) mContext.getText(btntActive);
            neutralButtonClickListener = buttonClickListener;
            return this;
        }

        public Builder setNeutralButton(String btntActive,
                android.content.DialogInterface.OnClickListener buttonClickListener) {
            neturalButtonText = btntActive;
            neutralButtonClickListener = buttonClickListener;
            return this;
        }

        public Builder setNegativeButton(int btntActive,
                android.content.DialogInterface.OnClickListener buttonClickListener) {
            // The negative button id is looked up as R.id.negitive in create.
            negativeButtonText = (String) mContext.getText(btntActive);
            negativeButtonClickListener = buttonClickListener;
            return this;
        }

        public Builder setNegativeButton(String btntActive,
                android.content.DialogInterface.OnClickListener buttonClickListener) {
            negativeButtonText = btntActive;
            negativeButtonClickListener = buttonClickListener;
            return this;
        }

        /**
         * Sets the callback that will be called if the dialog is canceled.
         * 
         * @param onCancelListener The {@link android.content.DialogInterface.OnCancelListener} to use.
         * @return This builder.
         * @see #setCancelable(boolean)
         * @see #setOnDismissListener(android.content.DialogInterface.OnDismissListener)
         */
        public Builder setOnCancelListener(android.content.DialogInterface.OnCancelListener onCancelListener) {
            // Applied in create only when non-null and not for the progress type.
            mOnCancelListener = onCancelListener;
            return this;
        }

        /**
         * Sets the callback that will be called when the dialog is dismissed for any reason.
         * 
         * @param onDismissListener The {@link android.content.DialogInterface.OnDismissListener} to
         *            use.
         * @return This builder.
         */
        public Builder setOnDismissListener(OnDismissListener onDismissListener) {
            // Also applied only by create and skipped for the progress type.
            mOnDismissListener = onDismissListener;
            return this;
        }

        public BaseDialog create() {
            final BaseDialog dialog = new BaseDialog(mContext,
                    R.style.CustomDialogStyle);
            // Dims the window behind the dialog to 30 percent; FLAG_DIM_BEHIND turns the dimming
            // on.
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.dimAmount = 0.3f;
            dialog.getWindow().setAttributes(lp);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Applied before the layout so it holds for both the progress and the full path.
            dialog.setCancelable(cancelable);
            // Writing the default back means later create calls reuse the same layout id.
            if (layoutID == 0)
                layoutID = R.layout.dialog_custom_style;
            // Inflated with no parent, so the WRAP_CONTENT params given to addContentView size it.
            View layout = mInflater.inflate(layoutID, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            dotlineView = layout.findViewById(R.id.division_line);

            // An empty or null title leaves the title view with whatever text the layout holds.
            if (!TextUtils.isEmpty(title)) {
                ((TextView) layout.findViewById(R.id.title)).setText(title);
            }

            // The progress type returns after the title, so icon, buttons, message, items and both
            // listeners are never applied.
            if (type == ProgressDialog) {
                dialog.setContentView(layout);
                mBaseDialog = dialog;
                return dialog;
            }

            // The icon view is shown and given the drawable as its background only for a non-zero
            // id.
            if (mIconId != 0) {
                ((ImageView) layout.findViewById(R.id.icon)).setVisibility(View.VISIBLE);
                ((ImageView) layout.findViewById(R.id.icon)).setBackgroundResource(mIconId);
            }
            
            // Shown first, then shown or hidden again once the button texts are checked below.
            layout.findViewById(R.id.dialog_bottom).setVisibility(View.VISIBLE);

            // Clicking positive dismisses the dialog before its listener runs with
            // BUTTON_POSITIVE.
            if (positiveButtonText != null) {
                ((Button) layout.findViewById(R.id.positive))
                        .setText(positiveButtonText);
                ((Button) layout.findViewById(R.id.positive))
                        .setOnClickListener(new View.OnClickListener() {

                            public void onClick(View v) {
                                dialog.dismiss();
                                if (positiveButtonClickListener != null)
                                    positiveButtonClickListener
                                            .onClick(dialog, android.content.DialogInterface.BUTTON_POSITIVE);
                            }
                        });
            } else {
                // if no confirm button just set the visibility to GONE
                layout.findViewById(R.id.positive).setVisibility(
                        View.GONE);
            }

            // As with positive, the dialog is dismissed before the listener runs.
            if (neturalButtonText != null) {
                ((Button) layout.findViewById(R.id.neutral)).setText(neturalButtonText);
                ((Button) layout.findViewById(R.id.neutral)).setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        dialog.dismiss();
                        if (neutralButtonClickListener != null)
                            neutralButtonClickListener
                                    .onClick(dialog, android.content.DialogInterface.BUTTON_POSITIVE);
                    }
                });
            } else {
                // if no neutral button just set the visibility to GONE
                layout.findViewById(R.id.neutral).setVisibility(View.GONE);
            }
            
            // Unlike the other two buttons, the listener runs before dismiss, so it sees the
            // dialog still showing.
            if (negativeButtonText != null) {
                ((Button) layout.findViewById(R.id.negitive)).setText(negativeButtonText);
                ((Button) layout.findViewById(R.id.negitive)).setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        if (negativeButtonClickListener != null)
                            negativeButtonClickListener.onClick(dialog, android.content.DialogInterface.BUTTON_NEGATIVE);
                        dialog.dismiss();
                    }
                });
            } else {
                // if no negative button just set the visibility to GONE
                layout.findViewById(R.id.negitive).setVisibility(View.GONE);
            }
            
            // if all buttons is gone, can remove the dialog bottom
            if (positiveButtonText == null 
                    && neturalButtonText == null 
                    && negativeButtonText == null) {
                // With no button text at all the whole bottom bar is hidden; one text is enough to
                // keep it.
                layout.findViewById(R.id.dialog_bottom).setVisibility(View.GONE);
            } else {
               layout.findViewById(R.id.dialog_bottom).setVisibility(View.VISIBLE);
            }
            
            // set the dialog content
            if (message != null) {
                // show the message text
                ((TextView) layout.findViewById(R.id.content)).setText(message);
            } else if (contentView != null) {
                // if no message set
                // add the contentView to the dialog body
                ((LinearLayout) layout.findViewById(R.id.contentview)).removeAllViews();
                ((LinearLayout) layout.findViewById(R.id.contentview))
                        .addView(contentView, new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            
            // Items clear R.id.contentview, which removes any custom view added above; a message
            // lives in R.id.content and is untouched.
            if (mItems != null && mItems.length > 0) {
                ((LinearLayout) layout.findViewById(R.id.contentview)).removeAllViews();
                ((LinearLayout) layout.findViewById(R.id.contentview))
                    .addView(createListView(dialog), new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
                dotlineView.setVisibility(View.GONE);
            }
            
            // Checked after items, so an adapter replaces whatever the items step put into
            // R.id.contentview.
            if (mAdapter != null) {
                ((LinearLayout) layout.findViewById(R.id.contentview)).removeAllViews();
                ((LinearLayout) layout.findViewById(R.id.contentview))
                    .addView(createListView(dialog, mAdapter), new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
                dotlineView.setVisibility(View.GONE);
            }
                        
            // Set again after all the views are filled, and before the listeners are attached.
            dialog.setContentView(layout);
            
            // When a listener is null, the dialog keeps any listener it already had.
            if (mOnCancelListener != null) dialog.setOnCancelListener(mOnCancelListener);
            if (mOnDismissListener != null) dialog.setOnDismissListener(mOnDismissListener);
            
            // A later create overwrites this, so dismiss reaches only the newest dialog.
            mBaseDialog = dialog;
            return dialog;
        }

        public Builder show() {
            // Returns the builder rather than the dialog; closing it later goes through dismiss.
            create().show();
            return this;
        }
        
        public void dismiss() {
            // Does nothing before create has been called.
            if (mBaseDialog != null) {
                mBaseDialog.dismiss();
            }
        }
        
        private ListView createListView(final BaseDialog dialog) {
            return null;
        }
        
        private ListView createListView(final BaseDialog dialog, ListAdapter adapter) {
            return null;
        }
    }

}
