/*
 * Lets the user edit track-processing options held in one TrackParam. The object is read from the
 * launching Intent, shown in the checkboxes and spinner, and changed by their listeners. On save
 * it is stored in the application's trackConf preferences and also returned to the caller. The
 * processing row flips needProcessed and enables or disables the other controls, and the spinner
 * sets radiusThreshold from the radius_threshold string array. initView must run before initData,
 * because initData sets widget states through the fields that initView assigns.
 */
package com.zaldalio.gzk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaldalio.gzk.bean.TrackParam;
import com.zaldalio.gzk.util.LogUtil;

import java.util.Arrays;
import java.util.List;

public class PatrolSettingActivity extends BaseActivity implements View.OnClickListener, CheckBox.OnCheckedChangeListener {
    /**
     * One key serves both as the Intent extra name and as the preference entry name.
     */
    public static String TYPE_TRACK_PARAM_NAME="trackParam";
    private Context mContext;

    LinearLayout processlayout;
    CheckBox process;
    CheckBox needDenoise;
    CheckBox needVacuate;
    CheckBox mapMatch;
    Spinner radius;
    Button save;

    Intent intent;
    TrackParam trackParam  = new TrackParam();
    List<String> radiusThresholds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patrol_setting);
        mContext = this;
        initView();
        initData();
    }

    private void initView() {
        initHead();
        processlayout=(LinearLayout) findViewById(R.id.processlayout);
        process=(CheckBox) findViewById(R.id.process);
        needDenoise=(CheckBox) findViewById(R.id.needDenoise);
        needVacuate=(CheckBox) findViewById(R.id.needVacuate);
        mapMatch=(CheckBox) findViewById(R.id.mapMatch);
        radius=(Spinner) findViewById(R.id.radius);
        save=(Button) findViewById(R.id.save);

        save.setOnClickListener(this);
        processlayout.setOnClickListener(this);

        needDenoise.setOnCheckedChangeListener(this);
        needVacuate.setOnCheckedChangeListener(this);
        mapMatch.setOnCheckedChangeListener(this);

        radius.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 stores 0, meaning no threshold. Any other position parses its array
                // entry, so an entry "50" sets 50, and a non-numeric entry would throw
                // NumberFormatException.
                if (position>0){
                    trackParam.radiusThreshold=Integer.parseInt(radiusThresholds.get(position));
                }else{
                    trackParam.radiusThreshold=0;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    /**
     * 轨迹设置参数从启动的 Intent 中读取
     */
    private void initData() {
        intent=getIntent();
        radiusThresholds= Arrays.asList(getResources().getStringArray(R.array.radius_threshold));
        // A missing extra yields null, so the code falls back to a default TrackParam.
        trackParam=(TrackParam)intent.getSerializableExtra(TYPE_TRACK_PARAM_NAME);
        if (trackParam==null) trackParam=new TrackParam();
        process.setChecked(trackParam.needProcessed);
        // The sub-options are enabled only while processing is on.
        needDenoise.setEnabled(trackParam.needProcessed);
        mapMatch.setEnabled(trackParam.needProcessed);
        needVacuate.setEnabled(trackParam.needProcessed);
        radius.setEnabled(trackParam.needProcessed);
        // The listeners are already attached, so these setChecked calls also run onCheckedChanged,
        // which writes the same values back.
        needDenoise.setChecked(trackParam.needDenoise);
        mapMatch.setChecked(trackParam.needMapmatch);
        needVacuate.setChecked(trackParam.needVacuate);
        // Looks up the stored threshold as text in the array; a value absent from the array falls
        // back to position 0, which onItemSelected maps to 0.
        int t=radiusThresholds.indexOf(String.valueOf(trackParam.radiusThreshold));
        if (t>=0){
            radius.setSelection(t);
        }else{
            radius.setSelection(0);
        }

    }
    private void initHead() {
        TextView title = (TextView) findViewById(R.id.title);
        title.setText("轨迹设置");

        findViewById(R.id.back).setOnClickListener(this);

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:

                onBackPressed();
                break;
            case  R.id.processlayout:
                // The row, not the checkbox, toggles processing; the sub-options keep their values
                // while they are disabled.
                trackParam.needProcessed =!trackParam.needProcessed ;
                process.setChecked(trackParam.needProcessed);
                needDenoise.setEnabled(trackParam.needProcessed);
                mapMatch.setEnabled(trackParam.needProcessed);
                needVacuate.setEnabled(trackParam.needProcessed);
                radius.setEnabled(trackParam.needProcessed);
                break;
            case R.id.save:
                LogUtil.doutTrack("===保存巡线参数="+trackParam);
                // Persists the settings as a serialized string in the app's trackConf preferences,
                // so they outlast this screen.
                SharedPreferences.Editor editor=((App)getApplicationContext()).trackConf.edit();
                editor.putString(TYPE_TRACK_PARAM_NAME,trackParam.toSerializable());
                editor.apply();
                // Reuses the launching Intent as the result, with the edited TrackParam replacing
                // the incoming extra.
                intent.putExtra(TYPE_TRACK_PARAM_NAME,trackParam);
                // Uses StartPatrolActivity's result constant, not RESULT_OK.
                setResult(StartPatrolActivity.RESULT_TRACK_PARAM_FINISHED,intent);
                onBackPressed();

                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The process checkbox has no listener here; its state changes only through the row click.
        switch (buttonView.getId()){
            case R.id.needDenoise:
                trackParam.needDenoise=isChecked;
                break;
            case R.id.mapMatch:
                trackParam.needMapmatch=isChecked;
                break;
            case R.id.needVacuate:
                trackParam.needVacuate=isChecked;
                break;
        }
    }


}
