/*
 * Declares the four level methods that Logger routes each formatted message or stack trace to.
 */
package com.tencent.bugly.symtabtool.common.utils;

// log printer
public interface LogPrinter {

    void info(String msg);

    void debug(String msg);

    void warn(String msg);

    void error(String msg);

}
