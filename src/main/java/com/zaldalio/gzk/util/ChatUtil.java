/*
 * Opens the camera or an image picker for chat, checking the needed runtime permission first with
 * EasyPermissions. A camera request creates a random .jpg under filesDir/images, keeps its
 * absolute path in the static PHOTO_TAKE_PATH and hands the camera a FileProvider URI to write to.
 * The caller's onActivityResult then reads the photo from that path under request code 11 or 110.
 * Picking an image opens a chooser over ACTION_GET_CONTENT that returns under code 10.
 */
package com.zaldalio.gzk.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.UUID;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class ChatUtil {
	// 使用照相机拍照获取图片
	public static final int REQUEST_CODE_TAKE_PICTURE = 11;
	public static final int REQUEST_CODE_TAKE_PICTURE_NEW = 110;
	// 使用照相机拍照获取图片的路径
	public static String PHOTO_TAKE_PATH;
	// 使用相册中的图片
	public static final int REQUEST_CODE_CHOOSE_PICTURE = 10;

	/**
	 * 选择图片常量
	 */
	public static final String IMAGE_UNSPECIFIED = "image/*";

	//拍照
	public static void takePhotoForCamera(Activity activity){
		checkCameraPerms(activity, REQUEST_CODE_TAKE_PICTURE);
	}

	public static void takePhotoForCameraNew(Activity activity){
		checkCameraPerms(activity, REQUEST_CODE_TAKE_PICTURE_NEW);
	}

	/** As above, the result going to the fragment: the host's own 110 is the page's camera (BaseActivity). */
	public static void takePhotoForCameraNew(Fragment fragment){
		// Without permission, the request is made on the host activity and this call does not open
		// the camera.
		if (EasyPermissions.hasPermissions(fragment.getActivity(), Manifest.permission.CAMERA)) {
			fragment.startActivityForResult(cameraIntent(fragment.getActivity()), REQUEST_CODE_TAKE_PICTURE_NEW);
		} else {
			checkCameraPerms(fragment.getActivity(), REQUEST_CODE_TAKE_PICTURE_NEW);
		}
	}

	private static void onTakePhotoForCamera(Activity activity, int requestCode){
		activity.startActivityForResult(cameraIntent(activity), requestCode);
	}

	/**
	 * Side effects: creates the images directory if needed and overwrites PHOTO_TAKE_PATH, so only
	 * the latest request's path is kept.
	 */
	private static Intent cameraIntent(Activity activity){
		Intent intent = new Intent();
		// 指定开启系统相机的Action
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);

		File imageDirPath = new File(activity.getFilesDir(), "images");
		if (!imageDirPath.exists()) {
			imageDirPath.mkdirs();
		}

		File pFile = new File(imageDirPath, UUID.randomUUID()
				.toString()
				+ ".jpg");
		PHOTO_TAKE_PATH = pFile.getAbsolutePath();
		// The authority must match the provider declared in the manifest, and the file must lie
		// under a path that provider exposes, or getUriForFile throws.
		Uri pUri = FileProvider.getUriForFile(activity, "com.zaldalio.gzk.fileprovider", pFile);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, pUri);
		//注意本行的FLAG设置
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		return intent;
	}


	/**
	 * 选择本地图片
	 */
	public static void selectImage(Activity activity) {
		checkStoragePerms(activity);
	}



	/**
	 * 把所有选择的多媒体,都作为该Activity onActivityResultd 返回. 然后分类处理
	 */
	private static void selectMediaByType(Context context, int reqCode,
										  String type) {
		Intent it = new Intent(Intent.ACTION_GET_CONTENT);
		// 设置类型.
		it.setType(type);
		// 选择
		Intent wrapperIntent = Intent.createChooser(it, null);
		((Activity) context).startActivityForResult(wrapperIntent, reqCode);
	}

	@AfterPermissionGranted(103)
	private static void checkCameraPerms(Activity activity, int requestCode){
		String[] perms = {Manifest.permission.CAMERA};
		if (!EasyPermissions.hasPermissions(activity, perms)) {
			EasyPermissions.requestPermissions(activity,"请允许APP访问相机权限，否则无法使用此功能。"
					,103, perms);
		}else {
			onTakePhotoForCamera(activity, requestCode);
		}
	}

	@AfterPermissionGranted(104)
	private static void checkStoragePerms(Activity activity){
		// With storage permission granted, the chooser opens at once under code 10; otherwise only
		// the permission request is made.
		String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		if (!EasyPermissions.hasPermissions(activity, perms)) {
			EasyPermissions.requestPermissions(activity,"请允许APP访问手机存储权限，否则无法使用此功能。"
					,104, perms);
		}else {
			selectMediaByType(activity, REQUEST_CODE_CHOOSE_PICTURE, IMAGE_UNSPECIFIED);
		}
	}

}
