/*
 * Describes one tool entry with an icon resource id and a name, which is reached either through an
 * action, an activity class and staticCode, or through an int actionCode.
 */
package com.zaldalio.gzk.bean;

public class ToolModel {

    public int resId;
    public String toolName;
    public String action;
    public Class<?> activity;
    public String staticCode;
	
    //使用native方法
    public int actionCode;

    public ToolModel(int drawableId, String toolName, String action, Class<?> activity, String staticCode) {
		super();
		this.resId = drawableId;
		this.toolName = toolName;
		this.action = action;
		this.activity = activity;
		this.staticCode = staticCode;
	}
	
	/**
	 * actionCode is set only here. The five-argument constructor leaves it 0, and this one leaves
	 * action, activity and staticCode null.
	 */
	public ToolModel(int drawableId, String toolName, int actionCode) {
		super();
		this.resId = drawableId;
		this.toolName = toolName;
		this.actionCode = actionCode;
	}

}
