package com.tencent.bugly.symtabtool.proguard;

import java.util.Comparator;

// range comparator, to sort ranges in ascending order by start, then by end
final class RangeComparator implements Comparator {

    /**
     * Orders by start, then by end.
     */
    @Override
    public final int compare(Object val1, Object val2) {

        AddressRange v1 = (AddressRange) val1;

        AddressRange v2 = (AddressRange) val2;

        int ret;

        if (v1.getStart() == v2.getStart()) {

            ret = Long.compare(v1.getEnd(), v2.getEnd());

        }
        else {

            ret = Long.compare(v1.getStart(), v2.getStart());

        }

        return ret;

    }

}
