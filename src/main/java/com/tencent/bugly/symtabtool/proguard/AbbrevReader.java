/*
 * Reads an abbreviation table from a region of a file. readAbbrevTable opens the file with a
 * ByteReader and seeks to the requested position. parseAbbrevTable then reads varint codes until
 * it meets a zero code, calling readAbbrevEntry for each one, and readAbbrevEntry calls
 * readAttributeSpecs until it reaches a name/form pair that is both zero. Entries go into a
 * HashMap keyed by code. The shared reader field is opened and closed within each readAbbrevTable
 * call, and any read failure makes the whole result null.
 */
package com.tencent.bugly.symtabtool.proguard;

import com.tencent.bugly.symtabtool.android.SymtabExtractor;
import com.tencent.bugly.symtabtool.common.file.ByteReader;
import com.tencent.bugly.symtabtool.common.utils.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

public final class AbbrevReader {
	public AbbrevReader(String filePath, long offset, long limit) {
		setFilePath(filePath);
		setOffset(offset);
		setLimit(limit);
	}

	/**
	 * Close file
	 */
	private synchronized void closeFile() {
		if (null == this.reader) {
			return;
		}

		// If close fails, the reference is kept, so the next openFile calls closeFile again before
		// it replaces the reader.
		if (false == this.reader.close()) {
			Logger.warn("Failed to open file\uff1a%s", this.filePath);
			return;
		}

		this.reader = null;
	}

	private synchronized void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	private synchronized void setOffset(long offset) {
		this.offset = offset;
	}

	/**
	 * Open File
	 * 
	 * @return true if the file was opened and positioned at the offset
	 */
	private synchronized boolean openFile() {
		// Checks offset is valid
		if ((this.offset < 0) || (this.limit <= 0)) {
			return false;
		}

		if (null != this.reader) {
			this.closeFile();
		}

		try {
			this.reader = new ByteReader(this.filePath);
		} catch (final Exception ex) {
			// ByteReader exception
			Logger.error(ex);
			return false;
		}

		// This positions the reader at the base offset; readAbbrevTable then seeks again to its
		// own argument.
		if (false == this.reader.seek(this.offset)) {
			return false;
		}

		return true;
	}

	private synchronized Vector readAttributeSpecs() {
		Vector attributeSpecs = new Vector();

		for (;;) {
			long name = 0;
			long form = 0;

			try {
				name = SymtabExtractor.readUnsignedVarint(this.reader);
				form = SymtabExtractor.readUnsignedVarint(this.reader);
			} catch (final IOException ex) {
				// ByteReader exception
				Logger.error(ex);
				return null;
			}

			// Only a name and form that are both zero end the list, and that pair is not stored; a
			// zero name with a nonzero form is kept.
			if ((0 == name) && (0 == form)) {
				break;
			}

			AttributeSpec attributeSpec = new AttributeSpec();

			attributeSpec.setName(name);
			attributeSpec.setForm(form);

			attributeSpecs.add(attributeSpec);
		}

		return attributeSpecs;
	}

	private synchronized void setLimit(long limit) {
		this.limit = limit;
	}

	private synchronized AbbrevEntry readAbbrevEntry(long code) {
		long tag = 0;
		byte children = 0;

		try {
			tag = SymtabExtractor.readUnsignedVarint(this.reader);
			// The children flag is a single raw byte, not a varint.
			children = this.reader.readByte();
		} catch (final IOException ex) {
			// ByteReader exception
			Logger.error(ex);
			return null;
		}

		Vector attributes = this.readAttributeSpecs();
		if (null == attributes) {
			Logger.warn("Failed to parse attribute table of abbrev entry");
			return null;
		}

		AbbrevEntry abbrevEntry = new AbbrevEntry(code);
		abbrevEntry.setTag(tag);
		abbrevEntry.setChildren(children);
		abbrevEntry.setAttributes(attributes);

		return abbrevEntry;
	}

	private synchronized HashMap parseAbbrevTable() {
		// pos is the reader's distance from the base offset: with this.offset 100, limit 50 and
		// the reader at 130, pos is 30 and bytesRemaining is 20. The limit is checked only here,
		// not inside the loop.
		long pos = this.reader.getPosition() - this.offset;
		long bytesRemaining = this.limit - pos;

		if (bytesRemaining <= 0) {
			return null;
		}

		HashMap abbrevTable = new HashMap();
		long code = 0;

		for (;;) {
			try {
				code = SymtabExtractor.readUnsignedVarint(this.reader);
				if (0 == code) {
					break;
				}

				AbbrevEntry abbrev = this.readAbbrevEntry(code);
				if (null == abbrev) {
					Logger.warn("Failed to parse abbrev entry");
					return null;
				}

				// The code is autoboxed to a Long key, so a repeated code replaces the earlier
				// entry.
				abbrevTable.put(abbrev.getCode(), abbrev);
			} catch (final IOException ex) {
				// ByteReader exception
				Logger.error(ex);
				return null;
			}
		}

		return abbrevTable;
	}

	/**
	 * Parse abbrev table
	 * 
	 * @param offset
	 *            offset
	 * @return Abbrev table of {@link HashMap}
	 */
	public final synchronized HashMap readAbbrevTable(long offset) {
		// The argument must lie in [0, limit) and is passed to seek unchanged. Every failure path
		// closes the file and returns null.
		if ((offset < 0) || (offset >= this.limit)) {
			return null;
		}

		if (false == this.openFile()) {
			this.closeFile();
			return null;
		}

		if (false == this.reader.seek(offset)) {
			this.closeFile();
			return null;
		}

		HashMap abbrevTable = this.parseAbbrevTable();
		if (null == abbrevTable) {
			Logger.warn("Failed to parse abbrev table");
		}

		this.closeFile();
		return abbrevTable;
	}

	private String     filePath = null;
	private long       offset   = 0;
	private long       limit    = 0;
	private ByteReader reader   = null;
}
