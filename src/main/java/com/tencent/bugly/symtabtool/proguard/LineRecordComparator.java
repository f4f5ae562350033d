/*
 * Orders LineEntry objects by ascending address using Long.compare, the order in which
 * parseSymbolTable sorts each line table.
 */
package com.tencent.bugly.symtabtool.proguard;

import java.util.Comparator;

final class LineRecordComparator implements Comparator {
    @Override
    public final int compare(Object obj1, Object obj) {
        LineEntry lineEntry1 = (LineEntry) obj1;
        LineEntry lineEntry2 = (LineEntry) obj;

        return Long.compare(lineEntry1.getAddress(), lineEntry2.getAddress());
    }
}
