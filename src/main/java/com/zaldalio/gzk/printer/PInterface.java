package com.zaldalio.gzk.printer;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.zaldalio.gzk.App;
import com.zaldalio.gzk.ProgressDialogActivity;
import com.zaldalio.gzk.util.ToastUtil;

import java.util.concurrent.CountDownLatch;

/**
 * The label printer: one printer connected at a time, labels sent to it through PrinterTask.
 */
public class PInterface {

    private static PInterface pInterface;
    /** Slot of the connected printer in DeviceConnFactoryManager, -1 when none is connected. */
    private int mPrinterId = -1;
    /** The print job a caller of print() waits on. */
    private CountDownLatch mJob;

    public static synchronized PInterface getInstance() {
        if (pInterface == null) {
            pInterface = new PInterface();
        }
        return pInterface;
    }

    /**
     * Connects the printer listed at id, with this Bluetooth address, in place of the one before.
     */
    public synchronized Boolean connectPrinter(int id, String macAddress) {
        disconnectPrinter();
        if (DeviceConnFactoryManager.build(id, macAddress).openPort()) {
            mPrinterId = id;
            return true;
        }
        return false;
    }

    public synchronized void disconnectPrinter() {
        if (mPrinterId >= 0) {
            PrinterTask.clear();
            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[mPrinterId].closePort();
            mPrinterId = -1;
            removeMessage();
        }
    }

    /**
     * Sends the label to the connected printer and returns once its job has ended (see
     * removeMessage); with no printer connected it only tells the user.
     */
    public void print(Barcode barcode) {
        CountDownLatch job;
        synchronized (this) {
            if (mPrinterId < 0) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        ToastUtil.showToast("请先连接打印机");
                    }
                });
                return;
            }
            // PrinterTask drops a label still queued when a new one comes, so that job ends here.
            removeMessage();
            job = mJob = new CountDownLatch(1);
            PrinterTask.getInstance(App.gContext, null, mPrinterId).sendMessage(barcode);
        }
        try {
            job.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Ends the print job being waited on: its bytes went out, it had no label, the printer gave
     * no answer in time, or the printer was disconnected.
     */
    public synchronized void removeMessage() {
        if (mJob != null) {
            mJob.countDown();
            mJob = null;
        }
    }

    public static void startProgressDialogActivity(Context context, Barcode barcode) {
        Intent intent = new Intent(context, ProgressDialogActivity.class);
        intent.putExtra("HINT", "正在打印...");
        intent.putExtra("TYPE", "打印");
        intent.putExtra("barcode", barcode);
        context.startActivity(intent);
    }
}
