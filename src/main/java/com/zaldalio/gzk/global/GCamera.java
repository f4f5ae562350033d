/*
 * Uploads the latest camera photo and passes the server file id to a browser callback. sendImage
 * moves the photo into the HTTP cache under a random key, compresses it into the image folder and
 * uploads it. On success it posts a JSON object with the stored callback index, the file id and
 * the extension jpg to BrowserWindow.
 */
package com.zaldalio.gzk.global;

import android.net.Uri;

import com.zaldalio.gzk.App;
import com.zaldalio.gzk.dialog.BrowserWindow;
import com.zaldalio.gzk.net.RequestPostHelper;
import com.zaldalio.gzk.util.ChatUtil;
import com.zaldalio.gzk.util.FileUtil;

import java.io.File;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GCamera {

	private static GCamera camera;
	/**
	 * Callback index sent as funcIndex; setOnSucess must be called before sendImage, because
	 * putting a null value leaves the key out of the JSON.
	 */
	private String mOnSuccess;

	private GCamera() {
	}

	public static GCamera getCamera() {
		if (camera == null) {
			camera = new GCamera();
		}
		return camera;
	}

	public void setOnSucess(String onSucess) {
		mOnSuccess = onSucess;
	}

	public boolean sendImage() {
		// The random key only names the cache file.
		String dest = "http://" + UUID.randomUUID().toString();

		copyFile(ChatUtil.PHOTO_TAKE_PATH, dest);

		String compressFile = getCompressFile(dest);

		String fileid = sendImage(compressFile);
		if (fileid != null) {
			setFileId(fileid);
			return true;
		}
		return false;
	}

	private String getCompressFile(String file) {
		String tmp = FileUtil.getHttpCachePath(file);
		String image = FileUtil.compressFile(tmp, 4);
		// The uncompressed cache copy is deleted after compression; the original photo was already
		// deleted in copyFile.
		FileUtil.deleteFile(tmp);
		return FileUtil.getImageFolder() + image;
	}

	private String sendImage(String file) {
		Uri uri = Uri.fromFile(new File(file));
		return RequestPostHelper.uploadFile(App.gContext, uri);
	}

	private void copyFile(String image, String dest) {
		FileUtil.copyAFile(image, FileUtil.getHttpCachePath(dest));
		FileUtil.deleteFile(image);
	}

	private void setFileId(String fileId) {
		JSONObject object = new JSONObject();
		try {
			object.put("funcIndex", mOnSuccess);
			object.put("fileId", fileId);
			object.put("fileExt", "jpg");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		BrowserWindow.getInstance().runCallbackFunc(object);
	}

}
