/*
 * Orders Symbol objects by ascending start address only, so symbols sharing a start compare as
 * equal whatever their ends. Any other argument type throws ClassCastException.
 */
package com.tencent.bugly.symtabtool.proguard;

import java.util.Comparator;

/**
 * Compare the start addresses of two symbols.
 *
 */
final class SymbolAddressComparator implements Comparator {

    SymbolAddressComparator(SymbolTable symbolTable) {

    }

    @Override
    public final int compare(Object left, Object right) {

        Symbol valLeft = (Symbol) left;

        Symbol valRight = (Symbol) right;

        return Long.compare(valLeft.getStartAddress(), valRight.getStartAddress());
    }

}
