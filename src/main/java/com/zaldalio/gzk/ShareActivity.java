/*
 * Near-empty, title-less activity that opens a share board the first time its window gains focus.
 * It reads the title, content, url and an optional comma-separated platform list from its intent.
 * Picking a platform calls share(), and the result, error or cancel callback each finish the
 * activity. A touch or the back key also closes it.
 */
package com.zaldalio.gzk;

import java.util.Arrays;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.Window;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

public class ShareActivity extends BaseActivity {

	/**
	 * The intent extras replace these defaults in onCreate and may themselves be null.
	 */
	private String shareTitle = "";
	private String shareContent = "";
	private String shareUrl = "";
	private SHARE_MEDIA[] shareList;

	/**
	 * The window can gain focus more than once, so this flag makes the board open only the first
	 * time.
	 */
	private boolean hasShow = false;

	private ShareBoardlistener shareBoardlistener = new ShareBoardlistener() {
		@Override
		public void onclick(SnsPlatform snsPlatform, SHARE_MEDIA share_media) {
			// With a null or empty url nothing is shared, and the activity stays until a touch or
			// back press.
			if (!TextUtils.isEmpty(shareUrl))
				share(ShareActivity.this, share_media, shareTitle, shareContent, shareUrl);
		
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		shareTitle = getIntent().getStringExtra("title");
		shareContent = getIntent().getStringExtra("content");
		shareUrl = getIntent().getStringExtra("url");

		String list = getIntent().getStringExtra("display_list");
		if (!TextUtils.isEmpty(list)) {
			// display_list is comma separated, e.g. "qq,sms" gives {QQ, SMS}. An entry matching
			// none of the six names is skipped, and spaces around a name are ignored.
			String split[] = list.split(",");
			if (split != null) {
				// Sized for every entry and trimmed afterwards; "qq,foo,sms" gives length 3, count
				// 2, then copyOf leaves {QQ, SMS}.
				shareList = new SHARE_MEDIA[split.length];
				int count = 0;
				for (int i = 0; i < split.length; i++) {
					String temp = split[i].trim();
					
					if (temp.equals("weixin"))
						shareList[count++] = SHARE_MEDIA.WEIXIN;
					else if (temp.equals("weixin_circle"))
						shareList[count++] = SHARE_MEDIA.WEIXIN_CIRCLE;
					else if (temp.equals("qq"))
						shareList[count++] = SHARE_MEDIA.QQ;
					else if (temp.equals("sina"))
						shareList[count++] = SHARE_MEDIA.SINA;
					else if (temp.equals("sms"))
						shareList[count++] = SHARE_MEDIA.SMS;
					else if (temp.equals("email"))
						shareList[count++] = SHARE_MEDIA.EMAIL;
				}
				// If no entry matches, count is 0 and the array becomes empty, which makes
				// onWindowFocusChanged fall back to the full six-platform board.
				shareList = Arrays.copyOf(shareList, count);
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus && !hasShow) {
			if (shareList != null && shareList.length > 0) { // 根据display_list显示分享平台
				new ShareAction(this).setDisplayList(shareList).setShareboardclickCallback(shareBoardlistener).open();
			} else {
				new ShareAction(this).setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ,
						SHARE_MEDIA.SINA, SHARE_MEDIA.SMS, SHARE_MEDIA.EMAIL)
						.setShareboardclickCallback(shareBoardlistener).open();
			}
			hasShow = true;
		}
	}

	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch that reaches the activity itself, rather than the board, closes it.
		this.finish();
		return super.onTouchEvent(event);
	}

	@Override
	public void onBackPressed() {
		this.finish();
	}


	/**
	 * Every outcome of a share, whether success, error or cancel, closes the activity.
	 */
	private UMShareListener umShareListener = new UMShareListener() {

		@Override
		public void onResult(SHARE_MEDIA platform) {

			ShareActivity.this.finish();
		}

		@Override
		public void onError(SHARE_MEDIA platform, Throwable t) {
		
			ShareActivity.this.finish();
		}

		@Override
		public void onCancel(SHARE_MEDIA platform) {
		
			ShareActivity.this.finish();
		}
	};

	public void share(final Activity act, final SHARE_MEDIA platform, final String title, final String content,
			String url) {

		// These three platforms get the title, the text and a bundled drawable as the image. All
		// others get only text, built as content, a full-width comma and the url, so "Hi" and "u"
		// become "Hi，u".
		if (platform.equals(SHARE_MEDIA.WEIXIN) || platform.equals(SHARE_MEDIA.QQ)
				|| platform.equals(SHARE_MEDIA.WEIXIN_CIRCLE)) {

			UMImage image = new UMImage(act, BitmapFactory.decodeResource(act.getResources(), R.drawable.gzk_orange));

			new ShareAction(act).setPlatform(platform).setCallback(umShareListener).withTitle(title)
					.withText(content).withMedia(image).withTargetUrl(url).share();
		} else {
			String str = content + "，" + url;

			new ShareAction(act).setPlatform(platform).setCallback(umShareListener).withText(str)
					.withTargetUrl(url).share();
		}
	}

	

}
