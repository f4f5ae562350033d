package com.zaldalio.gzk.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Base64;

import com.gprinter.aidl.GpService;
import com.gprinter.command.EscCommand;
import com.gprinter.command.GpUtils;
import com.gprinter.command.LabelCommand;
import com.zaldalio.gzk.util.BitmapUtils;
import com.zaldalio.gzk.util.DisplayUtil;
import com.zaldalio.gzk.util.FileUtil;
import com.zaldalio.gzk.util.LogUtil;

import java.util.Arrays;
import java.util.Vector;

/**
 * Singleton that builds label print jobs and sends them on one background HandlerThread to the
 * printer at mPrinterIndex in DeviceConnFactoryManager.
 */
public class PrinterTask {

    private Context mContext;

    private static PrinterTask printerTask;
    private int mPrinterIndex = 1;
    /**
     * what 1 prints the Barcode in msg.obj, and what 2 is the 15 s timeout. A null barcode and a
     * timeout both end in PInterface.getInstance().removeMessage().
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                // print task
                case 1:
                    Barcode barcode = (Barcode) msg.obj;
                    if (barcode != null) {
                        sendLabelWithResponse(barcode);
                    } else {
                        PInterface.getInstance().removeMessage();
                    }
                    break;
                // timeout
                case 2:
                    PInterface.getInstance().removeMessage();
                    break;
            }
        }
    }

    /**
     * Only the first call's context and printerIndex are used. Later calls get the existing
     * instance and their arguments are ignored until clear().
     */
    public static PrinterTask getInstance(Context context, GpService gpService, int printerIndex) {
        if (printerTask == null) {
            printerTask = new PrinterTask();
            printerTask.mContext = context;
            printerTask.mPrinterIndex = printerIndex;
            //启动线程
            printerTask.init();
        }
        return printerTask;
    }

    protected Looper mServiceLooper;
    protected ServiceHandler mServiceHandler;

    private void init() {
        // Daemon, so this thread never keeps the process from exiting.
        HandlerThread thread = new HandlerThread("", Process.THREAD_PRIORITY_LOWEST);
        thread.setDaemon(true);
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    /**
     * Clearing the queue first keeps only the newest barcode. An unprinted earlier barcode and any
     * pending timeout (what 2) are dropped.
     */
    public void sendMessage(Barcode barcode) {
        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = barcode;
        mServiceHandler.removeCallbacksAndMessages(null);
        mServiceHandler.sendMessage(msg);
    }

    /**
     * Quits the looper and drops the singleton, so the next getInstance starts a fresh thread. An
     * old reference can no longer deliver messages.
     */
    public static void clear() {
        if(printerTask != null) {
            printerTask.mServiceHandler.removeCallbacksAndMessages(null);
            printerTask.mServiceLooper.quit();
            printerTask = null;
        }
    }
    /**
     * Runs on the handler thread. CLS must come after the page setup and before any drawing,
     * because it empties the buffer the drawing commands fill.
     */
    public void sendLabelWithResponse( Barcode barcode) {
        LogUtil.doutTrack("发送打印内容barcode=" + barcode);
        LabelCommand tsc = new LabelCommand();
        //标签尺寸
        tsc.addSize(barcode.width, barcode.height);
        //间隙距离
        tsc.addGap(barcode.gap);
        //方向
        if (barcode.direction == 1) {
            tsc.addDirection(LabelCommand.DIRECTION.BACKWARD, LabelCommand.MIRROR.NORMAL);
        } else {
            tsc.addDirection(LabelCommand.DIRECTION.FORWARD, LabelCommand.MIRROR.NORMAL);
        }
        //原点坐标
        tsc.addReference(0, 0);
        tsc.addTear(EscCommand.ENABLE.ON);
        //清除打印缓冲区
        tsc.addCls();

        // A null cmdList prints a blank label. Types are matched case-sensitively, entries with an
        // unknown type or null content are skipped, and a null type throws.
        if (barcode.cmdList != null) {
            for (Barcode.BCmd cmd : barcode.cmdList) {
                //文字
                if (cmd.type.equals("TEXT") && cmd.content != null) {
                    LabelCommand.FONTMUL fontMulti = getFontType(cmd.fontType);
                    tsc.addText(cmd.startX, cmd.startY, LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE, LabelCommand.ROTATION.ROTATION_0, fontMulti, fontMulti,
                            cmd.content);
                }
                //图片
                else if(cmd.type.equals("IMAGE") && cmd.content != null){
                    // The image is cached under a file named from the hash of its content. If
                    // decoding fails, the image is left off and the label still prints.
                    String filePath = FileUtil.getRootCacheDir()+ "/"+FileUtil.hashKeyForDisk(cmd.content);
                    Bitmap bitmap = BitmapUtils.decodeNetStream(mContext,cmd.content,filePath, DisplayUtil.mWidth, DisplayUtil.mHeight);
                    if (bitmap!=null) {
                        tsc.addBitmap(cmd.startX, cmd.startY, LabelCommand.BITMAP_MODE.OVERWRITE, bitmap.getWidth(), bitmap);
                    }
                }
                //条形码
                else if(cmd.type.equals("BARCODE") && cmd.content != null){
                    // Zero means unset, so the defaults are height 100, narrow 2 and width 300.
                    int barHeight = 100;
                    if (cmd.barHeight!=0){
                        barHeight = cmd.barHeight;
                    }
                    int barNarrow = 2;
                    if (cmd.barNarrow!=0){
                        barNarrow = cmd.barNarrow;
                    }
                    int barWidth = 300;
                    if (cmd.barWidth!=0){
                        barWidth = cmd.barWidth;
                    }
                    tsc.add1DBarcode(cmd.startX,cmd.startY, LabelCommand.BARCODETYPE.CODE128,barHeight, LabelCommand.READABEL.EANBEL,LabelCommand.ROTATION.ROTATION_0,barNarrow,barWidth,cmd.content);
                }
                //二维码
                else if( cmd.type.equals("QRCODE") && cmd.content != null){
                    // For QR codes, barHeight is reused as the cell size, with a default of 5.
                    int bigsize = 5;
                    if (cmd.barHeight!=0){
                        bigsize = cmd.barHeight;
                    }
                    tsc.addQRCode(cmd.startX,cmd.startY, LabelCommand.EEC.LEVEL_L,bigsize, LabelCommand.ROTATION.ROTATION_0,cmd.content);
                }

            }
        }


        // A printNum of zero or less still prints one copy.
        if(barcode.printNum >0 ) //设置打印方式
        {
            tsc.addPrint(barcode.printNum, 1);
        }
        else
        {
            tsc.addPrint(1, 1);
        }

        // 打印标签后 蜂鸣器响
        tsc.addSound(2, 100);
        tsc.addCashdrwer(LabelCommand.FOOT.F5, 255, 255);
        // 开启状态查询
        tsc.addQueryPrinterStatus(LabelCommand.RESPONSE_MODE.ON);
        Vector<Byte> datas = tsc.getCommand();
        // 发送数据
        byte[] bytes = GpUtils.ByteTo_byte(datas);
        Base64.encodeToString(bytes, Base64.DEFAULT);
        LogUtil.doutTrack("发送打印内容 bytes=" + Arrays.toString(bytes));
        // The timeout queued next is cancelled only by a later sendMessage or clear(). Otherwise
        // removeMessage runs 15 s after every send.
        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[mPrinterIndex].sendDataImmediately(datas);
        // timeout message after 15 seconds
        mServiceHandler.sendEmptyMessageDelayed(2, 15000L);
    }

    /**
     * Values 1 to 10 map to MUL_1 through MUL_10. Any other value, including 0, falls back to
     * MUL_1.
     */
    private LabelCommand.FONTMUL getFontType(int fontType) {
        LabelCommand.FONTMUL fontMul = LabelCommand.FONTMUL.MUL_1;
        switch (fontType) {
            case 1:
                fontMul = LabelCommand.FONTMUL.MUL_1;
                break;
            case 2:
                fontMul = LabelCommand.FONTMUL.MUL_2;
                break;
            case 3:
                fontMul = LabelCommand.FONTMUL.MUL_3;
                break;
            case 4:
                fontMul = LabelCommand.FONTMUL.MUL_4;
                break;
            case 5:
                fontMul = LabelCommand.FONTMUL.MUL_5;
                break;
            case 6:
                fontMul = LabelCommand.FONTMUL.MUL_6;
                break;
            case 7:
                fontMul = LabelCommand.FONTMUL.MUL_7;
                break;
            case 8:
                fontMul = LabelCommand.FONTMUL.MUL_8;
                break;
            case 9:
                fontMul = LabelCommand.FONTMUL.MUL_9;
                break;
            case 10:
                fontMul = LabelCommand.FONTMUL.MUL_10;
                break;
        }
        return fontMul;
    }
}
