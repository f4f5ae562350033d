/*
 * Opens the patrol screen. On create it records the current company's OA address and cid in GInfo
 * through getUrl, starts the App's tracking for the user id, and runs the first data load behind a
 * progress dialog that either callback clears. getUrl builds an OA login URL that carries the
 * user's credentials, the company list, the version code and the language.
 */
package com.zaldalio.gzk;

import android.net.Uri;
import android.os.Bundle;

import com.zaldalio.gzk.dialog.ProgressDialog;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.net.RequestHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.pb.bean.LoginCompanyUserInfo;
import com.zaldalio.gzk.util.LogUtil;
import com.zaldalio.gzk.util.SystemUtility;
import com.zaldalio.gzk.util.ToastUtil;
import com.xdandroid.hellodaemon.IntentWrapper;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PatrolActivity extends BaseActivity {

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.doutTrack("====隐藏高级功能====");

        // Called with -1 for its effect on GInfo, which is storing the current OA base address and
        // cid; the returned URL is not kept.
        getUrl(-1);
        App app = (App) getApplicationContext();
        app.initBaiduTrack(GInfo.getInstance().uid);

        setContentView(R.layout.activity_patrol);

        final ProgressDialog progressDialog = ProgressDialog.getInstance(this);
        progressDialog.show("正在初始化数据");
        RequestHelper.firstInit(this, new ServerClient.ExcuteFinish() {
            @Override
            public void onFailed() {
                ProgressDialog.clearAll();
            }

            @Override
            public void onFinished(Object obj) {
                ProgressDialog.clearAll();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back presses go to IntentWrapper, and super is not called, so the default back handling
        // does not run.
        IntentWrapper.onBackPressed(this);
    }
    
    private String getUrl(int cid){
		String user = GInfo.getInstance().username;
		String baseUrl = null;
		// -1 selects the current company. Any other cid is looked up, and an unknown cid shows a
		// toast and returns null before GInfo is changed.
		if(cid == -1){
			cid = GInfo.getInstance().getCid(this);
			baseUrl = GInfo.getInstance().getOAUrl(this);
		}else{
			 baseUrl = GInfo.getInstance().getOAUrl(cid);
			 if(baseUrl == null){
				 ToastUtil.showToast("无法切换该公司");
				 return null;
			 }
		}
		String password = GInfo.getInstance().password;
		String companyList = "";
		JSONArray jsonArray = new JSONArray();
		List<LoginCompanyUserInfo> list = GInfo.getInstance().getCompanyList();
		// With no company list, companyList stays an empty string. Otherwise each entry becomes
		// {cid, short_name}, and an entry that fails to serialise is skipped.
		if(list != null){
			for(LoginCompanyUserInfo info : list){
				try {
					JSONObject json = new JSONObject();
					json.put("cid", info.m_cid);
					json.put("short_name", info.m_short_name);
					jsonArray.put(json);
				} catch (Exception e) {
				}
			}
			try {
				// The JSON array is URL-encoded as UTF-8 because it goes straight into the query
				// string; for example, [{"cid":7 becomes %5B%7B%22cid%22%3A7.
				companyList = URLEncoder.encode(jsonArray.toString(),"UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		String params = "user=" + Uri.encode(user) + "&password=" + Uri.encode(password) + "&cid=" + cid
				+ "&versionCode=" + SystemUtility.getVersionCode(this)
				+ "&machine=android" + "&companyList=" + companyList;
		// The time parameter carries the current milliseconds, so each call produces a different
		// URL.
		String url = baseUrl + "?" + params
				+ "&time=" + System.currentTimeMillis() + "&language="+ SystemUtility.getLanguage();

        // GInfo is updated only when a base address was found, so a failed cid lookup leaves the
        // previous OA address and cid in place.
        GInfo.getInstance().setOAUrl(baseUrl);
        GInfo.getInstance().currentOACid = cid;
		return url;
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
