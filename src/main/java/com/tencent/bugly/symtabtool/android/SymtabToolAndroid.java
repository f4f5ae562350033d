/*
 * A command-line entry point sets up logging, builds a SymtabExtractor from the arguments and runs
 * it, then stores the resulting zip path for getSymtabFileName. It stops early, leaving the name
 * unset, when parsing or extraction returns null.
 */
package com.tencent.bugly.symtabtool.android;

import com.tencent.bugly.symtabtool.common.utils.Logger;
import com.tencent.bugly.symtabtool.common.utils.SymtabToolLogger;

public class SymtabToolAndroid {
	public static final String SYMTAB_TOOL_VERSION = "2.2.0";
        private static String symtabFileName;

	public static String getSymtabFileName() {
		return symtabFileName;
	}

    public static void main(String[] args) 
	{
		    	Logger.setLogger(new SymtabToolLogger());
				SymtabExtractor extractor = SymtabExtractor.fromArgs(args);
				if (extractor == null) {
					return;
				}
		        String zipFile  = SymtabExtractor.extract(extractor);
		        if (zipFile == null) {
		        	return;
		        }
		        setSymtabFileName(zipFile);
	}


	public static void setSymtabFileName(String symtabFileName) {
		SymtabToolAndroid.symtabFileName = symtabFileName;
	}
    
}
