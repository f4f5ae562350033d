/*
 * Relays results as broadcasts. A request code picks the action string, and parserIntent copies
 * the extras that belong to that code from the incoming intent onto a new broadcast tagged with
 * REQUEST_CODE. Codes without an action send nothing.
 */
package com.zaldalio.gzk.util;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

public class IntentParser {
	
	public static final int CUSTOMER_LIST_REFRESH = 1;
	
	public static final int CUSTOMER_LIST_TO_CUSTOMER = 2;
	
	public static final int CUSTOMER_DETAIL_TO_CUSTOMER = 3;
	
	public static final int CUSTOMER_DETAIL_TO_TIME = 4;
	
	public static final int CUSTOMER_DETAIL_TO_QIANDAO = 5;
	
	public static final int CUSTOMER_DETAIL_TO_MAP = 6;
	
	public static final int BROWSER_LIST_DIALOG_DATE_START = 7;
	
	public static final int BROWSER_LIST_DIALOG_DATE_END = 8;
	
	/**
	 * The incoming intent is read only in the cases that copy extras; any exception ends the call
	 * quietly.
	 */
	public static void parserIntent(Context context, int requestCode, Intent intent) {
		try {
			String action = getAction(requestCode);
			if(action == null) {
				return;
			}
			
			Intent resultIntent = new Intent(action);
			resultIntent.putExtra("REQUEST_CODE", requestCode);
			
			// The refresh code and code 11 carry only REQUEST_CODE. The date codes copy year,
			// month and day, each 0 when absent, and code 10 forwards the intent's data URI as
			// URI.
			switch(requestCode) {
				case CUSTOMER_LIST_REFRESH:
					
					break;
					
				case CUSTOMER_LIST_TO_CUSTOMER:
					resultIntent.putExtra("CUSTOMER_BEAN", intent.getSerializableExtra("CUSTOMER_BEAN"));
					break;
				case CUSTOMER_DETAIL_TO_CUSTOMER:
					resultIntent.putExtra("CUSTOMER_BEAN", intent.getSerializableExtra("CUSTOMER_BEAN"));
					break;
					
				case CUSTOMER_DETAIL_TO_TIME:
				case BROWSER_LIST_DIALOG_DATE_START:
				case BROWSER_LIST_DIALOG_DATE_END:
					resultIntent.putExtra("year", intent.getIntExtra("year", 0));
					resultIntent.putExtra("month", intent.getIntExtra("month", 0));
					resultIntent.putExtra("day", intent.getIntExtra("day", 0));
					break;
					
				case CUSTOMER_DETAIL_TO_QIANDAO:
					resultIntent.putExtra("QIANDAO_ID", intent.getIntExtra("QIANDAO_ID", 0));
					resultIntent.putExtra("ADDRESS", intent.getStringExtra("ADDRESS"));
					break;
					
				case CUSTOMER_DETAIL_TO_MAP:
					resultIntent.putExtra("POI_INFO", (Parcelable) intent.getParcelableExtra("POI_INFO"));
					break;
					
				case 10:
					resultIntent.putExtra("URI", intent.getData());
					break;
					
				case 11:
					
					break;
			}
			
			context.sendBroadcast(resultIntent);
		} catch(Exception e) {
			
		}
	}
	
	/**
	 * Sends the same action and code as parserIntent does for CUSTOMER_LIST_REFRESH, but needs no
	 * source intent.
	 */
	public static void sendToCustomerList(Context context) {
		Intent intent = new Intent("com.zaldalio.gzk.customer.CustomerListActivity");
		intent.putExtra("REQUEST_CODE", CUSTOMER_LIST_REFRESH);
		context.sendBroadcast(intent);
	}
	
	/**
	 * Returns null for any code not listed, such as 9, which makes parserIntent return without
	 * broadcasting.
	 */
	private static String getAction(int requestCode) {
		String action = null;
		
		switch(requestCode) {
			case CUSTOMER_LIST_REFRESH:
			case CUSTOMER_LIST_TO_CUSTOMER:	
				action = "com.zaldalio.gzk.customer.CustomerListActivity";
				break;
			
			case CUSTOMER_DETAIL_TO_CUSTOMER:
			case CUSTOMER_DETAIL_TO_TIME:
			case CUSTOMER_DETAIL_TO_QIANDAO:
			case CUSTOMER_DETAIL_TO_MAP:
			case 10:
			case 11:
				action = "com.zaldalio.gzk.customer.CustomerDetailActivity";
				break;
				
			case BROWSER_LIST_DIALOG_DATE_START:
			case BROWSER_LIST_DIALOG_DATE_END:
				action = "com.zaldalio.gzk.dialog.BrowserListDialog";
				break;
		}
		
		return action;
	}
}
