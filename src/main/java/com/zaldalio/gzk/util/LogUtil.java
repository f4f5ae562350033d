/*
 * Writes debug output only while the static debugFlag is true, and that flag is false until
 * something sets it. Each of three entry points adds a "yyyy-MM-dd HH:mm:ss   text" line to its
 * own file in FileUtil.getLogDir(). The track variant also prefixes a bracketed device
 * description, made of manufacturer, model, SDK name and APK update time, and it logs to logcat
 * like the general variant does. The OA variant writes only to its file. attachToFile handles
 * appending and the size limit for all three files.
 */
package com.zaldalio.gzk.util;

import android.util.Log;

import com.zaldalio.gzk.AboutActivity;
import com.zaldalio.gzk.App;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;

/**
 * log输出工具类
 */
public class LogUtil {

	public static String TAG = "TTTT";

	/**
	 * 是否在程序中输出调试log，默认为false。
	 * 为true时程序运行时将在内存卡中生成log文件，占用用户存储空间。
	 */

	public static boolean debugFlag;

	/**
	 * log文件名称
	 */
	private static final String LOG_FILE_NAME = "gzk_ui.log";

	private static final String LOG_TRACK_FILE_NAME = "gzk_ui_track.log";

	private static final String LOG_TRACK_FILE_NAME_PREVIOUS = "gzk_ui_track_previous.log";
	/**
	 * OA对接的log文件名称
	 */
	private static final String LOG_OA_FILE_NAME = "gzk_oa.log";

	public static void doutTrack(String text) {
		if (debugFlag) {
			Log.d("TTTT", text);
			if (debugFlag) {
				// A new SimpleDateFormat is created on every call, so callers on different threads
				// never share one.
				long currentTime = System.currentTimeMillis();
				String dateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
						.format(currentTime);
				String apkUpdateTime = AboutActivity.getApkUpdateTime(App.gContext);
				String deviceInfo = "["
						+ DeviceUtils.getManufacturer() + " " +
						DeviceUtils.getModel() + " " +
						DeviceUtils.getSDKVersionName() + " " + apkUpdateTime +
						"] ";
				String filepath = FileUtil.getLogDir() + File.separator
						+ LOG_TRACK_FILE_NAME;

				// A written line looks like "[maker model sdk updateTime] yyyy-MM-dd HH:mm:ss
				// text".
				attachToFile(filepath, deviceInfo + dateString + "   " + text);
			}
		}
	}

	public static void dout(String text) {
		if (debugFlag) {
			Log.d("TTTT", text);
			if (debugFlag) {
				long currentTime = System.currentTimeMillis();
				String dateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
						.format(currentTime);
				String filepath = FileUtil.getLogDir() + File.separator
						+ LOG_FILE_NAME;
				attachToFile(filepath, dateString + "   " + text);
			}
		}
	}

	/**
	 * OA对接专用的log输出
	 * 
	 * @param text
	 *            需要log文件输出的内容
	 */
	public static void doutOA(String text) {
		if (debugFlag) {
			if (debugFlag) {
				long currentTime = System.currentTimeMillis();
				String dateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
						.format(currentTime);
				String filepath = FileUtil.getLogDir() + File.separator
						+ LOG_OA_FILE_NAME;
				attachToFile(filepath, dateString + "   " + text);
			}
		}
	}

	/**
	 * 追加log内容到文件中，文件超过5M时重写
	 * 
	 * @param filePath
	 *            log文件路径
	 * @param text
	 *            追加的内容
	 */
	private static void attachToFile(String filePath, String text) {
		File file = new File(filePath);
		BufferedWriter writer = null;
		try {
			// The limit is 5 * 1024 * 1024 = 5,242,880 bytes. A file that does not exist has
			// length 0, so it is created in append mode.
			if (file.length() > 5 * 1024 * 1024) {
				// Only the track log is copied to the previous-track file before truncation, and
				// the other logs simply restart empty.
				if (filePath.contains(LOG_TRACK_FILE_NAME)) {
					FileUtil.copyAFile(
							filePath,
							FileUtil.getLogDir() + File.separator
									+ LOG_TRACK_FILE_NAME_PREVIOUS);
				}
				// With append set to false, the file is truncated and this line becomes its first
				// entry.
				writer = new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(file, false)));
			} else {
				writer = new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(file, true)));
			}
			// The newline is written before the text, so each entry starts on its own line and the
			// file opens with an empty line.
			writer.write("\n");
			writer.write(text);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (writer != null) {
					// Closing flushes the buffer, so without this the text would stay unwritten.
					writer.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
