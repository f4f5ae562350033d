/*
 * Implements LogPrinter by writing each message to standard output as one line, prefixed with a
 * level tag, so it can be installed through Logger.setLogger.
 */
package com.tencent.bugly.symtabtool.common.utils;

public final class SymtabToolLogger implements LogPrinter {

    @Override
    public final void debug(final String msg) {

        // The tag is printed without a newline, so the message follows it on the same line.
        System.out.print("[SymtabTool-D]");

        System.out.println(msg);
    }

    @Override
    public final void error(final String msg) {

        System.out.print("[SymtabTool-E]");

        System.out.println(msg);
    }

    @Override
    public final void info(final String msg) {

        System.out.print("[SymtabTool-I]");

        System.out.println(msg);
    }

    @Override
    public final void warn(final String msg) {

        System.out.print("[SymtabTool-W]");

        System.out.println(msg);
    }

}
