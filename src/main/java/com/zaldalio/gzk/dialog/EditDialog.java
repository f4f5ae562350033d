/*
 * Dialog with a message, an editable tip field and either one or two buttons; its views are built
 * by init() from onCreate. The two-argument and isXunxian constructors show the single ok button,
 * and the four-argument one shows confirm and cancel with the given labels. Confirm and ok pass
 * the trimmed tip text to doConfirm, and cancel calls doCancel. None of these clicks dismisses the
 * dialog, and back and outside touches are disabled, so the listener must close it.
 */
package com.zaldalio.gzk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldalio.gzk.R;
import com.zaldalio.gzk.adapter.ImageAdapter;
import com.zaldalio.gzk.widget.HorizontalListView;

import java.util.List;

public class EditDialog extends Dialog{
	private Context context;
    /**
     * true selects the doubleLayout with confirm and cancel, and false selects the singleLayout
     * with ok.
     */
    private boolean showCancel = true;
    private String message;
    private String confirmButtonText;
    private String cancelButtonText;
    /**
     * When true, init shows the extra row holding the lineLength and extraTip fields and relabels
     * ok.
     */
    private boolean isXunxian = false;
    private ClickListenerInterface clickListenerInterface;
    EditText lineLength,extraTip;
    TextView tvTitle;
    private EditText tvTip;
	public EditDialog(Context context, String message) {
		super(context, R.style.CustomDialogStyle);
        setCanceledOnTouchOutside(false);
        this.context = context;
        this.message = message;
        this.showCancel = false;
	}
	
	public EditDialog(Context context,String message, String confirmButtonText,
            String cancelButtonText) {
        super(context, R.style.CustomDialogStyle);
        setCanceledOnTouchOutside(false);
        this.context = context;
        this.confirmButtonText = confirmButtonText;
        this.cancelButtonText = cancelButtonText;
        this.message = message;
        this.showCancel = true;
    }
	
	public EditDialog(Context context, String message,boolean isXunxian) {
		super(context, R.style.CustomDialogStyle);
        setCanceledOnTouchOutside(false);
        this.context = context;
        this.message = message;
        this.showCancel = false;
        this.isXunxian = isXunxian;
	}
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        init();
	}
	
    public void init() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.edit_dialog, null);
        // Dialog calls onCreate on its first show(), so the view fields returned by the getters
        // stay null until then.
        setContentView(view);

        LinearLayout doubleLayout = (LinearLayout) view
                .findViewById(R.id.doubleLayout);
        LinearLayout singleLayout = (LinearLayout) view
                .findViewById(R.id.singleLayout);
        listView = (HorizontalListView) view.findViewById(R.id.listView);
        tvTitle = (TextView) view.findViewById(R.id.title);
        TextView tvMessage = (TextView) view.findViewById(R.id.message);
        tvTip = (EditText) view.findViewById(R.id.tip);
        TextView tvConfirm = (TextView) view.findViewById(R.id.confirm);
        TextView tvCancel = (TextView) view.findViewById(R.id.cancel);
        TextView ok = (TextView) view.findViewById(R.id.ok);
        lineLength = (EditText) view.findViewById(R.id.lineLength);
        extraTip = (EditText) view.findViewById(R.id.extraTip);
        LinearLayout xunxianLayout = (LinearLayout) view.findViewById(R.id.xunxainLayout);
        if(isXunxian){
        	xunxianLayout.setVisibility(View.VISIBLE);
        	ok.setText("自拍");
        }else{
        	xunxianLayout.setVisibility(View.GONE);
        }
        if (showCancel) {
            doubleLayout.setVisibility(View.VISIBLE);
            singleLayout.setVisibility(View.GONE);
            tvConfirm.setText(confirmButtonText);
            tvCancel.setText(cancelButtonText);
        } else {
            doubleLayout.setVisibility(View.GONE);
            singleLayout.setVisibility(View.VISIBLE);
        }
        tvMessage.setText(message);
        tvConfirm.setOnClickListener(new clickListener());
        tvCancel.setOnClickListener(new clickListener());
        ok.setOnClickListener(new clickListener());
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Together with FLAG_DIM_BEHIND, content behind the dialog is darkened by 30%.
        lp.dimAmount = 0.3f;
        dialogWindow.setAttributes(lp);
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // With cancelling also disabled, back cannot close the dialog; only a dismiss call from
        // the click listener can.
        setCancelable(false);       
    }
    
    public EditText getLineLengthEditText(){
    	return lineLength;
    }
    
    public EditText getExtraTipEditText(){
    	return extraTip;
    }
    
    public EditText getTipEditText(){
    	return tvTip;
    }
    
    public TextView getTitleText(){
    	return tvTitle;
    }
    private HorizontalListView listView;
	/**
	 * listView is assigned in init(), so the dialog must have been shown before this is called.
	 */
	public void setList(List<String> list) {
		listView.setVisibility(View.VISIBLE);
		ImageAdapter adapter = new ImageAdapter(context, list);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The search key is consumed so it cannot act while the dialog is open.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            // 拦截SEARCH
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	
	public void setClicklistener(ClickListenerInterface clickListenerInterface) {
        this.clickListenerInterface = clickListenerInterface;
    }
	
	/**
	 * Each button gets its own instance, but they share this one switch on the view id.
	 */
	private class clickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
            case R.id.confirm:
            case R.id.ok:
                if (clickListenerInterface != null) {
                    // The tip text is trimmed, so "  abc " arrives as "abc", and a blank field
                    // arrives as an empty string.
                    clickListenerInterface.doConfirm(tvTip.getText().toString().trim());
                }
                break;
            case R.id.cancel:
                if (clickListenerInterface != null) {
                    clickListenerInterface.doCancel();
                }
                break;
            }
        }
    }

    public interface ClickListenerInterface {
        public void doConfirm(String content);

        public void doCancel();
    }
}
