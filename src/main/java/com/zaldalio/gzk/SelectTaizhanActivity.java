/*
 * Shows a three-level picker of Daqu, Weihuqu and Taizhan names built from App.DaquList and
 * reports the chosen names and ids. When App.DaquList is empty, it fetches the hierarchy from the
 * server, falls back to the local cache on failure, and then builds and shows the picker. A
 * selection is returned as an activity result when the from extra equals
 * AddCoordinateActivity.SELECT_TAIZHAN_TYPE, and otherwise as a JSON object passed to
 * BrowserWindow's callback. Dismissing the picker finishes the activity.
 */
package com.zaldalio.gzk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnDismissListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.zaldalio.gzk.bean.Daqu;
import com.zaldalio.gzk.bean.Taizhan;
import com.zaldalio.gzk.bean.Weihuqu;
import com.zaldalio.gzk.customer.bean.GetBean;
import com.zaldalio.gzk.customer.bean.ResultBean;
import com.zaldalio.gzk.dialog.BrowserWindow;
import com.zaldalio.gzk.dialog.ProgressDialog;
import com.zaldalio.gzk.net.RequestPostHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.util.CacheUtil;
import com.zaldalio.gzk.util.LogUtil;
import com.zaldalio.gzk.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 选择台站界面
public class SelectTaizhanActivity extends Activity {

    Context mContext;
    /**
     * Caller-supplied value echoed back in the JSON callback.
     */
    String funcIndex;
    /**
     * Decides how setTaizhan returns the selection.
     */
    String from;
    /**
     * Parallel picker data: options2Items.get(i) holds the Weihuqu names of Daqu i, and
     * options3Items.get(i).get(j) holds the Taizhan names of Weihuqu j in that Daqu.
     */
    ArrayList<String> options1Items;
    ArrayList<ArrayList<String>> options2Items;
    ArrayList<ArrayList<ArrayList<String>>> options3Items;

    /**
     * Names chosen in the picker; setTaizhan maps them back to ids.
     */
    String daquItem1;
    String daquItem2;
    String daquItem3;

    OptionsPickerView pvOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        funcIndex = getIntent().getStringExtra("funcIndex");
        from = getIntent().getStringExtra("from");

        options1Items = new ArrayList<>();
        options2Items = new ArrayList<>();
        options3Items = new ArrayList<>();

        initPvOptionsData();
        initPvOptions();

        // Every level gets one entry per Daqu, so these lists are empty exactly when App.DaquList
        // was empty, and only then is a load started.
        if (options1Items.size() <=0 || options2Items.size()<=0 || options3Items.size()<=0) {
            loadData();
        } else {
            pvOptions.show();
        }
    }

    private void initPvOptionsData() {

        // Appends in App.DaquList order. A Daqu A whose only Weihuqu W has Taizhan T1 and T2 gives
        // options1Items [A], options2Items [[W]] and options3Items [[[T1, T2]]].
        for (int i=0; i < App.DaquList.size(); i++) {
            Daqu ds = App.DaquList.get(i);
            options1Items.add(ds.name);

            ArrayList<String> secondItems = new ArrayList<>();
            ArrayList<ArrayList<String>> options3list = new ArrayList<>();

            for (int j=0; j < ds.items.size(); j++) {
                ArrayList<String> ts = new ArrayList<>();
                Weihuqu wh = ds.items.get(j);
                secondItems.add(wh.name);

                for (int k=0; k < wh.items.size(); k++) {
                    ts.add(wh.items.get(k).name);
                }
                options3list.add(ts);
            }
            options2Items.add(secondItems);
            options3Items.add(options3list);
        }
    }

    private void initPvOptions() {
        pvOptions = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                // The picker reports indexes, which are turned into names through the same nested
                // lists that were given to setPicker.
                daquItem1 = options1Items.get(options1);
                daquItem2 = options2Items.get(options1).get(options2);
                daquItem3 = options3Items.get(options1).get(options2).get(options3);

                setTaizhan();
                onBackPressed();
            }
        }).build();
        // Any dismissal, including the one after a selection, finishes the activity, so the screen
        // closes together with the picker.
        pvOptions.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(Object o) {
                SelectTaizhanActivity.this.finish();
            }
        });
        // With no data, the picker is built but given no options; dealAllRequestData calls this
        // again after loading.
        if (options1Items.size() <=0 || options2Items.size()<=0 || options3Items.size()<=0)
            return;
        pvOptions.setPicker(options1Items, options2Items, options3Items);
        pvOptions.setSelectOptions(0, 0, 0);
    }

    /**
     * Resolves ids by name: the first Daqu whose name matches, then the first matching Weihuqu
     * inside it, then the matching Taizhan. Any level not found stays -1, so if Daqu A and Weihuqu
     * W match but no Taizhan T9 exists, only taizhan_id is -1.
     */
    private void setTaizhan() {
        int daqu_id=-1;
        int weihuqu_id=-1;
        int taizhan_id=-1;

        for (int i=0; i < App.DaquList.size(); i++) {
            Daqu ds = App.DaquList.get(i);
            if (!ds.name.equals(daquItem1))
                continue;
            daqu_id = ds.id;
            for (int j=0; j < ds.items.size(); j++) {
                Weihuqu wh = ds.items.get(j);
                if (!wh.name.equals(daquItem2))
                    continue;
                weihuqu_id=wh.id;
                for (int k=0; k < wh.items.size(); k++) {
                    Taizhan tz = wh.items.get(k);
                    if (tz.name.equals(daquItem3)) {
                        taizhan_id = tz.id;
                        break;
                    }
                }
                break;
            }
            break;
        }

        if (AddCoordinateActivity.SELECT_TAIZHAN_TYPE.equals(from)) {
            Intent mIntent = new Intent();
            mIntent.putExtra("daqu_id", daqu_id);
            mIntent.putExtra("daqu_name",daquItem1);
            mIntent.putExtra("weihuqu_id", weihuqu_id);
            mIntent.putExtra("weihuqu_name",daquItem2);
            mIntent.putExtra("taizhan_id", taizhan_id);
            mIntent.putExtra("taizhan_name",daquItem3);

            setResult(RESULT_OK, mIntent);
        } else {
            // A JSONException here is only printed, so the callback still receives whatever keys
            // were already set.
            JSONObject taizhanObj = new JSONObject();
            try {
                taizhanObj.put("funcIndex",funcIndex);
                taizhanObj.put("daqu_id", daqu_id);
                taizhanObj.put("daqu_name",daquItem1);
                taizhanObj.put("weihuqu_id", weihuqu_id);
                taizhanObj.put("weihuqu_name",daquItem2);
                taizhanObj.put("taizhan_id", taizhan_id);
                taizhanObj.put("taizhan_name",daquItem3);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LogUtil.doutTrack("选择台站js ="+taizhanObj.toString());

            BrowserWindow.getInstance().runCallbackFunc(taizhanObj);
        }
    }

    /**
     * Requests data only while App.DaquList is empty.
     */
    private void loadData() {
        if (App.DaquList.size() == 0)
            getDaqu();
    }

    // 获取大区、维护区、台站信息
    private void getDaqu() {
        // Asks for the daqu_weihuqu_taizhan table from row 0 with a row count of 100000, so a
        // single request covers up to that many rows.
        GetBean mGetBean = new GetBean();
        mGetBean.tableName = "daqu_weihuqu_taizhan";
        mGetBean.beginRow = 0;
        mGetBean.rowCount = 100000;
        RequestPostHelper.getTableInfoContent(mContext, mGetBean, new ServerClient.ExcuteFinish() {

            @Override
            public void onFinished(Object result) {
                LogUtil.doutTrack("大区-dataArray-param:"+result);
                try {
                    ResultBean.Result[] results = ResultBean.getResult(result);
                    if (results != null && results.length > 0) {

                        Map<String, Integer> nameToIdMap = results[0].map;
                        JSONArray dataArray = results[0].dataArray;
                        if (dataArray != null && dataArray.length() > 0) {
                            App.DaquList.clear();
                            // The hierarchy arrives as JSON text in the first cell of the first
                            // row of dataArray and is parsed into Daqu objects with fastjson. The
                            // result replaces App.DaquList and is saved to the cache that onFailed
                            // reads.
                            List<Daqu> mArray = com.alibaba.fastjson.JSONArray.parseArray(
                                    ((JSONArray) dataArray.get(0)).optString(0), Daqu.class);
                            App.DaquList.addAll(mArray);
                            CacheUtil.save(mContext, CacheUtil.TYPE_DAQU ,CacheUtil.TYPE_DAQU_NAME ,App.DaquList);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Runs whether or not parsing succeeded, so an empty result still reaches the
                // toast-and-finish path.
                dealAllRequestData();
            }

            @Override
            public void onFailed() {
                ToastUtil.showToast("请求失败");
                LogUtil.doutTrack("请求台站数据失败");
                App.DaquList.clear();
                // After a failed request, the last cached hierarchy is used instead, if one was
                // saved.
                List<Daqu> daqu = (List<Daqu>) CacheUtil.readCache(mContext, CacheUtil.TYPE_DAQU , CacheUtil.TYPE_DAQU_NAME);
                if (daqu != null) {
                    App.DaquList.addAll(daqu);
                }
                dealAllRequestData();
            }
        });
    }

    private void dealAllRequestData() {
        // An empty hierarchy closes the screen after a toast.
        if (App.DaquList.size() == 0) {
            ToastUtil.showToast("暂无台站");
            finish();
        }
        ProgressDialog.clearAll();

        // The picker is rebuilt only when App.ZhongjiduanList also has entries; otherwise the
        // progress dialogs are cleared and no picker appears.
        if (App.DaquList.size() > 0 && App.ZhongjiduanList.size() > 0) {
            initPvOptionsData();
            initPvOptions();
            if (options1Items.size() > 0 && options2Items.size() > 0 && options3Items.size() > 0) {
                pvOptions.show();
            }
            pvOptions.show();
        }
    }

}
