/*
 * Holds the fixed tables for the customer and contact screens: upload kind codes, the avatar pixel
 * size, sort and filter labels, optional field labels, per-field hints keyed by label, and choice
 * lists for picker fields. The three maps are filled once, by the static block, when the class
 * loads. The list getters build new beans on every call, so a caller may change what it gets.
 * FILTER_ITEMS and FILTER_SECOND_ITEMS are parallel: row i of the second array holds the choices
 * for filter i, and each row starts with the no-limit entry.
 */
package com.zaldalio.gzk.global;

import android.text.InputType;

import com.zaldalio.gzk.customer.bean.CheckBean;
import com.zaldalio.gzk.customer.bean.FilterBean;
import com.zaldalio.gzk.customer.bean.NodeItem;
import com.zaldalio.gzk.util.DisplayUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Constants {

	/**
	 * Four distinct int codes; callers pick an upload kind by comparing against these values.
	 */
	public final static int ALIYUN_IMAGE = 4;
	public final static int ALIYUN_FILE = 5;
	public final static int ALIYUN_AVATAR = 6;
	public final static int ALIYUN_UPGRADE_FILE = 7;
	
	
	
	/**
	 * Keyed by field label, which is also stored as the item's name, so getCustemItem(label)
	 * returns the item whose name is that label.
	 */
	private final static Map<String,NodeItem> customerMap = new HashMap<String, NodeItem>();
	private final static Map<String,NodeItem> contactMap = new HashMap<String, NodeItem>();
	/**
	 * getSelectMap hands out this same map, so any change a caller makes is seen by every later
	 * caller.
	 */
	private static Map<String,List<String>> selectMap = new HashMap<String, List<String>>();
	static{
		initCustomerMap();
		initContactMap();
		initSelectMap();
	}
	

	/**
	 * Computed once at class load from the same 92.0 input as the height, so avatars are square.
	 */
	public static final int AVATAR_WIDTH = DisplayUtil.dpTpPx(92.0);
	public static final int AVATAR_HEIGTH = DisplayUtil.dpTpPx(92.0);


	public static final String[] SORT_ITEMS = {"跟进时间","创建时间","客户等级"};
	
	public static final String[] FILTER_ITEMS = {"客户职责","客户级别","跟进状态","跟进时间",
		"总人数","销售额","行业"
		};
	
	/**
	 * Rows must stay in FILTER_ITEMS order. For example, getSecondFilterList(1) yields four beans:
	 * the no-limit entry, then levels A, B and C.
	 */
	public static final String[][] FILTER_SECOND_ITEMS = {
		{"不限","我负责的客户","我参与的客户"},
		{"不限","A(重点客户)","B(普通客户)","C(非优先客户)"},
		{"不限","初访","意向","报价","成交","暂时搁置"},
		{"不限","最近三天","最近一周","最近一个月"},
		{"不限","10人以内","10~49人","50~99人","100~499人","500~999人","1000人以上"},
		{"不限","0~5000元","5000~2万元","2万~5万","5万以上"},
		{"不限","其它","电信","教育","高科技","政府","制造业","服务","能源","零售","媒体","娱乐","咨询","非盈利事业","公用事业","金融"}
	};
	
	/**
	 * Every label here is also a key of customerMap, so getCustemItem finds the hint and input
	 * type for each one.
	 */
	public static final String[] CUSTOMER_MORE_ITEMS = {"客户级别","跟进状态","客户来源","行业","邮政编码","传真","公司网址","微博","总人数","销售额(元)"};
	
	/**
	 * Every label here is also a key of contactMap, so getContacItem resolves each one.
	 */
	public static final String[] CONTACT_MORE_ITEMS = {"座机","微信","QQ","电子邮件","地址","部门","微博","省份","邮政编码","性别","出生日期"};
	
	/**
	 * One bean per SORT_ITEMS label, in array order, with only filter set.
	 */
	public static final List<FilterBean> getSortList(){
		List<FilterBean> list = new ArrayList<FilterBean>();
		for(int i=0;i<SORT_ITEMS.length;i++){
			FilterBean bean = new FilterBean();
			bean.filter = SORT_ITEMS[i];
			list.add(bean);
		}
		return list;
	}
	
	
	public static final List<FilterBean> getFilterList(){
		List<FilterBean> list = new ArrayList<FilterBean>();
		for(int i=0;i<FILTER_ITEMS.length;i++){
			FilterBean bean = new FilterBean();
			bean.filter = FILTER_ITEMS[i];
			list.add(bean);
		}
		return list;
	}
	
	/**
	 * Returns null for index 7 or more. A negative index is not checked, and the array access then
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static final List<FilterBean> getSecondFilterList(int index){
		if(index>= FILTER_SECOND_ITEMS.length) return null;
		List<FilterBean> list = new ArrayList<FilterBean>();
		String[] filters = FILTER_SECOND_ITEMS[index];
		for(int i=0;i<filters.length;i++){
			FilterBean bean = new FilterBean();
			bean.filter = filters[i];
			list.add(bean);
		}
		return list;
	}
	
	/**
	 * Only content is set on each bean; every other field keeps whatever CheckBean starts with.
	 */
	public static final List<CheckBean> getCustomerMoreItems(){
		List<CheckBean> list = new ArrayList<CheckBean>();
		for(int i=0;i<CUSTOMER_MORE_ITEMS.length;i++){
			CheckBean bean = new CheckBean();
			bean.content = CUSTOMER_MORE_ITEMS[i];
			list.add(bean);
		}
		return list;
	}
	
	public static final List<CheckBean> getContactMoreItems(){
		List<CheckBean> list = new ArrayList<CheckBean>();
		for(int i=0;i<CONTACT_MORE_ITEMS.length;i++){
			CheckBean bean = new CheckBean();
			bean.content = CONTACT_MORE_ITEMS[i];
			list.add(bean);
		}
		return list;
	}
	
	
	
	/**
	 * Returns null for any label that initCustomerMap did not put.
	 */
	public static NodeItem getCustemItem(String key){
		return customerMap.get(key);
	}
	
	public static NodeItem getContacItem(String key){
		return contactMap.get(key);
	}
	
	public static Map<String,List<String>> getSelectMap(){
		return selectMap;
	}
	
	
	
	
	/**
	 * Public, so a second call builds new items and replaces the existing entries under the same
	 * keys. Items keep the NodeItem defaults for editType, isMore and isEditable unless a line
	 * here sets them.
	 */
	public static void initCustomerMap(){
		NodeItem nodeItem = new NodeItem();
		nodeItem.name = "客户名称";
		nodeItem.hint = "必填";
		customerMap.put(nodeItem.name, nodeItem);
		
		nodeItem = new NodeItem();
		nodeItem.name = "省，市，区";
		nodeItem.hint = "点击选择";
		nodeItem.isMore = true;
		customerMap.put(nodeItem.name, nodeItem);
		
		nodeItem = new NodeItem();
		nodeItem.name = "详细地址";
		nodeItem.hint = "点击填写";
		customerMap.put(nodeItem.name, nodeItem);
		
		nodeItem = new NodeItem();
		nodeItem.name = "联系人";
		nodeItem.hint = "点击填写";
		customerMap.put(nodeItem.name, nodeItem);
		
		nodeItem = new NodeItem();
		nodeItem.name = "手机";
		nodeItem.hint = "点击填写";
		// editType holds an android.text.InputType class constant, here TYPE_CLASS_PHONE.
		nodeItem.editType = InputType.TYPE_CLASS_PHONE;
		customerMap.put(nodeItem.name, nodeItem);
		
		nodeItem = new NodeItem();
		nodeItem.name = "座机";
		nodeItem.hint = "点击填写";
		nodeItem.editType = InputType.TYPE_CLASS_PHONE;
		customerMap.put(nodeItem.name, nodeItem);
		
		nodeItem = new NodeItem();
		nodeItem.name = "备注";
		nodeItem.hint = "点击填写";
		nodeItem.isMore = true;
		customerMap.put(nodeItem.name, nodeItem);
		
		// Uses the same key as the address-area entry above with equal values, so this put
		// replaces that item and the map size stays the same.
		nodeItem = new NodeItem();
		nodeItem.name = "省，市，区";
		nodeItem.hint = "点击选择";
		nodeItem.isMore = true;
		customerMap.put(nodeItem.name, nodeItem);
		
		nodeItem = new NodeItem();
		nodeItem.name = "客户级别";
		nodeItem.hint = "点击选择";
		nodeItem.isMore = true;
		customerMap.put(nodeItem.name, nodeItem);
		
		nodeItem = new NodeItem();
		nodeItem.name = "跟进状态";
		nodeItem.hint = "点击选择";
		nodeItem.isMore = true;
		customerMap.put(nodeItem.name, nodeItem);
		
		nodeItem = new NodeItem();
		nodeItem.name = "客户来源";
		nodeItem.hint = "点击选择";
		nodeItem.isMore = true;
		customerMap.put(nodeItem.name, nodeItem);
		
		nodeItem = new NodeItem();
		nodeItem.name = "上级客户";
		nodeItem.hint = "点击选择";
		nodeItem.isMore = true;
		customerMap.put(nodeItem.name, nodeItem);
		
		nodeItem = new NodeItem();
		nodeItem.name = "行业";
		nodeItem.hint = "点击选择";
		nodeItem.isMore = true;
		customerMap.put(nodeItem.name, nodeItem);
		
		nodeItem = new NodeItem();
		nodeItem.name = "邮政编码";
		nodeItem.hint = "点击填写";
		nodeItem.editType = InputType.TYPE_CLASS_NUMBER;
		customerMap.put(nodeItem.name, nodeItem);
		
		nodeItem = new NodeItem();
		nodeItem.name = "传真";
		nodeItem.hint = "点击填写";
		nodeItem.editType = InputType.TYPE_CLASS_PHONE;
		customerMap.put(nodeItem.name, nodeItem);
		
		nodeItem = new NodeItem();
		nodeItem.name = "公司网址";
		nodeItem.hint = "点击填写";
		customerMap.put(nodeItem.name, nodeItem);
		
		nodeItem = new NodeItem();
		nodeItem.name = "微博";
		nodeItem.hint = "点击填写";
		customerMap.put(nodeItem.name, nodeItem);
		
		nodeItem = new NodeItem();
		nodeItem.name = "总人数";
		nodeItem.hint = "点击填写";
		nodeItem.editType = InputType.TYPE_CLASS_NUMBER;
		customerMap.put(nodeItem.name, nodeItem);
		
		nodeItem = new NodeItem();
		nodeItem.name = "销售额(元)";
		nodeItem.hint = "点击填写";
		nodeItem.editType = InputType.TYPE_CLASS_NUMBER;
		customerMap.put(nodeItem.name, nodeItem);
	}
	
	/**
	 * Follows the same pattern as initCustomerMap. Only the company-name item sets isEditable to
	 * false.
	 */
	public static void initContactMap(){
		NodeItem nodeItem = new NodeItem();
		nodeItem.name = "姓名";
		nodeItem.hint = "必填";
		contactMap.put(nodeItem.name, nodeItem);
		
		nodeItem = new NodeItem();
		nodeItem.name = "公司名称";
		nodeItem.hint = "点击填写";
		nodeItem.isEditable = false;
		contactMap.put(nodeItem.name, nodeItem);
		
		nodeItem = new NodeItem();
		nodeItem.name = "职务";
		nodeItem.hint = "点击填写";
		contactMap.put(nodeItem.name, nodeItem);
		
		nodeItem = new NodeItem();
		nodeItem.name = "手机";
		nodeItem.hint = "点击填写";
		nodeItem.editType = InputType.TYPE_CLASS_PHONE;
		contactMap.put(nodeItem.name, nodeItem);
		
		nodeItem = new NodeItem();
		nodeItem.name = "在职状态";
		nodeItem.hint = "点击选择";
		nodeItem.isMore = true;
		contactMap.put(nodeItem.name, nodeItem);
		
		nodeItem = new NodeItem();
		nodeItem.name = "备注";
		nodeItem.hint = "点击填写";
		nodeItem.isMore = true;
		contactMap.put(nodeItem.name, nodeItem);
		
		nodeItem = new NodeItem();
		nodeItem.name = "座机";
		nodeItem.hint = "点击填写";
		nodeItem.editType = InputType.TYPE_CLASS_PHONE;
		contactMap.put(nodeItem.name, nodeItem);
		
		nodeItem = new NodeItem();
		nodeItem.name = "微信";
		nodeItem.hint = "点击填写";
		contactMap.put(nodeItem.name, nodeItem);
		
		nodeItem = new NodeItem();
		nodeItem.name = "QQ";
		nodeItem.hint = "点击填写";
		contactMap.put(nodeItem.name, nodeItem);
		
		nodeItem = new NodeItem();
		nodeItem.name = "电子邮件";
		nodeItem.hint = "点击填写";
		contactMap.put(nodeItem.name, nodeItem);
		
		nodeItem = new NodeItem();
		nodeItem.name = "地址";
		nodeItem.hint = "点击填写";
		contactMap.put(nodeItem.name, nodeItem);
		
		nodeItem = new NodeItem();
		nodeItem.name = "部门";
		nodeItem.hint = "点击填写";
		contactMap.put(nodeItem.name, nodeItem);
		
		nodeItem = new NodeItem();
		nodeItem.name = "微博";
		nodeItem.hint = "点击填写";
		contactMap.put(nodeItem.name, nodeItem);
		
		nodeItem = new NodeItem();
		nodeItem.name = "省份";
		nodeItem.hint = "点击填写";
		contactMap.put(nodeItem.name, nodeItem);
		
		// Same key as the province item just above, so the map ends up holding this picker variant
		// (isMore true, select hint) instead of the text-entry one.
		nodeItem = new NodeItem();
		nodeItem.name = "省份";
		nodeItem.hint = "点击选择";
		nodeItem.isMore = true;
		contactMap.put(nodeItem.name, nodeItem);
		
		nodeItem = new NodeItem();
		nodeItem.name = "邮政编码";
		nodeItem.hint = "点击填写";
		nodeItem.editType = InputType.TYPE_CLASS_NUMBER;
		contactMap.put(nodeItem.name, nodeItem);
		
		nodeItem = new NodeItem();
		nodeItem.name = "性别";
		nodeItem.hint = "点击选择";
		nodeItem.isMore = true;
		contactMap.put(nodeItem.name, nodeItem);
		
		nodeItem = new NodeItem();
		nodeItem.name = "出生日期";
		nodeItem.hint = "点击选择";
		nodeItem.isMore = true;
		contactMap.put(nodeItem.name, nodeItem);
	}
	
	/**
	 * Every key here names an item with isMore set in the customer or contact map, so a picker can
	 * fetch its choices by the same label. Not every isMore item has a list, though: the remark,
	 * region, parent customer and birth date fields have none.
	 */
	private static void initSelectMap(){
		List<String> list = new ArrayList<String>();
		list.add("A(重点客户)");
		list.add("B(普通客户)");
		list.add("C(非优先客户)");
		// Matches FILTER_SECOND_ITEMS row 1 without its leading no-limit entry. If only one of the
		// two is changed, the filter and the edit picker offer different levels.
		selectMap.put("客户级别",list);
		
		list = new ArrayList<String>();
		list.add("初访");
		list.add("意向");
		list.add("报价");
		list.add("成交");
		list.add("暂时搁置");
		// Matches FILTER_SECOND_ITEMS row 2 without its no-limit entry.
		selectMap.put("跟进状态",list);
		
		list = new ArrayList<String>();
		list.add("网络推广");
		list.add("自主开发");
		list.add("朋友介绍");
		list.add("媒体广告");
		list.add("活动展会");
		list.add("客户介绍");
		list.add("主动咨询");
		list.add("其他");
		selectMap.put("客户来源",list);
		
		list = new ArrayList<String>();
		list.add("其它");
		list.add("电信");
		list.add("教育");
		list.add("高科技");
		list.add("政府");
		list.add("制造业");
		list.add("服务");
		list.add("能源");
		list.add("零售");
		list.add("媒体");
		list.add("娱乐");
		list.add("咨询");
		list.add("非盈利事业");
		list.add("公用事业");
		list.add("金融");
		// Matches FILTER_SECOND_ITEMS row 6 without its no-limit entry, in the same order.
		selectMap.put("行业",list);
		
		list = new ArrayList<String>();
		list.add("男");
		list.add("女");
		selectMap.put("性别",list);
		
		list = new ArrayList<String>();
		list.add("北京");
		list.add("天津");
		list.add("重庆");
		list.add("上海");
		list.add("河北");
		list.add("山西");
		list.add("辽宁");
		list.add("吉林");
		list.add("黑龙江");
		list.add("江苏");
		list.add("浙江");
		list.add("安徽");
		list.add("福建");
		list.add("江西");
		list.add("山东");
		list.add("河南");
		list.add("湖北");
		list.add("湖南");
		list.add("广东");
		list.add("海南");
		list.add("四川");
		list.add("贵州");
		list.add("云南");
		list.add("陕西");
		list.add("甘肃");
		list.add("青海");
		list.add("台湾");
		list.add("内蒙古");
		list.add("广西");
		list.add("西藏");
		list.add("宁夏");
		list.add("新疆");
		list.add("香港");
		list.add("澳门");
		// Stored under the province label, whose contact item ends up as the picker variant, so
		// this list is its choice set.
		selectMap.put("省份",list);
		
		list = new ArrayList<String>();
		list.add("在职");
		list.add("离职");
		selectMap.put("在职状态",list);
	}
}
