package com.zaldalio.gzk.printer;

/**
 * 根据需要支持的打印机输入指令进行枚举
 */
public enum PrinterCommand {
    /**
     * Declaration order fixes ordinal(); reordering these constants changes their ordinals.
     */
    ESC, // ESC指令
    TSC, // TSC指令
    CPCL // CPCL指令
}
