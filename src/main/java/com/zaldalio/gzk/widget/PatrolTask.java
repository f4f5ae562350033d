/*
 * Lets the user pick a three-level station, then a Zhongjiduan and a Duanluo from two spinners,
 * plus a travel mode, and records every choice in one Xunxianjihua object that is later checked
 * and handed to StartPatrolActivity. The station picker is built from App.DaquList, and the
 * Zhongjiduan spinner is filtered from App.ZhongjiduanList by the chosen Taizhan. The Duanluo
 * spinner is filled from App.DuanluoList, which is refilled either from the per-Zhongjiduan cache
 * in App.duanluoMap or from a server request. When the station data is missing, loadData fires one
 * or two requests, and a CountDownLatch makes only the last callback to finish rebuild and show
 * the picker. Starting a patrol first asks for location, storage and camera permissions, then runs
 * a chain of checks. When an existing plan's mode, station, Zhongjiduan or Duanluo was changed, a
 * written remark is required first.
 */
package com.zaldalio.gzk.widget;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.zaldalio.gzk.App;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.StartPatrolActivity;
import com.zaldalio.gzk.bean.Daqu;
import com.zaldalio.gzk.bean.Duanluo;
import com.zaldalio.gzk.bean.Taizhan;
import com.zaldalio.gzk.bean.Weihuqu;
import com.zaldalio.gzk.bean.Xunxianjihua;
import com.zaldalio.gzk.bean.Zhongjiduan;
import com.zaldalio.gzk.customer.bean.GetBean;
import com.zaldalio.gzk.customer.bean.ResultBean;
import com.zaldalio.gzk.dialog.EditDialog;
import com.zaldalio.gzk.dialog.ProgressDialog;
import com.zaldalio.gzk.net.RequestPostHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.util.CacheUtil;
import com.zaldalio.gzk.util.LogUtil;
import com.zaldalio.gzk.util.TimeUtil;
import com.zaldalio.gzk.util.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * A compound view that inflates its own layout and keeps its selection state in the xunxianjihua
 * field; it needs an Activity context because it starts activities, calls onBackPressed and
 * requests permissions through that context.
 */
public class PatrolTask extends LinearLayout implements View.OnClickListener {
    // View
    TextView date, duoluoTv, area, completePatrol;
    /**
     * relayOff lists Zhongjiduan names and part lists Duanluo names; each spinner's listener maps
     * the selected name back to an object in App's lists.
     */
    Spinner relayOff, part;
    Button startPatrol;
    RadioGroup way;
    /**
     * These four buttons are kept mutually exclusive by hand in onClick and setXunxianjihua rather
     * than by the RadioGroup.
     */
    RadioButton walk, drive, mix,ride;

    // Param
    Context context;
    final String TAG = "PatrolTask";
    /**
     * The relayOff adapter wraps this same list, so clearing and refilling it and then calling
     * notifyDataSetChanged updates the spinner without a new adapter.
     */
    List<String> zhongjiduanNames = new ArrayList<>();
    /**
     * resetPart swaps this field for a fresh list together with a fresh adapter, so the list and
     * duanluoAdapter must always be replaced as a pair.
     */
    List<String> duanluoNames = new ArrayList<>();
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Collects every selection made in this view; status 0 means the plan is still editable, and
     * the spinner listeners ignore changes for any other status.
     */
    Xunxianjihua xunxianjihua = new Xunxianjihua();

    ArrayAdapter<String> zhongjiduanAdapter, duanluoAdapter;
    /**
     * Sized in loadData to the number of requests in flight; each request callback counts down
     * once, and dealAllRequestData acts only when the count reaches zero.
     */
    CountDownLatch loadDataCountDownLatch;

    /**
     * Inflates nothing and leaves all view fields unset; only the two-argument constructor, used
     * when inflating from XML, builds the working widget.
     */
    public PatrolTask(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Sets the date and walking-mode defaults, builds the picker data, inflates and binds views,
     * then wires listeners and empty adapters.
     */
    public PatrolTask(final Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // riqi is later compared with today's date in startPatrol, so a view left open past
        // midnight refuses to start until reloaded.
        xunxianjihua.riqi = TimeUtil.getTodayFormat();
        xunxianjihua.jihuaxunxianfangshi = "徒步";
        // options1Items and the other picker lists are declared lower in the class, but their
        // initializers have already run here, because Java runs all field initializers before the
        // constructor body.
        initPvOptionsData();
        LayoutInflater.from(context).inflate(R.layout.layout_controls_patrol, this, true);
        date = findViewById(R.id.date);
        duoluoTv = findViewById(R.id.duoluoTv);
        area = findViewById(R.id.area);
        relayOff = findViewById(R.id.relayOff);
        part = findViewById(R.id.part);
        startPatrol = findViewById(R.id.startPatrol);
        way = findViewById(R.id.way);
        drive = findViewById(R.id.drive);
        walk = findViewById(R.id.walk);
        mix = findViewById(R.id.mix);
        ride =  findViewById(R.id.ride);
        completePatrol = findViewById(R.id.completePatrol);

        // Removing the key listener stops keyboard editing, so the area field only acts as a tap
        // target for the picker.
        area.setKeyListener(null);
        area.setOnClickListener(this);
        startPatrol.setOnClickListener(this);

        // 自定义属性
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomPatrolTask);
        // No custom attribute is read; the array is only obtained and recycled.
        if (typedArray != null)
            typedArray.recycle();

        date.setText(format.format(new Date()));
        relayOff.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // setXunxianjihua calls setSelection on this spinner for loaded plans; this guard
                // keeps that call from resetting the Duanluo list of a plan that is already
                // running, paused or finished.
                if (xunxianjihua.status != 0)
                    return;

                LogUtil.doutTrack("PatrolTask" + "-relayOff" + ":pos=" + position);
                // Matching is by name, so if two Zhongjiduan share a name the first one in
                // App.ZhongjiduanList wins.
                String zhongjiduanName = zhongjiduanNames.get(position);
                Zhongjiduan zhongjiduan = null;
                for (int i = 0; i < App.ZhongjiduanList.size(); i++) {
                    Zhongjiduan zhongjiduanItem = App.ZhongjiduanList.get(i);
                    if (zhongjiduanItem.name.equals(zhongjiduanName)) {
                        zhongjiduan = zhongjiduanItem;
                        break;
                    }
                }

                // The old Duanluo names are cleared before the new list is loaded, so no names
                // from the previous Zhongjiduan stay selectable while the request runs.
                duoluoTv.setText("");
                duoluoTv.setVisibility(View.VISIBLE);
                resetPart();
                // When no Zhongjiduan matches the name, the ids from the previous selection stay
                // in place.
                if (xunxianjihua != null && zhongjiduan != null) {
                    xunxianjihua.zhongjiduanName = zhongjiduan.name;
                    xunxianjihua.zhongjiduanId = zhongjiduan.id;
                }

                // 如果有缓存，则先显示；如果没有，再去请求
                LogUtil.doutTrack("===中继断缓存=" + App.duanluoMap);
                // On a cache hit the cached list is copied into App.DuanluoList, because
                // dealDuanluo reads only that shared list.
                if (zhongjiduan != null && App.duanluoMap.containsKey(zhongjiduan.id)) {
                    LogUtil.doutTrack("===缓存包含中继断id=" + (zhongjiduan.id));
                    duoluoTv.setVisibility(View.GONE);
                    App.DuanluoList.clear();
                    App.DuanluoList.addAll(App.duanluoMap.get(zhongjiduan.id));
                    dealDuanluo(zhongjiduan.id);
                } else {
                    LogUtil.doutTrack("===缓存不包含中继断id=" + (zhongjiduan.id));
                    // false means the Duanluo dropdown is not opened automatically when the
                    // response arrives.
                    getDuanluoList(context, zhongjiduan.id, zhongjiduan.name, false);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // After setXunxianjihua the label shows only the plan's Duanluo name; tapping it loads the
        // full Duanluo list of the current Zhongjiduan and opens the dropdown, at once from cache
        // or after the request finishes.
        duoluoTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                duoluoTv.setVisibility(View.GONE);
                resetPart();
                if (App.duanluoMap.containsKey(xunxianjihua.zhongjiduanId)) {
                    App.DuanluoList.clear();
                    App.DuanluoList.addAll(App.duanluoMap.get(xunxianjihua.zhongjiduanId));
                    dealDuanluo(xunxianjihua.zhongjiduanId);
                    part.performClick();
                } else {
                    getDuanluoList(context, xunxianjihua.zhongjiduanId, xunxianjihua.zhongjiduanName, true);
                }
            }
        });

        part.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Same lock as for relayOff: only a plan with status 0 may have its Duanluo
                // changed.
                if (xunxianjihua.status != 0)
                    return;

                Log.i(TAG + "-part", "pos=" + position);
                String duanluoName = duanluoNames.get(position);
                Duanluo duanluo = null;
                for (int i = 0; i < App.DuanluoList.size(); i++) {
                    Duanluo duanluoItem = App.DuanluoList.get(i);
                    if (duanluoItem.name.equals(duanluoName)) {
                        duanluo = duanluoItem;
                        break;
                    }
                }

                // The length value changijdu is copied with the id and name, so all three always
                // come from the same Duanluo object.
                if (xunxianjihua != null && duanluo != null) {
                    xunxianjihua.duanluoName = duanluo.name;
                    xunxianjihua.duanluoId = duanluo.id;
                    xunxianjihua.changdu = duanluo.changdu;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        initPvOptions();
        // zhongjiduanNames is still empty here; it gets its entries when a station is picked or a
        // plan is loaded.
        zhongjiduanAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, zhongjiduanNames);
        zhongjiduanAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        relayOff.setAdapter(zhongjiduanAdapter);

        // Gives the part spinner an empty adapter, so duanluoAdapter is never null when
        // setXunxianjihua calls notifyDataSetChanged on it.
        resetPart();

        walk.setOnClickListener(this);
        drive.setOnClickListener(this);
        mix.setOnClickListener(this);
        ride.setOnClickListener(this);
    }

    /**
     * Flattens the Daqu, Weihuqu, Taizhan tree into the three parallel lists the picker needs. For
     * one Daqu A holding W1 with T1 and T2 and W2 with T3, the result is options1Items [A],
     * options2Items [[W1, W2]] and options3Items [[[T1, T2], [T3]]]. Index i in the first list
     * therefore matches index i in the other two.
     */
    private void initPvOptionsData() {
        for (int i = 0; i < App.DaquList.size(); i++) {
            Daqu daqu = App.DaquList.get(i);
            options1Items.add(daqu.name);
            ArrayList<String> weihuquItems = new ArrayList<>();
            ArrayList<ArrayList<String>> taizhanItems = new ArrayList<>();
            for (int j = 0; j < daqu.items.size(); j++) {
                ArrayList<String> taizhans = new ArrayList<>();
                Weihuqu weihuqu = daqu.items.get(j);
                weihuquItems.add(weihuqu.name);
                for (int k = 0; k < weihuqu.items.size(); k++) {
                    taizhans.add(weihuqu.items.get(k).name);
                }
                taizhanItems.add(taizhans);
            }
            options2Items.add(weihuquItems);
            options3Items.add(taizhanItems);
        }
    }

    /**
     * Built by initPvOptions and rebuilt by dealAllRequestData after fresh data arrives.
     */
    OptionsPickerView pvOptions;
    ArrayList<String> options1Items = new ArrayList<>();
    ArrayList<ArrayList<String>> options2Items = new ArrayList<>();
    ArrayList<ArrayList<ArrayList<String>>> options3Items = new ArrayList<>();

    /**
     * Creates the picker; its callback turns the three chosen indexes back into names, stores them
     * with their ids and refills the Zhongjiduan spinner.
     */
    private void initPvOptions() {
        //条件选择器初始化
        pvOptions = new OptionsPickerBuilder(context, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                String tx1 = options1Items.get(options1);
                // Nested lookups rely on the parallel layout built by initPvOptionsData, where
                // options2Items.get(options1) belongs to the Daqu at options1.
                String tx2 = options2Items.get(options1).get(options2);
                String tx3 = options3Items.get(options1).get(options2).get(options3);
                String result = tx1 + "-" + tx2 + "-" + tx3;
                // Picking the same station again changes nothing, so the Zhongjiduan and Duanluo
                // already chosen are kept.
                if (!result.equals(area.getText().toString())) {
                    area.setText(result);
                    zhongjiduanNames.clear();

                    for (int i = 0; i < App.ZhongjiduanList.size(); i++) {
                        Zhongjiduan zhongjiduan = App.ZhongjiduanList.get(i);
                        // A Zhongjiduan is offered when either of its two end stations has the
                        // picked Taizhan name.
                        if (zhongjiduan.fromTaizhanName.equals(tx3) || zhongjiduan.toTaizhanName.equals(tx3))
                            zhongjiduanNames.add(zhongjiduan.name);
                    }

                    duanluoNames.clear();

                    if (xunxianjihua != null) {
                        xunxianjihua.daquName = tx1;
                        xunxianjihua.weihuquName = tx2;
                        xunxianjihua.taizhanName = tx3;
                        // 中继段及基准量默认给空
                        xunxianjihua.zhongjiduanId = -1;
                        xunxianjihua.zhongjiduanName = "";
                        xunxianjihua.duanluoId = -1;
                        xunxianjihua.duanluoName = "";

                        // Ids are resolved by walking the tree by name and taking the first match
                        // at each level; the breaks stop the walk once the Taizhan is found under
                        // the matching Weihuqu and Daqu.
                        for (int i = 0; i < App.DaquList.size(); i++) {
                            Daqu daqu = App.DaquList.get(i);
                            if (daqu.name.equals(xunxianjihua.daquName)) {
                                xunxianjihua.daquId = daqu.id;
                                for (int j = 0; j < daqu.items.size(); j++) {
                                    Weihuqu weihuqu = daqu.items.get(j);
                                    if (weihuqu.name.equals(xunxianjihua.weihuquName)) {
                                        xunxianjihua.weihuquId = weihuqu.id;
                                        for (int k = 0; k < weihuqu.items.size(); k++) {
                                            Taizhan taizhan = weihuqu.items.get(k);
                                            if (taizhan.name.equals(xunxianjihua.taizhanName)) {
                                                xunxianjihua.taizhanId = taizhan.id;
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                    }

                    // A new adapter over the same refilled list also resets the spinner's
                    // selection to the start of the new list.
                    zhongjiduanAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, zhongjiduanNames);
                    zhongjiduanAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    relayOff.setAdapter(zhongjiduanAdapter);
                    zhongjiduanAdapter.notifyDataSetChanged();

                    resetPart();
                }
            }
        }).build();

        // setPicker is called only when all three lists have data; the area tap checks the same
        // condition before showing the picker.
        if (options1Items.size() > 0 && options2Items.size() > 0 && options3Items.size() > 0) {
            pvOptions.setPicker(options1Items, options2Items, options3Items);//三级选择器
            pvOptions.setSelectOptions(0, 0, 0); // 默认选中项
        }
    }

    /**
     * Appends the names of the Duanluo in App.DuanluoList that belong to the given Zhongjiduan to
     * duanluoNames, which resetPart has normally just emptied. It then binds a new adapter and, if
     * the plan's current duanluoName is in the list, selects it again.
     */
    private void dealDuanluo(int zhongjiduanId) {
        for (int i = 0; i < App.DuanluoList.size(); i++) {
            Duanluo duanluo = App.DuanluoList.get(i);
            if (duanluo.zhongjiduanId == zhongjiduanId)
                duanluoNames.add(duanluo.name);
        }

        duanluoAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, duanluoNames);
        duanluoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        part.setAdapter(duanluoAdapter);

        duanluoAdapter.notifyDataSetChanged();

        if (xunxianjihua != null) {
            // indexOf returns -1 when the stored name is missing, and in that case the spinner
            // keeps its default position.
            int index = duanluoNames.indexOf(xunxianjihua.duanluoName);
            if (index >= 0)
                part.setSelection(index);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.area:
                // Without picker data the tap starts loading instead; once every request has
                // finished, dealAllRequestData shows the picker.
                if (options1Items.size() > 0 && options2Items.size() > 0 && options3Items.size() > 0) {
                    pvOptions.show();
                } else {
                    loadData();
                }
                break;
            case R.id.startPatrol:
                // 权限请求
                checkPerms();
                break;
            case R.id.walk:
                // Each mode button unchecks the others and writes both the planned and the actual
                // mode, so the two fields stay equal after a manual change.
                walk.setChecked(true);
                drive.setChecked(false);
                mix.setChecked(false);
                ride.setChecked(false);
                if (xunxianjihua != null) {
                    xunxianjihua.jihuaxunxianfangshi = "徒步";
                    xunxianjihua.xunxianfangshi = "徒步";
                }
                break;
            case R.id.drive:
                walk.setChecked(false);
                drive.setChecked(true);
                ride.setChecked(false);
                if (xunxianjihua != null){
                    xunxianjihua.jihuaxunxianfangshi = "机动化";
                    xunxianjihua.xunxianfangshi = "机动化";
                }

                break;
            case R.id.mix:
                walk.setChecked(false);
                drive.setChecked(false);
                ride.setChecked(false);
                mix.setChecked(true);
                if (xunxianjihua != null){
                    xunxianjihua.jihuaxunxianfangshi = "混合";
                    xunxianjihua.xunxianfangshi = "混合";
                }
                break;
            case R.id.ride:
                walk.setChecked(false);
                drive.setChecked(false);
                mix.setChecked(false);
                ride.setChecked(true);
                if (xunxianjihua != null){
                    xunxianjihua.jihuaxunxianfangshi = "乘车";
                    xunxianjihua.xunxianfangshi = "乘车";
                }
                break;
        }
    }

    /**
     * Runs a chain of checks, each showing a toast and returning on failure, then stores the plan
     * in App.curXunxian and opens StartPatrolActivity, possibly after a remark dialog.
     */
    private void startPatrol() {
        // A plan whose riqi is not today's date cannot be started from this view.
        if (!TimeUtil.getTodayFormat().equals(xunxianjihua.riqi)) {
            ToastUtil.showToast("巡线日期不合法，请刷新数据");
            return;
        }

        // 是否可以开始巡线
        if (xunxianjihua.status == 0 && ((App) context.getApplicationContext()).curXunxianStatus != 0) {
            ToastUtil.showToast("当前有未结束巡线");
            return;
        }

        if (TextUtils.isEmpty(area.getText().toString())) {
            ToastUtil.showToast("台站不能为空");
            return;
        }

        // A spinner with an empty adapter returns null here, so each list needs at least one
        // entry.
        if (relayOff.getSelectedItem() == null) {
            ToastUtil.showToast("中继段不能为空");
            return;
        }
        if (part.getSelectedItem() == null) {
            ToastUtil.showToast("基准量不能为空");
            return;
        }

        if (App.DaquList.size() == 0) {
            ToastUtil.showToast("台站数据异常，请刷新后重试");
            return;
        }

        if (App.ZhongjiduanList.size() == 0) {
            ToastUtil.showToast("中继段数据异常,请刷新后重试");
            return;
        }

        // Catches the -1 and empty defaults set when the station changed but no Zhongjiduan or
        // Duanluo was resolved.
        if (TextUtils.isEmpty(xunxianjihua.zhongjiduanName)
                || TextUtils.isEmpty(xunxianjihua.duanluoName)
                || xunxianjihua.zhongjiduanId < 0
                || xunxianjihua.duanluoId < 0) {
            ToastUtil.showToast("数据异常,请刷新后重试");
            return;
        }


        LogUtil.doutTrack("=====点击开始巡线");
        ((App) App.gContext).curXunxian = xunxianjihua;
        // 清除缓存的起始位置
        if (xunxianjihua.status == 0 && ((App) App.gContext).trackConf.contains("startPoint")) {
            SharedPreferences.Editor editor = ((App) App.gContext).trackConf.edit();
            editor.remove("startPoint");
            editor.apply();
        }

        // With id 0 or a non-zero status the activity opens directly and App records this status;
        // with id 0 the hosting Activity is also closed through onBackPressed.
        if (xunxianjihua.id == 0 || xunxianjihua.status != 0) {
            ((App) context.getApplicationContext()).curXunxianStatus = xunxianjihua.status;

            Intent intent = new Intent(context, StartPatrolActivity.class);
            context.startActivity(intent);

            if (xunxianjihua.id == 0) {
                ((Activity) context).onBackPressed();
            }
        } else {
            // 计划被修改时，需先填写修改原因
            boolean isNeedReturn = false;
            // Finds the stored plan with the same id and compares the four editable fields; any
            // difference routes the start through the remark dialog.
            for (Xunxianjihua jihua : ((App) App.gContext).xunxianPlanList) {
                Log.i(TAG, "jihua.id=" + jihua.id + " ,xunxianjihua.id=" + xunxianjihua.id);
                if (jihua.id == xunxianjihua.id) {
                    // equals is called on this view's values, so each of these four fields must be
                    // non-null.
                    if (!xunxianjihua.jihuaxunxianfangshi.equals(jihua.jihuaxunxianfangshi)
                            || !xunxianjihua.taizhanName.equals(jihua.taizhanName)
                            || !xunxianjihua.zhongjiduanName.equals(jihua.zhongjiduanName)
                            || !xunxianjihua.duanluoName.equals(jihua.duanluoName)) {
                        isNeedReturn = true;

                        EditDialog editDialog = new EditDialog(context, "请备注修改巡线计划的原因", "确定", "取消");
                        editDialog.setClicklistener(new EditDialog.ClickListenerInterface() {
                            @Override
                            public void doConfirm(String edit) {
                                if (TextUtils.isEmpty(edit)) {
                                    ToastUtil.showToast("备注不能为空");
                                    return;
                                }

                                // The remark must have 1 to 199 characters; 200 or more is
                                // rejected.
                                if (edit.length()>=200) {
                                    ToastUtil.showToast("备注长度不能超过200字");
                                    return;
                                }

                                ((App) App.gContext).curXunxian.beizhu = edit;

                                Intent intent = new Intent(context, StartPatrolActivity.class);
                                context.startActivity(intent);
                                editDialog.dismiss();
                            }

                            @Override
                            public void doCancel() {
                                editDialog.dismiss();
                            }
                        });
                        editDialog.show();
                    }
                    break;
                }
            }

            // No changed fields, or no stored plan with this id, means the activity opens without
            // asking for a remark.
            if (!isNeedReturn) {
                Intent intent = new Intent(context, StartPatrolActivity.class);
                context.startActivity(intent);
            }
        }
    }

    /**
     * Shows an existing plan. The view keeps the given object itself, so later edits and the start
     * flow change the caller's plan directly.
     */
    public void setXunxianjihua(Xunxianjihua xunxianjihua) {
        this.xunxianjihua = xunxianjihua;
        date.setText(xunxianjihua.riqi);
        area.setText(xunxianjihua.daquName + "-" + xunxianjihua.weihuquName + "-" + xunxianjihua.taizhanName);
        // The Zhongjiduan list is rebuilt with the same end-station filter as the picker callback,
        // so the plan's Zhongjiduan appears among the choices for its Taizhan.
        zhongjiduanNames.clear();
        for (int i = 0; i < App.ZhongjiduanList.size(); i++) {
            Zhongjiduan zhongjiduan = App.ZhongjiduanList.get(i);
            if (zhongjiduan.fromTaizhanName.equals(xunxianjihua.taizhanName) || zhongjiduan.toTaizhanName.equals(xunxianjihua.taizhanName))
                zhongjiduanNames.add(zhongjiduan.name);
        }
        zhongjiduanAdapter.notifyDataSetChanged();
        int index = zhongjiduanNames.indexOf(xunxianjihua.zhongjiduanName);
        // If the plan's Zhongjiduan name is not in the filtered list, indexOf yields -1 and that
        // value is passed on as is.
        relayOff.setSelection(index);
        duanluoNames.clear();

        duoluoTv.setVisibility(View.VISIBLE);
        duoluoTv.setText(xunxianjihua.duanluoName);

        // Only the plan's own Duanluo name is listed; the full list is loaded when the user taps
        // duoluoTv.
        duanluoNames.add(xunxianjihua.duanluoName);
        duanluoAdapter.notifyDataSetChanged();
        part.setSelection(0);

        // 优先使用实际巡线方式，没有则用计划巡线方式
        String way_xunxian_js = "";
        // An actual mode that is empty or contains the text null counts as missing, so the planned
        // mode is used instead.
        if (!TextUtils.isEmpty(xunxianjihua.xunxianfangshi) && !xunxianjihua.xunxianfangshi.contains("null"))
            way_xunxian_js = xunxianjihua.xunxianfangshi;
        else
            way_xunxian_js = xunxianjihua.jihuaxunxianfangshi;

        if ("徒步".equals(way_xunxian_js)) {
            drive.setChecked(false);
            mix.setChecked(false);
            ride.setChecked(false);
            walk.setChecked(true);
        } else if ("机动化".equals(way_xunxian_js)) {
            walk.setChecked(false);
            ride.setChecked(false);
            mix.setChecked(false);
            drive.setChecked(true);
        }else if ("乘车".equals(way_xunxian_js)) {
            walk.setChecked(false);
            drive.setChecked(false);
            mix.setChecked(false);
            ride.setChecked(true);
        }else {
            walk.setChecked(false);
            drive.setChecked(false);
            ride.setChecked(false);
            mix.setChecked(true);
        }

        completePatrol.setVisibility(View.GONE);
        startPatrol.setVisibility(View.VISIBLE);
        startPatrol.setEnabled(true);
        // 0 leaves the plan editable; 1 and 2 lock the inputs but keep the button active so the
        // patrol can be continued; 3 replaces the button with the completed label. Other values
        // leave both the button text and the edit state as they were.
        switch (xunxianjihua.status) {
            case 0:
                startPatrol.setText("开始巡线");
                isCanEdit(true);
                break;
            case 1:
                startPatrol.setText("正在巡线");
                isCanEdit(false);
                break;
            case 2:
                startPatrol.setText("暂停中");
                isCanEdit(false);
                break;
            case 3:
                startPatrol.setText("已完成");
                startPatrol.setEnabled(false);
                isCanEdit(false);
                completePatrol.setVisibility(View.VISIBLE);
                startPatrol.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Mode buttons are toggled through clickability rather than enabled state, so when locked they
     * keep their normal look but ignore taps.
     */
    private void isCanEdit(boolean enable) {
        area.setEnabled(enable);
        relayOff.setEnabled(enable);
        part.setEnabled(enable);
        walk.setClickable(enable);
        drive.setClickable(enable);
        mix.setClickable(enable);
        ride.setClickable(enable);
        duoluoTv.setEnabled(enable);
    }

    // 缺少大区或中继段数据时发起请求，全部返回后再显示选择器
    private void loadData() {
        int requestCount = 0;
        if (App.DaquList.size() == 0) {
            getDaqu();
            ++requestCount;
        }
        if (App.ZhongjiduanList.size() == 0) {
            getZhongjiduanList();
            ++requestCount;
        }

        if (requestCount > 0) {
            ProgressDialog.getInstance(context).show("正在获取数据...");
            // The latch is sized to the number of requests started above, 1 or 2, and each request
            // callback counts it down once.
            loadDataCountDownLatch = new CountDownLatch(requestCount);
        }
    }

    /**
     * Fetches every Duanluo whose zhongjiduan_id equals the given id, refills App.DuanluoList,
     * caches a copy in App.duanluoMap and fills the part spinner through dealDuanluo.
     */
    private void getDuanluoList(final Context context, final int zhongjiduanId, final String zhongjiduanName, final boolean isNeedPerformClick) {
        ProgressDialog.getInstance(context).show("正在获取数据..");
        App.DuanluoList.clear();
        GetBean bean = new GetBean();
        bean.tableName = "duanluo_simple";
        bean.beginRow = 0;
        // 100000 is the row limit sent with the request, so one call is expected to return all
        // matching rows.
        bean.rowCount = 100000;

        // The server filter is a one-element array of fieldName, operand and operator, here
        // zhongjiduan_id = the given id.
        JSONArray filterArray = new JSONArray();
        try {
            JSONObject filterItem = new JSONObject();
            filterItem.put("fieldName", "zhongjiduan_id");
            filterItem.put("operand", zhongjiduanId);
            filterItem.put("operator", "=");
            filterArray.put(filterItem);
        } catch (Exception e) {
            e.printStackTrace();
        }
        bean.filterArray = filterArray;

        RequestPostHelper.getTableInfoContent(context, bean, new ServerClient.ExcuteFinish() {
            @Override
            public void onFinished(Object param) {
                LogUtil.doutTrack("===段落-dataArray-param:" + param);
                ProgressDialog.clearAll();
                App.DuanluoList.clear();
                duoluoTv.setVisibility(View.GONE);

                try {
                    ResultBean.Result[] result = ResultBean.getResult(param);
                    if (result != null && result.length > 0) {
                        Map<String, Integer> map = result[0].map;
                        JSONArray dataArray = result[0].dataArray;
                        if (dataArray != null) {
                            for (int i = 0; i < dataArray.length(); ++i) {
                                JSONArray item = (JSONArray) dataArray.get(i);
                                Duanluo duanluo = Duanluo.toDuanluo(item, map);
                                if (duanluo.valid)
                                    App.DuanluoList.add(duanluo);
                            }

                            // 按中继段id缓存段落
                            List<Duanluo> duoluoList = new ArrayList<>();
                            duoluoList.addAll(App.DuanluoList);
                            App.duanluoMap.put(zhongjiduanId, duoluoList);

                            dealDuanluo(zhongjiduanId);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // 重新弹出段落下拉框
                if (isNeedPerformClick)
                    part.performClick();
            }

            @Override
            public void onFailed() {
                ProgressDialog.clearAll();

                // After a failure the label is visible and empty again, so tapping it repeats the
                // request, because nothing was cached for this id.
                resetPart();
                duoluoTv.setVisibility(View.VISIBLE);
                duoluoTv.setText("");

                ToastUtil.showToast("请求失败，请重试");
                LogUtil.doutTrack("请求段数落据失败");
            }
        });
    }

    /**
     * Replaces the list instead of clearing it, so an adapter still bound elsewhere never sees its
     * contents change underneath it.
     */
    private void resetPart() {
        duanluoNames = new ArrayList<>();
        duanluoAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, duanluoNames);
        duanluoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        part.setAdapter(duanluoAdapter);
    }

    /**
     * Loads the whole Daqu, Weihuqu, Taizhan tree, saves it to the local cache on success and
     * falls back to that cache on failure; both paths count the latch down.
     */
    private void getDaqu() {
        GetBean bean = new GetBean();
        bean.tableName = "daqu_weihuqu_taizhan";
        bean.beginRow = 0;
        bean.rowCount = 100000;
        RequestPostHelper.getTableInfoContent(context, bean, new ServerClient.ExcuteFinish() {
            @Override
            public void onFinished(Object param) {
                LogUtil.doutTrack("大区-dataArray-param:" + param);
                try {
                    ResultBean.Result[] result = ResultBean.getResult(param);
                    if (result != null && result.length > 0) {
                        Map<String, Integer> map = result[0].map;
                        JSONArray dataArray = result[0].dataArray;
                        // App.DaquList is replaced only when the response has rows, so an empty
                        // answer keeps the current data.
                        if (dataArray != null && dataArray.length() > 0) {
                            App.DaquList.clear();
                            @SuppressWarnings(value = {"all"})
                            List<Daqu> daquList = com.alibaba.fastjson.JSONArray.parseArray(((JSONArray) dataArray.get(0)).optString(0), Daqu.class);
                            App.DaquList.addAll(daquList);
                            CacheUtil.save(context, CacheUtil.TYPE_DAQU, CacheUtil.TYPE_DAQU_NAME, App.DaquList);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                loadDataCountDownLatch.countDown();
                dealAllRequestData();
            }

            @Override
            public void onFailed() {
                ToastUtil.showToast("请求失败");
                LogUtil.doutTrack("请求台站数据失败");

                // On failure the list is reloaded from the copy saved by the last successful
                // request, if there is one.
                App.DaquList.clear();
                @SuppressWarnings(value = {"all"})
                List<Daqu> daquList = (List<Daqu>) CacheUtil.readCache(context, CacheUtil.TYPE_DAQU, CacheUtil.TYPE_DAQU_NAME);
                if (daquList != null)
                    App.DaquList.addAll(daquList);

                loadDataCountDownLatch.countDown();
                dealAllRequestData();
            }
        });
    }

    /**
     * Loads all Zhongjiduan rows, turns each row into an object through the column-index map,
     * keeps only rows marked valid and caches the result.
     */
    private void getZhongjiduanList() {
        GetBean bean = new GetBean();
        bean.tableName = "zhongjiduan_simple";
        bean.beginRow = 0;
        bean.rowCount = 100000;
        RequestPostHelper.getTableInfoContent(context, bean, new ServerClient.ExcuteFinish() {
            @Override
            public void onFinished(Object param) {
                LogUtil.doutTrack("中继段-dataArray-param:" + param);
                // Cleared before parsing, so a parse error part way through leaves only the rows
                // read before it.
                App.ZhongjiduanList.clear();
                try {
                    ResultBean.Result[] result = ResultBean.getResult(param);
                    if (result != null && result.length > 0) {
                        Map<String, Integer> map = result[0].map;
                        JSONArray dataArray = result[0].dataArray;
                        if (dataArray != null) {
                            for (int i = 0; i < dataArray.length(); ++i) {
                                JSONArray item = (JSONArray) dataArray.get(i);
                                Zhongjiduan zhongjiduan = Zhongjiduan.toZhongjiduan(item, map);
                                if (zhongjiduan.valid)
                                    App.ZhongjiduanList.add(zhongjiduan);
                            }

                            CacheUtil.save(context, CacheUtil.TYPE_ZHONGJIDUAN, CacheUtil.TYPE_ZHONGJIDUAN_NAME, App.ZhongjiduanList);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                loadDataCountDownLatch.countDown();
                dealAllRequestData();
            }

            @Override
            public void onFailed() {
                ToastUtil.showToast("请求失败");
                LogUtil.doutTrack("请求中继段数据失败");
                @SuppressWarnings(value = {"all"})
                List<Zhongjiduan> zhongjiduanList = (List<Zhongjiduan>) CacheUtil.readCache(context, CacheUtil.TYPE_ZHONGJIDUAN, CacheUtil.TYPE_ZHONGJIDUAN_NAME);
                if (zhongjiduanList != null)
                    App.ZhongjiduanList.addAll(zhongjiduanList);
                loadDataCountDownLatch.countDown();
                dealAllRequestData();
            }
        });
    }

    /**
     * Called by every request callback; only the callback that brings the latch to zero rebuilds
     * the picker, and only when both lists now have data.
     */
    private void dealAllRequestData() {
        if (loadDataCountDownLatch.getCount() == 0) {
            ProgressDialog.clearAll();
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

    /**
     * EasyPermissions calls this method again once every permission asked for with request code
     * 102 is granted, provided the host Activity passes its permission results on to the library.
     */
    @AfterPermissionGranted(102)
    private void checkPerms() {
        // 权限请求
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        // Asks for any missing permission through the hosting Activity; when all are already
        // granted the patrol start runs at once.
        if (!EasyPermissions.hasPermissions(context, perms))
            EasyPermissions.requestPermissions((Activity) context,
                    "请允许APP获取即将申请的权限，否则可能会导致APP部分功能无法正常使用。", 102, perms);
        else
            startPatrol();
    }
}
