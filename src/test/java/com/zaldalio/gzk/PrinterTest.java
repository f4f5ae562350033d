/*
 * Checks label printing over Bluetooth. Before each test the adapter is enabled with one bonded
 * printer at a fixed address, and after each test any connection is dropped. connect() builds
 * PrinterActivity, taps the single bonded entry and waits until that address is current or the
 * screen finishes. printThroughProgress() runs ProgressDialogActivity until it finishes and
 * decodes, as GBK, only the bytes the printer received during that run. The tests print from the
 * page's printBarcode and from a confirm dialog, pair a scanned printer, and print with no printer
 * connected.
 */
package com.zaldalio.gzk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.gprinter.io.PrinterDevice;
import com.zaldalio.gzk.adapter.PrintAdapter;
import com.zaldalio.gzk.dialog.BrowserWindow;
import com.zaldalio.gzk.printer.Barcode;
import com.zaldalio.gzk.printer.PInterface;

import java.nio.charset.Charset;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

public class PrinterTest extends ServerTestBase {
    private static final String PRINTER = "00:11:22:33:44:55";
    /**
     * A 60 by 40 mm label with a 2 mm gap and one copy; the expected command strings below are
     * built from these fields.
     */
    private static final String LABEL = "{\"width\":60,\"height\":40,\"gap\":2,\"printNum\":1,\"cmds\":["
            + "{\"type\":\"TEXT\",\"startX\":10,\"startY\":10,\"fontType\":2,\"content\":\"货品A\"},"
            + "{\"type\":\"BARCODE\",\"startX\":10,\"startY\":60,\"content\":\"6901234567892\"}]}";

    @Before
    public void bondedPrinter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is enabled with one bonded device, so the connected list in connect() has
        // one row.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(PRINTER);
        shadowOf(device).setName("GP-3120");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
    }

    @After
    public void disconnect() {
        PInterface.getInstance().disconnectPrinter();
    }

    private PrinterActivity connect(Intent intent) throws InterruptedException {
        PrinterActivity screen = Robolectric.buildActivity(PrinterActivity.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.connected_list);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        // A screen opened with a print request finishes after connecting, so either condition ends
        // the wait.
        waitFor(() -> PRINTER.equals(((PrintAdapter) list.getAdapter()).getCurrentAddr()) || screen.isFinishing());
        return screen;
    }

    private Intent fromSettings() throws InterruptedException {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.print_layout).performClick();
        return waitForStarted(settings);
    }

    private String printThroughProgress(Intent progress) throws InterruptedException {
        // The device keeps every byte it has received, so the count before this print marks where
        // the new bytes start.
        int before = PrinterDevice.get(PRINTER).getReceived().length;
        ProgressDialogActivity dialog = Robolectric.buildActivity(ProgressDialogActivity.class, progress).setup().get();
        waitFor(dialog::isFinishing);
        byte[] all = PrinterDevice.get(PRINTER).getReceived();
        // Only bytes from before onward are decoded; for example with before 120 and 300 bytes in
        // all, 180 bytes are read.
        return new String(all, before, all.length - before, Charset.forName("GBK"));
    }

    @Test
    public void pagePrintsBarcodeLabelOnTheConnectedPrinter() throws Exception {
        connect(fromSettings());
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        // The page window needs an activity to start screens from, and a plain Activity is enough.
        BrowserWindow.getInstance().init(page);
        BrowserWindow.getInstance().printBarcode(LABEL);
        Intent progress = waitForStarted(page);
        assertEquals(ProgressDialogActivity.class.getName(), progress.getComponent().getClassName());
        assertEquals("打印", progress.getStringExtra("TYPE"));

        String sent = printThroughProgress(progress);
        // SIZE and GAP come from width, height and gap; TEXT uses fontType 2 as both scale values;
        // PRINT 1,1 matches printNum 1.
        assertTrue(sent, sent.startsWith("SIZE 60 mm,40 mm\r\nGAP 2 mm,0 mm\r\n"));
        assertTrue(sent, sent.contains("CLS\r\nTEXT 10,10,\"TSS24.BF2\",0,2,2,\"货品A\"\r\n"));
        assertTrue(sent, sent.contains("BARCODE 10,60,\"128\",100,1,0,2,300,\"6901234567892\"\r\nPRINT 1,1\r\n"));
    }

    @Test
    public void printRequestConnectsThenPrintsAndTappingThePrinterAgainDisconnects() throws Exception {
        // A print request: the page's confirm dialog carries the label; its "-1" button opens the printer screen with it.
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        BrowserWindow.getInstance().init(page);
        BrowserWindow.getInstance().openConfirmDialog("{\"title\":\"打印\",\"buttons\":[{\"buttonText\":\"打印\",\"onClick\":\"-1\"}],\"barcode\":" + LABEL + "}");
        ConfirmDialogActivity confirm = Robolectric.buildActivity(ConfirmDialogActivity.class, waitForStarted(page)).setup().get();
        // btn1 is the dialog's only button, the print button.
        confirm.findViewById(R.id.btn1).performClick();
        PrinterActivity request = connect(waitForStarted(confirm));
        Intent progress = waitForStarted(request);
        // The request screen finishes after connecting and starts the progress dialog itself.
        assertTrue(request.isFinishing());
        String sent = printThroughProgress(progress);
        assertTrue(sent, sent.startsWith("SIZE 60 mm,40 mm\r\n") && sent.contains("\"货品A\""));

        PrinterActivity settings = connect(fromSettings());
        ListView list = settings.findViewById(R.id.connected_list);
        // Tapping the connected printer again disconnects it: the current address becomes empty
        // and a disconnect toast shows.
        list.performItemClick(null, 0, 0);
        assertEquals("", ((PrintAdapter) list.getAdapter()).getCurrentAddr());
        assertEquals(app.getString(R.string.disconnect), ShadowToast.getTextOfLatestToast());
        // The earlier progress Intent, run again with no printer, must send no bytes.
        assertPrintsNothing(progress);
    }

    @Test
    public void scanListsAnUnpairedPrinterAndTappingItPairsAndConnects() throws Exception {
        String other = "66:77:88:99:AA:BB";
        BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(other);
        // setCreatedBond(true) lets the bond request for this unpaired device succeed.
        shadowOf(found).setCreatedBond(true);
        PrinterActivity screen = Robolectric.buildActivity(PrinterActivity.class).setup().get();
        // PrinterActivity starts discovery as soon as it is created.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // The same device is reported twice and must still be listed once.
        for (int i = 0; i < 2; i++) {
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        }
        // When discovery finishes, the scan button reads rescan again, which ends the wait below.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        waitFor(() -> app.getString(R.string.rescan).equals(((TextView) screen.findViewById(R.id.scan)).getText().toString()));
        ListView scan = screen.findViewById(R.id.my_list);
        assertEquals(1, scan.getAdapter().getCount());
        scan.performItemClick(null, 0, 0);
        ListView connected = screen.findViewById(R.id.connected_list);
        waitFor(() -> other.equals(((PrintAdapter) connected.getAdapter()).getCurrentAddr()));
        // Once paired, the device leaves the scan list and joins the bonded printer in the
        // connected list.
        assertEquals(0, scan.getAdapter().getCount());
        assertEquals(2, connected.getAdapter().getCount());
    }

    @Test
    public void printingWithNoPrinterConnectedTellsTheUserAndSendsNothing() throws Exception {
        ShadowToast.reset();
        // An empty Barcode is enough, because no printer is connected.
        Barcode label = new Barcode();
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        PInterface.startProgressDialogActivity(page, label);
        assertPrintsNothing(waitForStarted(page));
    }

    private void assertPrintsNothing(Intent progress) throws InterruptedException {
        assertEquals("", printThroughProgress(progress));
        // The connect-first toast is waited for, since it may appear after the dialog has
        // finished.
        waitFor(() -> "请先连接打印机".equals(ShadowToast.getTextOfLatestToast()));
    }
}
