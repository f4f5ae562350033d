package com.tencent.bugly.symtabtool.proguard;

import com.tencent.bugly.symtabtool.common.file.FileHelper;
import com.tencent.bugly.symtabtool.common.utils.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Symbol table represents a collection of Symbols.
 *
 */
public final class SymbolTable {

    /**
     * Never changed here, so it is always true. With false, symbols would stay in pendingSymbols
     * and be sorted in memory.
     */
    private static boolean useTempFiles = true;

    // main file
    private File symtabFile = null;

    private BufferedReader reader = null;

    /**
     * Sorted run files waiting to be merged. They are deleted and the list is cleared once the
     * merge finishes.
     */
    private Vector tempFiles = null;

    /**
     * Counts every accepted symbol, duplicates included, until a merge resets it and counts only
     * the symbols actually written.
     */
    private long symbolCount = 0;

    // to add
    private Vector pendingSymbols = new Vector();

    // comparator
    private final Comparator comparator = new SymbolAddressComparator(this);

    /**
     * Read position used only when temp files are not in use. openForReading resets it to 0.
     */
    private int memoryIndex = 0;

    /**
     * Constructor of SymbolTable class
     *
     */
    public SymbolTable() {

        super();

        symbolCount = 0;

        tempFiles = new Vector();

    }

    /**
     * Reads symbols from a buffered reader.
     *
     * @param reader the buffered reader to read symbol
     * @return the read symbol
     */
    private synchronized Symbol readSymbol(final BufferedReader reader) {

        // Returns null at end of stream, on an IO error, and for a line that does not parse.
        // Callers treat all three as the end of that reader.
        try {

            String line = reader.readLine();

            if (null == line) {

                return null;

            }

            return new Symbol().parse(line);

        }
        catch (IOException e) {

            Logger.error(e);

        }

        return null;

    }

    /**
     * Writes a symbol to a buffered writer.
     *
     * @param writer the buffered writer to write
     * @param symbol the symbol to write
     * @return true if succeed
     */
    private synchronized boolean writeSymbol(final BufferedWriter writer, final Symbol symbol) {

        // toString is null only when the start address is unset. Such a symbol is refused.
        if (null == symbol.toString()) {

            Logger.warn("SymbolTable: Failed to write symbol to file！");

            return false;

        }

        try {

            writer.write(symbol.toString());

            return true;

        }
        catch (IOException e) {

            Logger.error(e);

        }

        return false;

    }

    /**
     * Fills the merge map with the first not yet contained symbol of each reader.
     *
     * @param merge the merge map
     * @param readers the array of buffered readers
     * @return true if succeed
     */
    private synchronized boolean fillMergeMap(final TreeMap merge, final Vector readers) {

        // Seeds the merge with at most one symbol per reader. A reader skips ahead past symbols
        // whose start address is already a key, and a reader that runs out adds nothing.
        Iterator iterator = readers.iterator();

        BufferedReader reader;

        Symbol symbol;

        while (iterator.hasNext()) {

            reader = (BufferedReader) iterator.next();

            do {

                // next symbol of this reader
                symbol = readSymbol(reader);

                if (null == symbol) {

                    break;

                }

                // add symbol to map
                if (!merge.containsKey(symbol)) {

                    // Storing the reader as the value lets the merge refill from the same file
                    // after this entry is taken.
                    merge.put(symbol, reader);

                    break;

                }

            } while (true);

        }

        return true;

    }

    /**
     * Flush symbols to a temp file.
     *
     * @param symbols the symbol array
     * @return true if succeed
     */
    private synchronized boolean flushToTempFile(final Vector symbols) {

        // No file is created when nothing is pending. Every caller passes pendingSymbols, so the
        // list sorted here is the one written.
        if (pendingSymbols.isEmpty()) {

            return true;

        }

        // sort the symbols by address
        Collections.sort(pendingSymbols, comparator);

        // create a temp file
        File file = FileHelper.createTempFile("symtab", null);

        if (null == file) {

            return false;

        }

        // The file is registered before opening, so it is tracked even if writing fails.
        tempFiles.add(file);

        // its writer
        BufferedWriter writer = FileHelper.openFileWriter(file);

        // open file fail
        if (null == writer) {

            Logger.warn("SymbolTable: Failed to open file！");

            return false;

        }

        Iterator iterator = symbols.iterator();

        while (iterator.hasNext()) {

            if (!writeSymbol(writer, (Symbol) iterator.next())) {

                Logger.warn("SymbolTable: Failed to write symbol to file！");

                FileHelper.closeFile(writer);

                return false;

            }

        }

        // close the file
        if (!FileHelper.closeFile(writer)) {

            Logger.debug("SymbolTable: Failed to close file！");

        }

        return true;

    }

    /**
     * Opens symbol table for reading symbols. If there is no symbol, return false.
     *
     * @return true if succeed
     */
    private synchronized boolean openForReading() {

        // The first read with no symtab file runs finishWriting. Returns false if nothing was ever
        // added.
        if (useTempFiles) {

            if (null == symtabFile) {

                // no symbols
                if (pendingSymbols.isEmpty() && tempFiles.isEmpty()) {

                    return false;

                }

                // freeze symbol table
                if (!finishWriting()) {

                    return false;

                }

            }

            // try to open symtab file
            this.reader = FileHelper.openFileReader(symtabFile);

            if (null != this.reader) {

                return true;

            }

            Logger.warn("SymbolTable: Failed to open symtab file！");

            return false;
        }
        else {

            this.memoryIndex = 0;

            return true;

        }
    }

    /**
     * Moves the old symtab file to tempFiles array, creates a new symtab file and closes the reader.
     *
     */
    private synchronized void rotateSymtabFile() {

        // move temp file to tempFiles array.
        if (null != symtabFile) {

            tempFiles.add(symtabFile);

        }

        // start to count symbol
        this.symbolCount = 0;

        // create symtab file
        this.symtabFile = FileHelper.createTempFile("symtab", ".symtab");

        if (null != this.reader) {

            FileHelper.closeFile(this.reader);

            this.reader = null;

        }
    }

    /**
     * Merges the sorted temp files into the symtab file and deletes them.
     *
     * @return true if succeed
     */
    private synchronized boolean mergeTempFiles() {

        // get readers for sub files
        Vector inputFiles = FileHelper.openFiles(tempFiles);

        if (null == inputFiles) {

            Logger.warn("SymbolTable: Failed to open temp file！");

            return false;

        }

        // get main writer
        BufferedWriter mainFileWriter = FileHelper.openFileWriter(this.symtabFile);

        if (null == mainFileWriter) {

            Logger.warn("SymbolTable: Failed to open symtab file！");

            FileHelper.closeFiles(inputFiles);

            return false;

        }

        // merge buffer, ordered by start address
        TreeMap mergeMap = new TreeMap(comparator);

        // fill the merge map
        fillMergeMap(mergeMap, inputFiles);

        // A fresh Symbol has start -1 and end 0, so it contains no address at or above zero and
        // the first candidate always passes.
        Symbol lastSymbol = new Symbol();

        while (!mergeMap.isEmpty()) {

            Map.Entry curEntry = mergeMap.firstEntry();

            Symbol currentSymbol = (Symbol) curEntry.getKey();

            // only add address not covered by the last written symbol
            if (!lastSymbol.containsAddress(currentSymbol.getStartAddress())) {

                // not unknown address, write symbol to main table
                if (currentSymbol.getStartAddress() >= 256) {

                    if (!writeSymbol(mainFileWriter, currentSymbol)) {

                        FileHelper.closeFiles(inputFiles);

                        FileHelper.closeFile(mainFileWriter);

                        return false;

                    }

                    symbolCount += 1;

                    lastSymbol = currentSymbol;

                }

            }

            // sub file reader
            BufferedReader subFileReader = (BufferedReader) curEntry.getValue();

            // remove from merge map
            mergeMap.remove(currentSymbol);

            // add new symbol to merge map
            do {

                currentSymbol = readSymbol(subFileReader);

                if (null == currentSymbol) {

                    break;

                }

                // add symbol to map
                if (!mergeMap.containsKey(currentSymbol)) {

                    mergeMap.put(currentSymbol, subFileReader);

                    break;

                }

            } while (true);

        }

        // close the file
        FileHelper.closeFiles(inputFiles);

        // remove sub files
        deleteTempFiles();

        // close writer
        if (!FileHelper.closeFile(mainFileWriter)) {

            Logger.warn("SymbolTable: Failed to close symtab file！");

        }

        // Returns true even when closing the writer fails.
        return true;

    }

    /**
     * Deletes temp files.
     *
     */
    private synchronized void deleteTempFiles() {

        Iterator iterator = tempFiles.iterator();

        while (iterator.hasNext()) {

            ((File) iterator.next()).delete();

        }

        tempFiles.clear();

    }

    /**
     * Gets symbols count.
     * If not finished merge phase, this count contains repeated symbols.
     *
     * @return count
     */
    public final synchronized long getSymbolCount() {

        return symbolCount;

    }

    /**
     * Adds symbol to symtab.
     *
     * @param symbol the symbol to add
     * @return true if succeed
     */
    public final synchronized boolean addSymbol(final Symbol symbol) {

        if (null == symbol) {

            return false;

        }

        // ignore some symbols
        if (symbol.getStartAddress() < 0x100) {

            return true;

        }

        if (useTempFiles) {

            // write to file
            if (pendingSymbols.size() >= 100000) {

                if (!flushToTempFile(pendingSymbols)) {

                    return false;

                }

                pendingSymbols.clear();

            }

        }

        symbolCount += 1;

        return pendingSymbols.add(symbol);

    }

    /**
     * Adds symbols to symtab.
     *
     * @param symbolsToAdd the symbol array to append
     * @return true if succeed
     */
    public final synchronized boolean addSymbols(final Vector symbolsToAdd) {

        if (null == symbolsToAdd) {

            return false;

        }

        Iterator iterator = symbolsToAdd.iterator();

        // Stops at the first symbol that fails. Symbols added before it stay added.
        do {

            if (!iterator.hasNext()) {

                return true;

            }

        } while (addSymbol((Symbol) iterator.next()));

        return false;

    }

    /**
     * Checks the symbol count and decide if this symbol table is empty.
     *
     * @return true if empty
     */
    public final synchronized boolean isEmpty() {

        // Before a merge this counts duplicates. After a merge it is zero if every symbol was
        // dropped.
        return (0 == symbolCount);

    }

    /**
     * Gets the next symbol.
     *
     * @return the next symbol
     */
    public final synchronized Symbol nextSymbol() {

        // Returns symbols in start-address order, then null at the end.
        if (useTempFiles) {

            // open file reader
            if (null == this.reader) {

                if (!openForReading()) {

                    return null;

                }

            }

            // read symbol
            Symbol symbol = readSymbol(this.reader);

            // EOF, close file reader
            if (null == symbol) {

                // With the reader cleared, the next call reopens the existing symtab file from its
                // beginning without merging again.
                FileHelper.closeFile(this.reader);

                this.reader = null;

            }

            return symbol;

        }
        else {

            int index = this.memoryIndex++;

            if (index >= pendingSymbols.size()) {

                return null;

            }

            return (Symbol) pendingSymbols.elementAt(index);

        }
    }

    /**
     * Finishes adding symbols: merges them into the symtab file, or sorts them in memory.
     * @return true if succeed
     */
    public final synchronized boolean finishWriting() {

        // Runs in order: flush the remaining symbols, rotate the symtab file, then merge every run
        // into the new file.
        boolean ret = true;

        if (useTempFiles) {

            // write current symbol array to temp file
            ret = flushToTempFile(pendingSymbols);

            if (ret) {

                // rotate file name
                rotateSymtabFile();

                // merge temp files
                ret = mergeTempFiles();

            }

        }
        else {

            // sort symbols
            Collections.sort(pendingSymbols, comparator);

        }

        return ret;

    }

    /**
     * Closes symbol table.
     *
     */
    public final synchronized void close() {

        // Deletes only the merged file. Temp files are removed during the merge itself.
        if (null != this.reader) {

            FileHelper.closeFile(this.reader);

            this.reader = null;

        }

        if (null != symtabFile) {

            symtabFile.delete();

            symtabFile = null;

        }

    }

}
