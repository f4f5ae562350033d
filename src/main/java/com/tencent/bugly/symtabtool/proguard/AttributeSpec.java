/*
 * Holds one name/form pair, read as unsigned varints by AbbrevReader.readAttributeSpecs; both
 * values stay zero until set.
 */
package com.tencent.bugly.symtabtool.proguard;

public final class AttributeSpec {
	public AttributeSpec() {
		this.setName(0);
		this.setForm(0);
	}

	public final long getName() {
		return this.name;
	}

	public final synchronized void setName(long name) {
		this.name = name;
	}

	public final long getForm() {
		return this.form;
	}

	public final synchronized void setForm(long form) {
		this.form = form;
	}

	private long name = 0;
	private long form = 0;
}
