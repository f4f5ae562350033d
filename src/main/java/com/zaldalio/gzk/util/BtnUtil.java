/*
 * Styles a badge button from a count: -1 shows a blank red dot, 0 hides it, and positive counts
 * show the number capped at 99, so 150 shows "99+".
 */
package com.zaldalio.gzk.util;

import android.view.View;
import android.widget.Button;

import com.zaldalio.gzk.R;

public class BtnUtil {

	public static void setNum(Button button,int num) {
		if(num == -1){
			button.setVisibility(View.VISIBLE);
			button.setText("");
			button.setTextSize(1);
			button.setBackgroundResource(R.drawable.red_point);
		}else{
			if(num == 0){
				button.setVisibility(View.GONE);
			}else{
				button.setVisibility(View.VISIBLE);
				if(num > 99){
					button.setText("99+");
				}else{
					button.setText(num + "");
				}
				button.setTextSize(10);
				button.setBackgroundResource(R.drawable.unread_msg_indicator);
			}
		}
	}
}
