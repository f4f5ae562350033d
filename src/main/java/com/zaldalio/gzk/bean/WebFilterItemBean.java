package com.zaldalio.gzk.bean;

import java.io.Serializable;
import java.util.List;

/**
 * One filter choice; type says which code set below applies, and valueList carries its values.
 */
public class WebFilterItemBean implements Serializable {

    public String text; //显示的信息
    public String type; //过滤项类型
	/**
	 *     ItemType = {ALL_TIME:0, LATE_TIME:1, EARLY_TIME:2, TIME_AREA: 3}
	 *     FilterType = {ALL_COMPLETE:0, SIGN_COMPLETE:1, UNSIGN:2}
	 *     AuditType = {ALL_AUDIT:0, AUDIT_PASS:1, AUDIT_REJECT:2}
	 *     AlertType = {ALL_ALERT:0, UN_SIGN:1}
	 *     如果是type=TIME_AREA，valueList[0]表示结束时间，valueList[1]表示开始时间
	 */
    public List<String> valueList;
    public String onChange; //选中过滤项事件回调，空则不执行
}
