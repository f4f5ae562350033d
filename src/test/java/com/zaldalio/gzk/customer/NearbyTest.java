/*
 * Checks the nearby-customer and nearby-colleague maps that the platform opens. The stubs.location
 * property sets the device position, the map loads the people inside its visible box, and its list
 * button passes them on. Each test clicks that button repeatedly until the list handed to the list
 * screen is non-empty, then checks the count, id and distance. It then picks the first row on the
 * list screen so the map shows that entry's name, distance and phone.
 */
package com.zaldalio.gzk.customer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldalio.gzk.R;
import com.zaldalio.gzk.customer.bean.CUserBean;
import com.zaldalio.gzk.customer.bean.CustomerBean;
import com.zaldalio.gzk.dialog.BrowserWindow;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The queried box is the map's screen corners: about 0.007° of longitude around the position, and south of it, at the first zoom. */
public class NearbyTest extends CustomerTestBase {

    @After
    public void noLocation() {
        // The position property is process-wide, so it is removed after each test.
        System.clearProperty("stubs.location");
    }

    private <T extends Activity> T openFromThePlatform(Class<T> type, Runnable call) {
        // Location permission is granted before the platform call so the map can use the position
        // when it opens.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        call.run();
        Intent intent = shadowOf(host).getNextStartedActivity();
        // The platform call must have started this screen type.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the list screen, picks its first row and hands the answer back to the map. */
    private void pickFirstFromList(Activity map, Class<? extends Activity> listType) {
        map.findViewById(R.id.rightBtn).performClick();
        // The list button starts the list screen for a result; Robolectric does not run it, so the
        // list activity is built from that intent.
        Intent toList = shadowOf(map).getNextStartedActivityForResult().intent;
        Activity list = Robolectric.buildActivity(listType, toList).setup().get();
        ((ListView) list.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        // The list screen's result code and data are handed back to the map as the system would.
        shadowOf(map).receiveResult(toList, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void nearbyCustomersInTheVisibleBoxWithDistanceListAndCall() throws Exception {
        System.setProperty("stubs.location", "39.9155,116.4180");
        logIn();
        NearCustomerActivity map = openFromThePlatform(NearCustomerActivity.class, BrowserWindow.getInstance()::openNearbyKehu);
        List<CustomerBean>[] shown = new List[1];
        waitFor(() -> {
            // Each try reads the list from a new start intent; early tries can come before the box
            // query returns and carry an empty list.
            map.findViewById(R.id.rightBtn).performClick();
            shown[0] = (List<CustomerBean>) shadowOf(map).getNextStartedActivityForResult().intent.getSerializableExtra("CUSTOMER_LIST");
            return !shown[0].isEmpty();
        });
        // customer 2 (116.41389) is west of the box, customer 3 is not mine
        assertEquals(1, shown[0].size());
        assertEquals(1, shown[0].get(0).id);
        // The distance is kept as text in kilometres, and the map header shows the same value once
        // the row is picked.
        assertEquals("0.06", shown[0].get(0).distance);

        pickFirstFromList(map, NearCustomerListActivity.class);
        // Picking the row puts its name and distance on the map's header.
        assertEquals("东方广场物业", ((TextView) map.findViewById(R.id.from)).getText().toString());
        assertEquals("距离当前位置:0.06公里", ((TextView) map.findViewById(R.id.subject)).getText().toString());
        map.findViewById(R.id.phone_layout).performClick();
        // The phone area dials the picked entry's number.
        assertEquals("tel:010-85180001", shadowOf(map).getNextStartedActivity().getDataString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void nearbyColleaguesInTheVisibleBoxWithDistanceListAndCall() throws Exception {
        System.setProperty("stubs.location", "39.9142,116.4140");
        logIn();
        NearUserActivity map = openFromThePlatform(NearUserActivity.class, BrowserWindow.getInstance()::openNearbyUser);
        List<CUserBean>[] shown = new List[1];
        waitFor(() -> {
            map.findViewById(R.id.rightBtn).performClick();
            shown[0] = (ArrayList<CUserBean>) shadowOf(map).getNextStartedActivityForResult().intent.getSerializableExtra("CUSER_LIST");
            return !shown[0].isEmpty();
        });
        assertEquals(1, shown[0].size()); // 10003 at 116.43006 is outside
        // Only colleague 10002 falls inside the box.
        assertEquals(10002, shown[0].get(0).uid);
        assertEquals("0.01", shown[0].get(0).distance);

        pickFirstFromList(map, NearUserListActivity.class);
        assertEquals("距离当前位置:0.01公里", ((TextView) map.findViewById(R.id.subject)).getText().toString());
        map.findViewById(R.id.phone_layout).performClick();
        assertEquals("tel:13800000002", shadowOf(map).getNextStartedActivity().getDataString());
    }
}
