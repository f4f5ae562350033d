/*
 * Gathers static helpers: hex encoding of bytes, SHA-1 digests of files, unsigned widening of
 * byte, short and int, URL encoding, a current date-time string, and simple timing. Timing keeps
 * static state: markTime sets a start point for printUsedTime, while markRecord and recordTime add
 * intervals to a running total that printRecordTime prints. Digest and encoding failures are
 * logged through Logger and returned as null.
 */
package com.tencent.bugly.symtabtool.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

    private static long markedTime = 0;

    private static long recordedNanos = 0;

    private static long recordMark = 0;

    public static final long FIX_UBYTE = 255L;

    public static final long FIX_USHORT = 65535L;

    public static final long FIX_UINT = 4294967295L;

    public static String byteArrayToHexString(byte[] bytes) {

        StringBuilder sb = new StringBuilder();

        for (byte b : bytes) {

            // Masking drops the sign extension, so byte -1 becomes 255 and prints "ff". Values
            // below 16 get a leading zero, so 10 prints "0a".
            int r = b & 255;

            if (r < 16) {

                sb.append('0');

            }

            sb.append(Integer.toHexString(r));

        }

        return sb.toString();

    }

    public static String getDateTime() {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        return sdf.format(new Date());
    }

    /**
     * Returns 40 lowercase hex characters, or null for a null path, a missing file or a read
     * error.
     */
    public static String getFileSha1(String file) {

        if (null == file) {

            return null;

        }

        FileInputStream in;

        try {

            in = new FileInputStream(new File(file));

        }
        catch (FileNotFoundException e) {

            Logger.error(e);

            return null;

        }

        try {

            MessageDigest digest = MessageDigest.getInstance("SHA1");

            byte[] bytes = new byte[4096];

            int len;

            // Reads in 4096-byte chunks so large files need little memory. The loop stops when
            // read returns -1 at end of stream.
            while ((len = in.read(bytes)) > 0) {

                digest.update(bytes, 0, len);

            }

            return byteArrayToHexString(digest.digest());

        }
        catch (IOException e) {

            Logger.error(e);

            return null;

        }
        catch (NoSuchAlgorithmException e) {

            Logger.error(e);

            return null;

        }
        finally {

            try {

                in.close();

            }
            catch (IOException e) {

                Logger.error(e);

            }

        }
    }

    /**
     * The mask undoes sign extension: byte -1 gives 255, short -1 gives 65535, and int -1 gives
     * 4294967295.
     */
    public static long unsignedToLong(final byte b) {

        return FIX_UBYTE & b;

    }

    public static long unsignedToLong(final int i) {

        return FIX_UINT & i;

    }

    public static long unsignedToLong(final short s) {

        return FIX_USHORT & s;

    }

    public static String urlEncodeString(String s) {

        try {

            // Uses form encoding, so spaces become '+' and non-ASCII characters become UTF-8
            // percent escapes.
            return URLEncoder.encode(s, "UTF-8");

        }
        catch (UnsupportedEncodingException e) {

            Logger.error(e);

            return null;

        }

    }

    /**
     * Example: 125000000000 ns is over one minute, so it yields "2min " followed by 5 s, giving
     * "2min 5s". Exactly 60000000000 ns is not over one minute, so it prints "60s".
     */
    public static String getUsedTimeString(long usedNanoTime) {

        StringBuilder sb = new StringBuilder();

        if (usedNanoTime > 60000000000L) {

            long minute = usedNanoTime / 60000000000L;

            usedNanoTime %= 60000000000L;

            sb.append(String.valueOf(minute) + "min ");

        }

        double second = usedNanoTime;

        // Uses the default-locale formatter, so the decimal separator and grouping follow the JVM
        // locale, with at most two fraction digits.
        NumberFormat nf = NumberFormat.getNumberInstance();

        nf.setMaximumFractionDigits(2);

        sb.append(nf.format(second / 1.0E9) + "s");

        return sb.toString();
    }

    public static void markRecord() {

        recordMark = System.nanoTime();

    }

    public static void markTime() {

        markedTime = System.nanoTime();

    }

    public static void printRecordTime() {

        printRecordTime(null);

    }

    public static void printRecordTime(String timeTag) {

        if (0 == markedTime) {

            Logger.warn("Please record the time");

            return;

        }

        String title = "Time Used: ";

        if (null != timeTag) {

            title = timeTag + " " + title;

        }

        // Prints the total accumulated by recordTime calls, not the time since any mark.
        Logger.info(title + getUsedTimeString(recordedNanos));

    }

    public static void printUsedTime() {

        printUsedTime(null);

    }

    public static void printUsedTime(String timePoint) {

        if (0 == markedTime) {

            Logger.warn("Please mark the time firstly by calling Utils.markTime()");

            return;

        }

        String title = "Time Used: ";

        if (null != timePoint) {

            title = timePoint + " " + title;

        }

        // Prints the time elapsed since the last markTime call.
        Logger.info(title + getUsedTimeString(System.nanoTime() - markedTime));
    }

    /**
     * Call this after markRecord. Each call adds the interval since the latest mark, so repeated
     * markRecord/recordTime pairs sum several sections.
     */
    public static void recordTime() {

        recordedNanos += (System.nanoTime() - recordMark);

    }

}
