/*
 * Describes one web-driven list or grid page: its items, filter and sort settings, and the
 * callback names to run on refresh, load-more, item click, popup menu, search and close. The
 * constructor starts controlId at "-1" and isParentNative at false, and every other field keeps
 * its Java default.
 */
package com.zaldalio.gzk.bean;

import java.io.Serializable;
import java.util.List;

public class WebBean implements Serializable {

    private static final long serialVersionUID = 1L;

    public String controlId;
    public String title;
    public String listType; // list表示列表形式，grid表示表格形式
    public boolean showIcon; //是否显示图标，true显示，false不显示
    public boolean isParentNative = false;
    public List<WebItemBean> webList;
    public int maxDetailLineCount;
    public WebFilterBean filterBean; //过滤条件
    public WebSortBean sortBean; //排序条件
    public boolean removeOldData; //滚动到最下面时是否删除旧数据，false不删除，true删除
    public String onRefreshData; //下拉刷新事件回调，空则不执行
    public boolean hasMoreData; //是否有更多数据可加载
    public String onLoadMoreData; //加载更多事件回调，hasMoreData为false则不回调
    //单击页面列表有菜单的情况
    public String onClickPopupMenu;
    public String onClickItem; //点击事件原生回调方法
    public String searchPlaceholder; //热索提示信息
    public String onClose;
    public boolean isSearchResultPage; //表示是否为搜索结果页
    public String onSearchText; //搜索事件回调，空则不执行
    public String searchPageControlId; //表示搜索页的热索输入框结果

    /**
     * controlId starts as "-1" rather than null.
     */
    public WebBean() {
        isParentNative = false;
        controlId = "-1";
    }

}
