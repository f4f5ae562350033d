package com.tencent.bugly.symtabtool.proguard;

import com.tencent.bugly.symtabtool.common.utils.Logger;

/**
 * A symbol represents a function in mapping file.
 *
 */
public final class Symbol {

    /**
     * -1 means no start address. toString returns null for such a symbol.
     */
    private long startAddress = -1;

    private long endAddress = 0;

    private String functionName = null;

    private String fileName = null;

    /**
     * -1 means no line, and it is kept as -1. An endLine of -1 is left out of the output.
     */
    private long line = -1;

    private long endLine = -1;

    /**
     * Construct Symbol instance.
     */
    public Symbol() {

        super();

    }

    /**
     * Sets start address. (lowBound)
     *
     * @param address lowBound
     */
    public final void setStartAddress(final long address) {

        startAddress = address;

    }

    /**
     * Sets function name.
     *
     * @param name function name
     */
    public final void setFunctionName(final String name) {

        functionName = name;

    }

    /**
     * If there is function name.
     *
     * @return true if there is
     */
    public final boolean hasFunction() {

        return (null != functionName);

    }

    /**
     * Gets start address. (lowBound)
     *
     * @return lowBound
     */
    public final long getStartAddress() {

        return startAddress;

    }

    /**
     * Sets file name.
     *
     * @param name file name
     */
    public final void setFileName(final String name) {

        fileName = name;

    }

    /**
     * Sets end address. (highBound)
     *
     * @param address highBound
     */
    public final void setEndAddress(final long address) {

        endAddress = address;

    }

    /**
     * Gets end address. (highBound)
     *
     * @return highBound
     */
    public final long getEndAddress() {

        return endAddress;

    }

    /**
     * Parses symbol from a string.
     *
     * @param symbolString the string containing the symbol
     * @return the parse result
     */
    public final Symbol parse(final String symbolString) {

        String sym = symbolString;

        // has \n
        if (sym.contains("\n")) {

            sym = sym.substring(0, sym.indexOf("\n"));

        }

        // parse a line
        String[] tokens = sym.split("\t");

        // invalid address
        if (tokens.length < 3) {

            Logger.warn("Failed to parse the string：%s", sym);

            return null;

        }

        // parse address
        startAddress = Long.parseLong(tokens[0], 16);

        endAddress = Long.parseLong(tokens[1], 16);

        functionName = tokens[2];

        // "NoFunction" is what toString writes for a missing name, so mapping it back to null
        // makes the text round-trip.
        if (functionName.equals("NoFunction")) {

            functionName = null;

        }

        // no file name and line number
        if (tokens.length <= 3) {

            return this;

        }

        // parse file name and line number
        int separator = tokens[3].lastIndexOf(":");

        // strange file name
        if (-1 == separator) {

            Logger.warn("Failed to parse the string：%s", sym);

            return null;

        }

        // set file name
        fileName = tokens[3].substring(0, separator);

        // file line
        String line = tokens[3].substring(separator + 1);

        tokens = line.split("-");

        // A leading dash, as in "-7", splits into "" and "7", so line becomes -7 and endLine stays
        // -1.
        if (tokens[0].isEmpty()) {

            this.line = -(Long.parseLong(tokens[1]));

        }
        else {

            this.line = Long.parseLong(tokens[0]);

            if (tokens.length > 1) {

                endLine = Long.parseLong(tokens[1]);

            }

        }

        return this;

    }

    public final void setLine(final long nLine) {

        line = nLine;

    }

    public final String getFileName() {

        return fileName;

    }

    public final void setEndLine(final long nEndLine) {

        endLine = nEndLine;

    }

    /**
     * If the symbol contains address.
     *
     * @param address the address to test
     * @return true if the symbol contain the address
     */
    public final boolean containsAddress(final long address) {

        // The range is half-open. [0x100, 0x200) contains 0x1ff but not 0x200.
        return (address >= startAddress && address < endAddress);

    }

    /**
     * Produces the exact line format that parse reads, ending in a newline.
     */
    @Override
    public final String toString() {

        StringBuilder sb = new StringBuilder();

        // has start address
        if (-1 != startAddress) {

            sb.append(Long.toHexString(startAddress));

        }
        else {

            Logger.warn("The symbol has no address!");

            return null;

        }

        sb.append("\t");

        sb.append(Long.toHexString(endAddress));

        sb.append("\t");

        if (null == functionName) {

            sb.append("NoFunction");

        }
        else {

            sb.append(functionName);

        }

        if (null != fileName) {

            sb.append("\t");

            StringBuilder fileNameAndLine = new StringBuilder();

            if (null != fileName) {

                fileNameAndLine.append(fileName).append(":").append(line);

                if (-1 != endLine) {

                    fileNameAndLine.append("-").append(endLine);

                }

            }

            sb.append(fileNameAndLine.toString());

        }

        sb.append("\n");

        return sb.toString();

    }

}
