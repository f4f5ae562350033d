/*
 * Builds a form screen from a PageBean passed in the launching intent, inflating one row per
 * control item and showing up to four action buttons. Edits, taps and button presses are packed
 * into JSON objects and sent through BrowserWindow's runCallbackFunc. The activity registers with
 * BrowserWindow as a page listener, which lets it apply field updates (updatePage) or return the
 * values of chosen controls (getControlValues) when the pageId matches its own. Each row's tag
 * holds its ControlItem. The tag of an input widget can hold a picked value, and when values are
 * read that tag wins over the visible text. A static counter numbers the open instances, so a
 * finish broadcast closes only the instance whose number equals the current count.
 */
package com.zaldalio.gzk.capture;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldalio.gzk.BaseActivity;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.bean.PageBean;
import com.zaldalio.gzk.dialog.BrowserWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the back button and the action buttons, and as BrowserWindow's
 * page listener, which receives pushed updates and value requests.
 */
public class PageActivity extends BaseActivity implements View.OnClickListener, BrowserWindow.OnPageListener{
    private LinearLayout layout;
    private PageBean pageBean;
    /**
     * Number this instance received from count in onCreate, compared with count when a finish
     * broadcast arrives.
     */
    private int objIndex;
    private TextView titleView;
    /**
     * Shared by every instance: incremented in onCreate and decremented in onDestroy, so it tracks
     * how many pages are open.
     */
    private static AtomicInteger count = new AtomicInteger();
    /**
     * The control last tapped and its widget, recorded by the click listeners so dialog callbacks
     * and runCallbackFunc know which control to act on.
     */
    private PageBean.ControlItem clickItem;
    private View clickText;
    /**
     * Per control id, the checked state of each multi-select option, kept so a dialog reopens with
     * the earlier choices.
     */
    private Map<String, List<Boolean>> boolMap = new HashMap<>();
    /**
     * Per control id, set true just before a programmatic setText so the text watcher skips the
     * onChange callback once and resets the flag.
     */
    private Map<String, Boolean> updateMap = new HashMap<>();
    public static final String ACTIVITY_FINISH = "com.zaldalio.gzk.capture.PageActivity.finish";

    private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTIVITY_FINISH)) {
                // With pages 1 and 2 open, count is 2, so only page 2 finishes. Once it is
                // destroyed, count drops to 1 and a later broadcast closes page 1.
                if(objIndex == count.get()) {
                    finish();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page);
        pageBean = (PageBean) getIntent().getSerializableExtra("PAGE_BEAN");
        initHead();

        layout = (LinearLayout) findViewById(R.id.page_layout);
        // Rows are added in ctrlList order, so getJsonArray() later reports values in that same
        // order.
        if (pageBean.ctrlList != null) {
            for (PageBean.ControlItem jsonObject : pageBean.ctrlList) {
                addItem(jsonObject);
            }
        }

        // Numbered after the rows are built, so this instance counts as the topmost page for
        // finish broadcasts.
        objIndex = count.incrementAndGet();
        Button btn1 = (Button) findViewById(R.id.btn1);
        Button btn2 = (Button) findViewById(R.id.btn2);
        Button btn3 = (Button) findViewById(R.id.btn3);
        Button btn4 = (Button) findViewById(R.id.btn4);

        // All four buttons start hidden and only those with a matching btnList entry are shown.
        // Entries past the fourth are ignored.
        btn1.setVisibility(View.GONE);
        btn2.setVisibility(View.GONE);
        btn3.setVisibility(View.GONE);
        btn4.setVisibility(View.GONE);

        if (pageBean.btnList != null) {
            for (int i=0; i<pageBean.btnList.size(); i++) {
                String txt = pageBean.btnList.get(i).buttonText;
                String fun = pageBean.btnList.get(i).onClick;
                if (i == 0) {
                    btn1.setVisibility(View.VISIBLE);
                    btn1.setText(txt);
                    // The tag carries the callback index that onClick passes to doClick, including
                    // the special values -1 and -2.
                    btn1.setTag(fun);
                    btn1.setOnClickListener(this);
                }

                if (i == 1) {
                    btn2.setVisibility(View.VISIBLE);
                    btn2.setText(txt);
                    btn2.setTag(fun);
                    btn2.setOnClickListener(this);
                }

                if (i == 2) {
                    btn3.setVisibility(View.VISIBLE);
                    btn3.setText(txt);
                    btn3.setTag(fun);
                    btn3.setOnClickListener(this);
                }

                if (i == 3) {
                    btn4.setVisibility(View.VISIBLE);
                    btn4.setText(txt);
                    btn4.setTag(fun);
                    btn4.setOnClickListener(this);
                }
            }
        }

        // Registered last so the page is fully built before it can be finished by broadcast or
        // updated by BrowserWindow. onDestroy undoes both registrations.
        IntentFilter filter = new IntentFilter(PageActivity.ACTIVITY_FINISH);
        registerReceiver(mFinishReceiver, filter);
        BrowserWindow.getInstance().addPageListener(this);
    }

    private void initHead() {
        titleView = (TextView) findViewById(R.id.title);
        // An empty title leaves the layout's default title text in place.
        if (!TextUtils.isEmpty(pageBean.title)) {
            titleView.setText(pageBean.title);
        }
        findViewById(R.id.back).setOnClickListener(this);
    }

    private void addItem(final PageBean.ControlItem item) {
        // The row is inflated without a parent. setControlView shows only the widget that matches
        // the item type.
        View linearLayout = LayoutInflater.from(this).inflate(R.layout.item_page, null);
        setControlView(linearLayout, item, false);
        layout.addView(linearLayout);
    }

    /**
     * Shared by the first build (update false) and updatePage (update true). With update true, the
     * text fields get no second watcher and keep their current text.
     */
    private void setControlView(View linearLayout, final PageBean.ControlItem item, Boolean update) {
        TextView labelText = (TextView) linearLayout.findViewById(R.id.label);
        if (!TextUtils.isEmpty(item.label)) {
            labelText.setVisibility(View.VISIBLE);
            labelText.setText(item.label);
        }

        if (!TextUtils.isEmpty(item.type)) {
            if (item.type.equals("text")) {
                final EditText editText = (EditText) linearLayout.findViewById(R.id.type_edittext);
                setEditText(editText, item, update);
            }
            else if (item.type.equals("label")) {
                final TextView typeLabel = (TextView) linearLayout.findViewById(R.id.type_label);
                setLabelText(typeLabel, item);
            }
            else if (item.type.equals("checkbox")) {
                final CheckBox checkBox = (CheckBox) linearLayout.findViewById(R.id.type_checkbox);
                checkBox.setVisibility(View.VISIBLE);
            }
            else if (item.type.equals("number")) {
                EditText editText = (EditText) linearLayout.findViewById(R.id.type_edittext);
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                setEditText(editText, item, update);
            }
            else  {
                final TextView typeLabel = (TextView) linearLayout.findViewById(R.id.type_label);
                typeLabel.setVisibility(View.VISIBLE);
                typeLabel.setText("该控件尚不支持，请升级");
                if (!TextUtils.isEmpty(item.placeholder)) {
                    typeLabel.setHint(item.placeholder);
                }
            }
            // Rows with an empty type are never tagged, so getView, getJsonArray and updatePage
            // all skip them.
            linearLayout.setTag(item);
        }
        if (item.visible) {
            linearLayout.setVisibility(View.VISIBLE);
        }
        else {
            linearLayout.setVisibility(View.GONE);
        }
    }

    private void setLabelText(final TextView typeLabel, final PageBean.ControlItem item) {
        typeLabel.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(item.displayValue)) {
            typeLabel.setText(item.displayValue);
        }
        else if (!TextUtils.isEmpty(item.value)) {
            typeLabel.setText(item.value);
        }
        // The label's tag is item.value, so getLabelValue returns the underlying value rather than
        // the displayed text, which may be displayValue.
        typeLabel.setTag(item.value);
        if (!TextUtils.isEmpty(item.placeholder)) {
            typeLabel.setHint(item.placeholder);
        }
        typeLabel.setEnabled(!item.readonly);
        // Only controls with choices or a callback become clickable. The listener below is
        // attached anyway, but without either it only records clickItem.
        if (item.valueList != null || !TextUtils.isEmpty(item.onClick)) {
            typeLabel.setClickable(true);
            typeLabel.setFocusable(false);
        }
        typeLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickItem = item;
                clickText = typeLabel;

                // A callback takes precedence over a choice list. The current value is sent and no
                // dialog opens.
                if (!TextUtils.isEmpty(item.onClick)) {
                    runCallbackFunc(getLabelValue(typeLabel));
                    return;
                }

                List<String > list = null;
                // displayList is preferred for the visible choices. The chosen index is later
                // mapped to valueList, so both lists must line up when displayList is present.
                if (item.displayList != null) {
                    list = item.displayList;
                }
                else if (item.valueList != null) {
                    list = item.valueList;
                }

                if (list != null) {
                    if (item.multiSelect) {
                        ShowMuitlDialog(item.id, list.toArray(new String[list.size()]));
                    } else {
                        ShowListDialog(list.toArray(new String[list.size()]));
                    }
                }

            }
        });
    }

    private void updateEditView(View linearLayout, String id, String value) {
        // Must precede setText: the watcher fires during setText, sees the flag, skips onChange
        // and clears the flag.
        updateMap.put(id, true);
        final EditText editText = (EditText) linearLayout.findViewById(R.id.type_edittext);
        editText.setText(value);
    }

    /**
     * For a fresh row (update false), the shown text prefers displayValue over value, and a
     * watcher is attached exactly once.
     */
    private void setEditText(final EditText editText, final PageBean.ControlItem item, Boolean update) {
        editText.setVisibility(View.VISIBLE);
        if (!update) {
            if (!TextUtils.isEmpty(item.displayValue)) {
                editText.setText(item.displayValue);
            } else if (!TextUtils.isEmpty(item.value)) {
                editText.setText(item.value);
            }
            // Added after the initial text, so the page's own value is not sent back as an edit.
            editText.addTextChangedListener(new MyTextWatcher(editText, item));
        }
        if (!TextUtils.isEmpty(item.placeholder)) {
            editText.setHint(item.placeholder);
        }

        editText.setEnabled(!item.readonly);
        if (item.valueList != null || !TextUtils.isEmpty(item.onClick)) {
            editText.setClickable(true);
            editText.setFocusable(false);
            // Only tappable fields take item.value as their tag, so a plain text field reports its
            // typed text and a picker field reports its picked value.
            editText.setTag(item.value);
        }
        editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickItem = item;
                    clickText = editText;

                    if (!TextUtils.isEmpty(item.onClick)) {
                        runCallbackFunc(getEditValue(editText));
                        return;
                    }

                    List<String > list = null;
                    if (item.displayList != null) {
                        list = item.displayList;
                    }
                    else if (item.valueList != null) {
                        list = item.valueList;
                    }

                    if (list != null) {
                        if (item.multiSelect) {
                            ShowMuitlDialog(item.id, list.toArray(new String[list.size()]));
                        } else {
                            ShowListDialog(list.toArray(new String[list.size()]));
                        }
                    }
                }
            });
    }

    /**
     * Keeps the row's ControlItem in step with typing and reports each edit through onChange.
     */
    private class MyTextWatcher implements TextWatcher {
        private PageBean.ControlItem mItem;
        private EditText mEditText;

        public MyTextWatcher(EditText editText, PageBean.ControlItem item) {
            mItem = item;
            mEditText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }
        @Override
        public void afterTextChanged(Editable editable) {
            // The row is looked up again by id because updatePage may have replaced the row's tag
            // with a merged item. The edited text is written into that current item.
            View view = getView(mItem.id);
            if (view != null) {
                PageBean.ControlItem item = (PageBean.ControlItem)view.getTag();
                if (item != null) {
                    item.displayValue = editable.toString();
                }
            }

            // For a picker field, the tag value is sent instead of the text. For example, if
            // display "Apple" was picked with value "A1", "A1" is sent.
            String result = getEditValue(mEditText);
            onChange(mItem, result, updateMap.get(mItem.id));
        }
    }

    private void onChange(PageBean.ControlItem item, String value, Boolean update) {
        // A null flag, meaning the control was never updated programmatically, counts as a user
        // edit.
        if (update != null && update) {
            updateMap.put(item.id, false);
            return;
        }

        // If a put fails, the exception is only printed and the incomplete object is still sent.
        JSONObject object = new JSONObject();
        try {
            object.put("funcIndex", item.onChange);
            object.put("id", item.id);
            object.put("value", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BrowserWindow.getInstance().runCallbackFunc(object);
    }

    //获取控件输入值
    private JSONArray getJsonArray() {
        JSONArray jsonArray = new JSONArray();
        // Produces one entry per tagged row, in layout order: strings for text, number and label,
        // and a boolean for a checkbox.
        for (int i=0; i<layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            PageBean.ControlItem item = (PageBean.ControlItem) view.getTag();

            if (item == null || TextUtils.isEmpty(item.type)) {
                continue;
            }

            if (item.type.equals("text")) {
                jsonArray.put(getEditValue(view));
            } else if (item.type.equals("label")) {
                jsonArray.put(getLabelValue(view));
            } else if (item.type.equals("checkbox")) {
                final CheckBox checkBox = (CheckBox) view.findViewById(R.id.type_checkbox);
                jsonArray.put(checkBox.isChecked());
            }
            else if (item.type.equals("number")) {
                jsonArray.put(getEditValue(view));
            }
        }
        return jsonArray;
    }

    //获取控件输入值
    private JSONArray getJsonArray(List<String> ids) {
        JSONArray jsonArray = new JSONArray();
        // Entries follow the order of ids, not the layout. An id given twice appears twice, and an
        // id with no matching row adds nothing.
        for (String id : ids) {
            for (int i = 0; i < layout.getChildCount(); i++) {
                View view = layout.getChildAt(i);
                PageBean.ControlItem item = (PageBean.ControlItem) view.getTag();

                if (item == null || !item.id.equals(id)) {
                    continue;
                }

                if (TextUtils.isEmpty(item.type)) {
                    continue;
                }

                if (item.type.equals("text")) {
                    jsonArray.put(getEditValue(view));
                } else if (item.type.equals("label")) {
                    jsonArray.put(getLabelValue(view));
                } else if (item.type.equals("checkbox")) {
                    final CheckBox checkBox = (CheckBox) view.findViewById(R.id.type_checkbox);
                    jsonArray.put(checkBox.isChecked());
                } else if (item.type.equals("number")) {
                    jsonArray.put(getEditValue(view));
                }
            }
        }
        return jsonArray;
    }

    /**
     * The View overloads search a row for its widget. The widget overloads below work on a widget
     * already in hand. Each returns the non-empty tag or else the trimmed text.
     */
    private String getEditValue(View view) {
        EditText editText = (EditText) view.findViewById(R.id.type_edittext);
        String tagValue = (String) editText.getTag();
        String value = TextUtils.isEmpty(tagValue) ? editText.getText().toString().trim() : tagValue;
        return value;
    }

    private String getLabelValue(View view) {
        TextView typeLabel = (TextView) view.findViewById(R.id.type_label);
        String tagValue = (String) typeLabel.getTag();
        String value = TextUtils.isEmpty(tagValue) ? typeLabel.getText().toString().trim() : tagValue;
        return value;
    }

    private String getEditValue(EditText editText) {
        String tagValue = (String) editText.getTag();
        String value = TextUtils.isEmpty(tagValue) ? editText.getText().toString().trim() : tagValue;
        return value;
    }

    private String getLabelValue(TextView typeLabel) {
        String tagValue = (String) typeLabel.getTag();
        String value = TextUtils.isEmpty(tagValue) ? typeLabel.getText().toString().trim() : tagValue;
        return value;
    }

    @Override
    public void onClick(View view) {
        // The back arrow finishes the page without setting a result.
        if (view.getId() == R.id.back) {
            finish();
            return;
        }

        // Action buttons carry their callback string as the tag, set in onCreate.
        String value = (String) view.getTag();
        doClick(value);
    }

    private void doClick(String value) {
        // Returns the trimmed text of the first row's edit field as the "barcode" result, so this
        // depends on the first control being a text or number field.
        if (value.equals("-1")) { //返回扫码按钮
            View view = layout.getChildAt(0);
            String barcode = ((EditText)view.findViewById(R.id.type_edittext)).getText().toString().trim();
            Intent intent = new Intent();
            intent.putExtra("barcode", barcode);
            setResult(RESULT_OK, intent);
            finish();
            return;
        }
        else if (value.equals("-2")) { //取消本次操作
            finish();
            return;
        }

        // Any other tag is a callback index, sent along with the values of every control.
        JSONObject object = new JSONObject();
        try {
            object.put("funcIndex", value);
            object.put("valueArray", getJsonArray());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BrowserWindow.getInstance().runCallbackFunc(object);
    }

    @Override
    protected void onDestroy() {
        // The receiver and listener are removed here and count is decremented, balancing the
        // registrations and increment made in onCreate.
        unregisterReceiver(mFinishReceiver);
        BrowserWindow.getInstance().removePageListener(this);
        count.decrementAndGet();
        super.onDestroy();
    }

    class DialoglistClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            String text = "";
            String value = "";
            if (clickItem.displayList != null) {
                text = clickItem.displayList.get(which);
                value = clickItem.valueList.get(which);
            } else if (clickItem.valueList != null) {
                text = clickItem.valueList.get(which);
                value = clickItem.valueList.get(which);
            }

            if (clickText != null) {
                clickText.setTag(value);
                // The tag is set before the text, so a text watcher firing during setText already
                // sees the picked value.
                setText(text);
            }
            dialog.dismiss();
        }
    }

    private void setText(String text) {
        // EditText is a subclass of TextView, so it is tested first.
        if (clickText instanceof EditText) {
            EditText edit = (EditText) clickText;
            edit.setText(text);
        }
        else if (clickText instanceof TextView) {
            TextView label = (TextView) clickText;
            label.setText(text);
        }
    }

    //生成全false的列表
    private List<Boolean> initBoolList(String[] items) {
        List<Boolean> boolList = new ArrayList<Boolean>();
        for(int i=0; i<items.length; i++) {
            boolList.add(false);
        }
        return boolList;
    }

    /**
     * On first open, a fresh all-false list is stored but sel stays null, so the dialog starts
     * with nothing checked. On later opens, the stored states are copied in.
     */
    public void ShowMuitlDialog(String id, String[] items) {
        List<Boolean> boolList = boolMap.get(id);
        if (boolList == null) {
            boolMap.put(id, initBoolList(items));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        boolean[] sel = null;
        if (boolList != null) {
            sel = new boolean[boolList.size()];
            for(int i=0; i<boolList.size(); i++) {
                sel[i] = boolList.get(i);
            }
        }
        builder.setMultiChoiceItems(items, sel, new DialogMuitlClickListener(id));
        builder.setPositiveButton("确定", new DialogMuitlSureClickListener(id));
        builder.setNegativeButton("取消", new DialogMuitlCancelClickListener());
        builder.create().show();
    }

    private class DialogMuitlClickListener implements DialogInterface.OnMultiChoiceClickListener {
        private String mId;

        public DialogMuitlClickListener(String id) {
            mId = id;
        }

        @Override
        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            // Each toggle goes straight into the stored list, so even a cancelled dialog keeps its
            // checks for the next opening.
            List<Boolean> boolList = boolMap.get(mId);
            if (boolList != null) {
                boolList.set(which, isChecked);
            }
        }
    }

    private void runCallbackFunc(String value) {
        JSONObject object = new JSONObject();
        try {
            // clickItem was just set by the tapped widget's listener, so the callback index and id
            // belong to that control.
            object.put("funcIndex", clickItem.onClick);
            object.put("id", clickItem.id);
            object.put("value", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BrowserWindow.getInstance().runCallbackFunc(object);
    }

    private class DialogMuitlCancelClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    private class DialogMuitlSureClickListener implements DialogInterface.OnClickListener {
        private String mId;

        public DialogMuitlSureClickListener(String id) {
            mId = id;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Joins the checked options with commas and drops the trailing comma. With Red, Green,
            // Blue over values r, g, b and options 0 and 2 checked, the text is "Red,Blue" and the
            // tag is "r,b".
            List<Boolean> boolList = boolMap.get(mId);
            if (boolList == null) {
                return;
            }

            String retText = "";
            String retValue = "";
            for(int i=0; i<boolList.size(); i++) {
                if (!boolList.get(i)) {
                    continue;
                }

                if (clickItem.displayList != null) {
                    retText += clickItem.displayList.get(i) + ",";
                    retValue += clickItem.valueList.get(i) + ",";
                }
                else if (clickItem.valueList != null) {
                    retText += clickItem.valueList.get(i) + ",";
                    retValue += clickItem.valueList.get(i) + ",";
                }
            }

            // With nothing checked, both strings stay empty, so the tag becomes empty and later
            // reads fall back to the widget text.
            if (!TextUtils.isEmpty(retText)) {
                retText = retText.substring(0, retText.length()-1);
            }
            if (!TextUtils.isEmpty(retValue)) {
                retValue = retValue.substring(0, retValue.length()-1);
            }

            if (clickText != null) {
                clickText.setTag(retValue);
                setText(retText);
            }

            dialog.dismiss();
        }
    }

    private void ShowListDialog(String[] items) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Picking an item closes the list and runs DialoglistClickListener with the tapped index.
        builder.setItems(items, new DialoglistClickListener());
        builder.create().show();
    }

    private View getView(String id) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            PageBean.ControlItem item = (PageBean.ControlItem) view.getTag();
            // Returns the first row whose item id matches. Rows without an item or id never match.
            if (item != null && item.id != null && item.id.equals(id)) {
                return view;
            }
        }
        return null;
    }

    @Override
    public void updatePage(PageBean page) {
        // BrowserWindow sends updates to every registered page, and pages with a different pageId
        // ignore them.
        if (pageBean == null || !pageBean.pageId.equals(page.pageId)) {
            return;
        }

        if (!TextUtils.isEmpty(page.title)) {
            titleView.setText(page.title);
        }

        // Fields missing from the incoming item are filled from the row's current item, so a
        // partial update keeps earlier settings. Items whose id has no row are skipped.
        for (PageBean.ControlItem item : page.ctrlList) {
            View view = getView(item.id);
            PageBean.ControlItem old = view != null ? (PageBean.ControlItem)view.getTag() : null;
            if (old != null && TextUtils.isEmpty(item.type)) {
                item.type = old.type;
            }

            if (old != null && TextUtils.isEmpty(item.label)) {
                item.label = old.label;
            }

            // A new displayValue wins over a new value. Either one is written through
            // updateEditView, so the change does not echo back through onChange.
            if (old != null && item.displayValue != null) {
                updateEditView(view, item.id, item.displayValue);
            }
            else if (old != null && item.value != null) {
                updateEditView(view, item.id, item.value);
            }

            if (old != null && TextUtils.isEmpty(item.placeholder)) {
                item.placeholder = old.placeholder;
            }

            if (old != null && item.valueList == null) {
                item.valueList = old.valueList;
            }

            if (old != null && item.displayList == null) {
                item.displayList = old.displayList;
            }

            if (old != null && TextUtils.isEmpty(item.onClick)) {
                item.onClick = old.onClick;
            }

            if (old != null && TextUtils.isEmpty(item.onChange)) {
                item.onChange = old.onChange;
            }

            if (view != null) {
                // Re-renders the row with the merged item, which also becomes the row's new tag if
                // it has a type.
                setControlView(view, item, true);
            }
        }
    }

    @Override
    public void getControlValues(String pageId, List<String> ids, String funIndex) {
        // TextUtils.equals treats two null ids as equal and a single null as no match.
        if (pageBean == null || !TextUtils.equals(pageBean.pageId, pageId)) {
            return;
        }

        JSONObject object = new JSONObject();
        try {
            object.put("funcIndex", funIndex);
            // Values are gathered in the order of ids and sent under the caller's funIndex.
            object.put("values", getJsonArray(ids));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BrowserWindow.getInstance().runCallbackFunc(object);
    }
}
