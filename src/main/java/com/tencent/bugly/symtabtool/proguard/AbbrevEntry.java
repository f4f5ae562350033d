/*
 * Holds one parsed abbreviation declaration: a code, a tag, a children byte and a Vector of
 * AttributeSpec objects. AbbrevReader.readAbbrevEntry fills these through the synchronized
 * setters. The defaults are zero values and a null attribute list, so a caller must check
 * getAttributes for null before iterating it.
 */
package com.tencent.bugly.symtabtool.proguard;

import java.util.Vector;

public final class AbbrevEntry {
	public AbbrevEntry() {
		this.setCode(0);
		this.setTag(0);
		this.setChildren((byte) 0);
		this.setAttributes(null);
	}

	public AbbrevEntry(long code) {
		this.setCode(code);
		this.setTag(0);
		this.setChildren((byte) 0);
		this.setAttributes(null);
	}

	private synchronized void setCode(long code) {
		this.code = code;
	}

	public final long getCode() {
		return this.code;
	}

	public final synchronized void setChildren(byte children) {
		this.children = children;
	}

	public final synchronized void setTag(long tag) {
		this.tag = tag;
	}

	public final synchronized void setAttributes(Vector attrbutes) {
		this.attributes = attrbutes;
	}

	public final long getTag() {
		return this.tag;
	}

	public final byte getChildren() {
		return this.children;
	}

	public final Vector getAttributes() {
		return this.attributes;
	}

	private long   code     = 0;
	private long   tag      = 0;
	private byte   children = 0;
	private Vector attributes = null;
}
