/*
 * Creates a customer through the form that the customer list window opens. Fields are typed by row
 * tag and the area is chosen on a three-wheel picker. A contact is added on ContactActivity and
 * its result is fed back by hand, and the saved form then answers the host. The checks read the
 * server's kehu and kehu_lianxiren rows through column() and finally wait for the list window to
 * show the new customer.
 */
package com.zaldalio.gzk.customer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldalio.gzk.R;
import com.zaldalio.gzk.customer.bean.CustomerBean;
import com.zaldalio.gzk.dialog.BrowserWindow;
import com.solrebex.pull.lib.PullToRefreshListView;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class CustomerActivityTest extends CustomerTestBase {

    /**
     * Each form row carries its label as tag, and its editable value is the node_value view.
     */
    private static void type(Activity screen, String row, String text) {
        ((EditText) screen.findViewById(R.id.my_list).findViewWithTag(row).findViewById(R.id.node_value)).setText(text);
    }

    /**
     * Picker rows show their value in node_tv_value rather than in an EditText.
     */
    private static String shown(Activity screen, String row) {
        return ((TextView) screen.findViewById(R.id.my_list).findViewWithTag(row).findViewById(R.id.node_tv_value)).getText().toString();
    }

    @Test
    public void newCustomerWithAreaPickerAndAContactIsSavedAndListed() throws Exception {
        logIn();
        BrowserWindow.getInstance().openKehuList();
        Dialog list = window();
        list.findViewById(R.id.rightImageBtn).performClick();
        CustomerActivity form = startedForResult(CustomerActivity.class);
        type(form, "客户名称", "南山科技园");
        type(form, "手机", "13900000099");

        form.findViewById(R.id.my_list).findViewWithTag("省，市，区").findViewById(R.id.node_layout).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((WheelView) picker.findViewById(R.id.wheel1)).setCurrentItem(2); // 广东省
        ((WheelView) picker.findViewById(R.id.wheel2)).setCurrentItem(1); // 深圳市
        ((WheelView) picker.findViewById(R.id.wheel3)).setCurrentItem(2); // 南山区
        picker.findViewById(R.id.timer_ok).performClick();
        // The picked province, city and district are joined with hyphens in wheel order.
        assertEquals("广东省-深圳市-南山区", shown(form, "省，市，区"));

        // a contact needs a saved customer: the form saves first, then opens the contact screen
        form.findViewById(R.id.add_contact).performClick();
        Intent toContact = waitForStarted(form, ContactActivity.class);
        assertEquals("insert", toContact.getStringExtra("OPERATE"));
        ContactActivity contact = Robolectric.buildActivity(ContactActivity.class, toContact).setup().get();
        type(contact, "姓名", "李工");
        type(contact, "职务", "采购");
        contact.findViewById(R.id.rightBtn).performClick();
        waitFor(contact::isFinishing);
        // Robolectric delivers no activity results itself, so the contact screen's answer is
        // passed to the form here.
        shadowOf(form).receiveResult(toContact, Activity.RESULT_OK, shadowOf(contact).getResultIntent());
        View contactRow = withText(form.findViewById(R.id.contact_list), "李工");
        assertEquals(View.VISIBLE, contactRow.getVisibility());

        form.findViewById(R.id.rightBtn).performClick();
        waitFor(form::isFinishing);
        // The form's result carries the saved CustomerBean, whose id keys every column read below.
        int id = ((CustomerBean) shadowOf(form).getResultIntent().getSerializableExtra("CUSTOMER_BEAN")).id;
        assertEquals("广东省-深圳市-南山区", column("kehu", "id", id, "shengshiqu").getString(0));
        assertEquals(10001, column("kehu", "id", id, "zhuyewuyuan").getInt(0));
        assertEquals("13900000099", column("kehu", "id", id, "mobile").getString(0));
        assertEquals("李工", column("kehu_lianxiren", "kehu_id", id, "name").getString(0));
        assertEquals(1, column("kehu", "company_name", "南山科技园", "id").length()); // saved once, then updated

        // Request code 1 sends the form's answer through IntentParser, which makes the list window
        // reload.
        relay(form, 1);
        android.widget.Adapter rows = ((android.widget.HeaderViewListAdapter) ((PullToRefreshListView) list.findViewById(R.id.my_list))
                .getAdapterView().getAdapter()).getWrappedAdapter();
        // The list must reach three customers, with the new one at position 2.
        waitFor(() -> rows.getCount() == 3 && ((CustomerBean) rows.getItem(2)).id == id);
    }
}
