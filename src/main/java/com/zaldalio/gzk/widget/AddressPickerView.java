/*
 * Shows a bottom dialog with three linked wheels that pick a province, city and area from one
 * AreaBean tree, which is loaded when the dialog is built. The province wheel lists the root's
 * childAreas, the city wheel lists the chosen province's children, and the area wheel lists the
 * chosen city's children. Change listeners on the first two wheels rebuild the lower adapters and
 * reset them to index 0, so the three indexes stay inside one branch. Callers read the selection
 * through getProvince, getCity and getArea once the ok button fires the listener with
 * BUTTON_POSITIVE. setShengShiQu can preselect an address given as parts joined by "-".
 */
package com.zaldalio.gzk.widget;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.zaldalio.gzk.R;
import com.zaldalio.gzk.bean.AreaBean;
import com.zaldalio.gzk.global.GArea;
import com.zaldalio.gzk.util.StringUtil;

import java.util.ArrayList;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * 三级联动 地址选择器
 *
 */
public class AddressPickerView extends DialogView implements View.OnClickListener {

    /**
     * Receives BUTTON_POSITIVE for the ok button and BUTTON_NEGATIVE for the cancel button, always
     * with a null dialog argument.
     */
    private DialogInterface.OnClickListener mOnClickListener;
    /**
     * Wheels for the three levels; each wheel's index is only meaningful inside the list that the
     * wheel above it currently selects.
     */
    private WheelView province, city, area;
    /**
     * Root of the area tree: its childAreas are the provinces, each province holds cities, and
     * each city holds areas.
     */
    private AreaBean mProvinceBeans;

    public void setOnClickListener(DialogInterface.OnClickListener listener) {
        mOnClickListener = listener;
    }

    public AreaBean getProvince() {
        // Uses the wheel position as a list index with no bounds check, so the province adapter
        // must stay built from mProvinceBeans.childAreas.
        return mProvinceBeans.childAreas.get(province.getCurrentItem());
    }

    public AreaBean getCity() {
        // Walks two levels, province index and then city index, which relies on the city adapter
        // having been rebuilt for the current province.
        return (mProvinceBeans.childAreas.get(province.getCurrentItem())).childAreas.get(city.getCurrentItem());    }

    public  AreaBean getArea() {
        AreaBean areaBeanCity = getCity();
        // Returns null for a city with no areas, because the area wheel then shows an empty list
        // and its current item has nothing to index.
        if (areaBeanCity.childAreas.isEmpty()) return  null;
        return  areaBeanCity.childAreas.get(area.getCurrentItem());
    }

    public AddressPickerView(Activity context) {
        super(context);
        // The layout must be set before initView, which finds the wheels and buttons by id inside
        // it.
        setContentView(R.layout.view_address);
        // Loaded before initView because initView builds every adapter from this tree.
        mProvinceBeans = GArea.getArea().getAreaBean();
        initView();
    }

    @Override
    public void onClick(View v) {
        // Dismisses first and then notifies, so the listener runs with the dialog closed; the
        // getters still work because the wheels keep their positions.
        if (v.getId() == R.id.timer_ok) {
            dismiss();
            if (mOnClickListener != null) {
                mOnClickListener.onClick(null, DialogInterface.BUTTON_POSITIVE);
            }
        } else {
            dismiss();
            if (mOnClickListener != null) {
                mOnClickListener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
            }
        }
    }

    public void setTitle(String title) {
        // Writes into the title TextView of the content layout, not into the dialog window title.
        TextView textView = (TextView) findViewById(R.id.timer_title);
        textView.setText(title);
    }

    @Override
    public void setTitle(int id) {
        // Resolves the string resource and hands it to the String overload, so both forms set the
        // same view.
        setTitle(getContext().getResources().getString(id));
    }

    private void initView() {
        province = (WheelView) findViewById(R.id.wheel1);
        city = (WheelView) findViewById(R.id.wheel2);
        area = (WheelView) findViewById(R.id.wheel3);
        findViewById(R.id.timer_cancel).setOnClickListener(this);
        findViewById(R.id.timer_ok).setOnClickListener(this);
        // The first adapters follow the first province and its first city, matching the wheels'
        // default index 0; this needs at least one province that has at least one city.
        province.setViewAdapter(new ArrayWheelAdapter<>(getContext(), mProvinceBeans.childAreas));
        city.setViewAdapter(new ArrayWheelAdapter<>(getContext(), mProvinceBeans.childAreas.get(0).childAreas));
        province.addChangingListener(wheelListener_province);
        area.setViewAdapter(new ArrayWheelAdapter<>(getContext(), mProvinceBeans.childAreas.get(0).childAreas.get(0).childAreas));
        city.addChangingListener(wheelListener_city);
    }

    @SuppressWarnings("unchecked")
    private OnWheelChangedListener wheelListener_province = new OnWheelChangedListener() {
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            // newValue is the new province index; the city wheel goes back to index 0 and the area
            // wheel takes the first city's areas, which needs every province to have at least one
            // city.
            AreaBean areaBeanProvince = mProvinceBeans.childAreas.get(newValue);
            if (areaBeanProvince != null) {
                city.setViewAdapter(new ArrayWheelAdapter<>(getContext(), areaBeanProvince.childAreas));
                city.setCurrentItem(0);
                area.setViewAdapter(new ArrayWheelAdapter<>(getContext(), areaBeanProvince.childAreas.get(0).childAreas));
                area.setCurrentItem(0);
            }

        }
    };
    private OnWheelChangedListener wheelListener_city = new OnWheelChangedListener() {
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            // Only the city index arrives with the event, so the province comes from its wheel;
            // e.g. province 2 and new city 5 show childAreas.get(2).childAreas.get(5).childAreas.
            AreaBean areaBeanProvince = mProvinceBeans.childAreas.get(province.getCurrentItem());
            AreaBean areaBeanCity = areaBeanProvince.childAreas.get(newValue);
            if(areaBeanCity != null){
                area.setViewAdapter(new ArrayWheelAdapter<>(getContext(), areaBeanCity.childAreas));
                area.setCurrentItem(0);
            }
        }
    };

    /**
     * Splits the address on "-" and matches the parts against names level by level; e.g. "A-B-C"
     * selects province A, then city B among A's cities, then area C among B's areas. When a later
     * part is missing, the next wheel falls back to index 0. When a part has no match, that wheel
     * keeps its old index. Any exception is caught and ignored, so wheels already set before the
     * failure keep their new values.
     */
    public void setShengShiQu(String address) {
        try {
            if (!StringUtil.isEmpty(address)) {
                String[] shengshiqu = address.split("-");
                String sheng = null, shi = null, qu = "";
                if (shengshiqu.length >= 1) {
                    sheng = shengshiqu[0];
                }
                if (shengshiqu.length >= 2) {
                    shi = shengshiqu[1];
                }
                if (shengshiqu.length >= 3) {
                    qu = shengshiqu[2];
                }
                if (!StringUtil.isEmpty(sheng)) {
                    ArrayList<AreaBean> provinces = mProvinceBeans.childAreas;
                    for (int i = 0; i < provinces.size(); i++) {
                        AreaBean areaProvince = provinces.get(i);
                        if (areaProvince.name.equals(sheng)) {
                            province.setCurrentItem(i);
                            // The city adapter is replaced here so that the city search below runs
                            // over this province's cities.
                            city.setViewAdapter(new ArrayWheelAdapter<>(getContext(), areaProvince.childAreas));
                            if (!StringUtil.isEmpty(shi)) {
                                ArrayList<AreaBean> citys = areaProvince.childAreas;
                                for (int j = 0; j < citys.size(); j++) {
                                    AreaBean areaCity = citys.get(j);
                                    if (areaCity.name.equals(shi)) {
                                        city.setCurrentItem(j);
                                        // The area adapter is set to this city's areas before the
                                        // area name is searched.
                                        area.setViewAdapter(new ArrayWheelAdapter<>(getContext(), areaCity.childAreas));
                                        if (!StringUtil.isEmpty(qu)) {
                                            ArrayList<AreaBean> areas = areaCity.childAreas;
                                            for (int k = 0; k < areas.size(); k++) {
                                                AreaBean areaArea = areas.get(k);
                                                if (areaArea.name.equals(qu)) {
                                                    area.setCurrentItem(k);
                                                    break;
                                                }
                                            }
                                        } else {
                                            // Only a province and city were given, so the area
                                            // wheel goes to the city's first area.
                                            area.setCurrentItem(0);
                                        }
                                        break;
                                    }
                                }
                            } else {
                                // Only a province was given, so city and area go to their first
                                // entries; this needs the province to have at least one city.
                                city.setCurrentItem(0);
                                area.setViewAdapter(new ArrayWheelAdapter<>(getContext(), areaProvince.childAreas.get(0).childAreas));
                                area.setCurrentItem(0);
                            }
                            // Stops at the first province whose name matches, so a later province
                            // with the same name is never selected.
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {

        }
    }

}
