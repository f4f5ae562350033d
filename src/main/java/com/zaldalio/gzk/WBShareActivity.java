/*
 * An empty subclass of WBShareCallBackActivity from the umeng social library; it adds no behaviour
 * of its own.
 */
package com.zaldalio.gzk;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity {
}
