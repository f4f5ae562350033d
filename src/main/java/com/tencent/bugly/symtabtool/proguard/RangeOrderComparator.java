/*
 * Orders AddressRange objects by start address and breaks ties with their order value.
 */
package com.tencent.bugly.symtabtool.proguard;

import java.util.Comparator;

final class RangeOrderComparator implements Comparator {
    @Override
    public final int compare(Object obj1, Object obj) {
        AddressRange addr_range_obj = (AddressRange) obj1;
        AddressRange addr_range_obj1 = (AddressRange) obj;

        if (addr_range_obj.getStart() == addr_range_obj1.getStart()) {
            // With equal starts, the lower order sorts first; for example, orders 3 and 5 give -2.
            return addr_range_obj.getOrder() - addr_range_obj1.getOrder();
        } else {
            return addr_range_obj.getStart() < addr_range_obj1.getStart() ? -1 : 1;
        }
    }
}
