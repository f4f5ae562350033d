/*
 * Turns command-line options into an instance and extracts a symbol table from an ELF shared
 * object into a zip. fromArgs runs parseArgs, which fills inputPath, moduleName, outputDir,
 * outputPath and baseOffset; extract then reads those fields, builds a SymtabInfo from ElfParser
 * output, writes it with SymtabFile.create and zips the result. The static helpers stand apart
 * from that path: two varint decoders read from a ByteReader, and mergeSegments and clipSegments
 * turn a sorted vector of AddressRange into a SymbolTable, clipSegments also folding in the
 * entries of an existing table.
 */
package com.tencent.bugly.symtabtool.android;

import com.tencent.bugly.symtabtool.common.file.ByteReader;
import com.tencent.bugly.symtabtool.common.file.FileHelper;
import com.tencent.bugly.symtabtool.common.utils.Logger;
import com.tencent.bugly.symtabtool.proguard.AddressRange;
import com.tencent.bugly.symtabtool.proguard.ElfParser;
import com.tencent.bugly.symtabtool.proguard.Symbol;
import com.tencent.bugly.symtabtool.proguard.SymbolTable;
import com.tencent.bugly.symtabtool.proguard.SymtabFile;
import com.tencent.bugly.symtabtool.proguard.SymtabInfo;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

public class SymtabExtractor 
{

	/**
	 * 属性信息-输入文件路径
	 */
	private String inputPath = null;
	
	/**
	 * 输出文件路径的zip文件路径
	 */
	private String outputPath = null;
	/**
	 * 属性信息-输出目录
	 */
	private String outputDir = null;
	/**
	 * 属性信息-so文件名
	 */
	private String moduleName = null;
	/**
	 * 偏移地址
	 */
	private long baseOffset = 0;
	
	/**
	 * Private, so fromArgs is the only way to get an instance and every instance has gone through
	 * parseArgs.
	 */
	private SymtabExtractor()
	{
		
	}

	/**
	 * 从输入参数中获取属性信息，生成实例
	 * 
	 * @param args 输入参数
	 * @return 返回生成的实例，参数解析失败时返回null
	 */
	public static SymtabExtractor fromArgs(String[] args)
	{
		SymtabExtractor instance = new SymtabExtractor();
		if (!instance.parseArgs(args)) {
			return null;
		}
		return instance;
	}

    /**
     * Decodes a signed LEB128 value: seven bits per byte, low bits first, while bit 7 marks a
     * following byte. Example: the single byte 0x7f gives 127, and since bit 6 is set the result
     * is 127 | -128 = -1.
     */
    public synchronized static long readSignedVarint(final ByteReader stream) throws IOException 
    {
        long result = 0;
        long shift = 0;
        boolean negative = false;
        byte b;

        do {
            b = stream.readByte();
            result |= ((long)(b & 0x7f)) << shift;
            shift +=  7;
            // Only the last byte's bit 6 counts, because the loop overwrites the flag on every
            // pass.
            negative = (b & 0x40) != 0;
        } while ((b & 0x80) != 0);
        
        // -(1L << shift) sets every bit from shift upward, which sign-extends the decoded bits.
        return negative ? (result | (-(1L << shift))) : result;
    }

    /**
     * Same layout without sign extension. Example: 0xE5 0x8E 0x26 gives 101 + (14 << 7) + (38 <<
     * 14) = 624485.
     */
    public synchronized static long readUnsignedVarint(final ByteReader stream) throws IOException 
    {
        long result = 0;
        long shift = 0;
        byte b;

        do {
            b = stream.readByte();
            result |= ((long)(b & 0x7f)) << shift;
            shift +=  7;
        } while ((b & 0x80) != 0);
        
        return result;
    }

    
    /*
     * 合并地址区间：能与前一个区间合并的区间不再单独保留，若其为空区间则将函数名传给下一个区间
     */
    public static SymbolTable mergeSegments(final Vector<AddressRange> rangesInput) 
    {
        // The first input is always kept. Later inputs are kept only when isSameGroup(cur) on the last
        // kept entry is false.
        Vector<AddressRange> ranges = new Vector<AddressRange>();
        // Input must be sorted by start for the grouping to hold. Example: with [0x10,0x20) kept,
        // a range starting at 0x18 is dropped, while one starting at 0x20 is kept.
        for (int i = 0; i < rangesInput.size(); i++) 
        {
            AddressRange cur = rangesInput.get(i);
            // The i <= 0 test comes first because ranges is still empty on the first pass and
            // lastElement would throw.
            if (i <= 0 || !ranges.lastElement().isSameGroup(cur)) {
                ranges.add(cur);
                continue;
            }

            // This passes cur's function name to the following input, which changes an element of the caller's
            // vector.
            if (cur.getStart() == cur.getEnd() && i + 1 < rangesInput.size()) {
                rangesInput.get(i + 1).setFunctionName(cur.getFunctionName());
            }
        }
        
        /*
         * 合并完成之后，将区间封装为符号表
         */
        SymbolTable symbolTable = new SymbolTable();
        // Each kept range becomes one symbol with its own start, end and name; no clipping happens
        // here.
        for (AddressRange range : ranges) {
            Symbol symbol = new Symbol();
            symbol.setStartAddress(range.getStart());
            symbol.setEndAddress(range.getEnd());
            symbol.setFunctionName(range.getFunctionName());
            symbolTable.addSymbol(symbol);
        }
        return symbolTable;
    }

    public static SymbolTable clipSegments(final Vector<AddressRange> rangesInput, SymbolTable symbolTable, final String fileType)
    {

    	/*
    	 * 传入参数为空的直接返回空
    	 */
        if (rangesInput == null || symbolTable == null) {
            // The null result here is the same one a failed finishWriting gives, so callers can't
            // tell the two apart.
            return null;
        }
        
        Vector<AddressRange> ranges = new Vector<AddressRange>();

        // With no ranges the given table comes back untouched and is neither closed nor rewritten.
        if (rangesInput.isEmpty()) {
            return symbolTable;
        }
        
        /*
         * 拷贝输入的区间信息至临时的ranges集合中，然后将相邻的地址区间合并处理
         */
        for (int i = 0; i < rangesInput.size(); i++) {
            // Same grouping as mergeSegments, including the name hand-off that changes
            // rangesInput.
            AddressRange cur = rangesInput.get(i);
            if (i <= 0 || !ranges.lastElement().isSameGroup(cur)) {
                ranges.add(cur);
                continue;
            }

            if (cur.getStart() == cur.getEnd() && i + 1 < rangesInput.size()) {
                rangesInput.get(i + 1).setFunctionName(cur.getFunctionName());
            }
        }

        SymbolTable table = new SymbolTable();
        /*
         * 更新符号表
         */
        if (symbolTable.isEmpty()) 
        {
            // Without existing entries the output is just the merged ranges; finishWriting and
            // close are not called on this path.
            for (AddressRange range : ranges) 
            {
                Symbol one = new Symbol();
                one.setStartAddress(range.getStart());
                one.setEndAddress(range.getEnd());
                one.setFunctionName(range.getFunctionName());
                table.addSymbol(one);
            }
            return table;
        }
        
        // Entries are taken from symbolTable one at a time through nextSymbol(). The loops below stop
        // when nextSymbol() returns null.
        Symbol current = symbolTable.nextSymbol();
        int j = 0;
        // Leading ranges that pass isBefore() against the first entry's start address are copied
        // before any merging.
        for (; j < ranges.size(); j++) {
            AddressRange range = ranges.get(j);
            if (range.isBefore(current.getStartAddress())) {
                Symbol one = new Symbol();
                one.setStartAddress(range.getStart());
                one.setEndAddress(range.getEnd());
                one.setFunctionName(range.getFunctionName());
                table.addSymbol(one);
            } else {
                break;
            }
        }

        // process to normal area
        int i = j;

        {
        	// Math.min keeps the index valid when every range lies before the first entry.
        	// Example: 3 ranges all before it give j = 3, so range 2 is used, the first loop pass
        	// moves i to 3 and breaks, and the entries are copied unchanged.
        	AddressRange range = ranges.get(Math.min(i, ranges.size() - 1));
            // next is the entry after current, previous is the last entry written, and
            // lastProcessed is the entry the trailing-range loop compares against.
            Symbol next = null;
            Symbol previous = null;
            Symbol lastProcessed = null;
            
            while (current != null) 
            {
                // A range that ends at or before the entry's start is used up; the loop steps to
                // the next range but keeps the same current entry.
                if (range.isBefore(current.getStartAddress())) 
                {
                    ++i;
                    if (i >= ranges.size()) {
                        lastProcessed = current;
                        break;
                    }

                    range = ranges.get(i);
                    // Only for exactly "ELF": this range's end is moved back by one in place.
                    if (fileType.equals("ELF")) {
                        range.setEnd(range.getEnd() - 1);
                    }

                    // The new range is written on its own only if it also ends before the entry;
                    // otherwise the next pass compares it with the same entry.
                    if (range.isBefore(current.getStartAddress())) {
                        Symbol one = new Symbol();
                        one.setStartAddress(range.getStart());
                        one.setEndAddress(range.getEnd());
                        one.setFunctionName(range.getFunctionName());
                        table.addSymbol(one);
                    }

                    lastProcessed = current;
                    continue;
                } 

                // Entry start inside the range: the gap left since the previous entry is filled
                // with a symbol named after the range.
                if (range.containsAddress(current.getStartAddress())) 
                {
                    if (previous != null 
                    		&& previous.getEndAddress() < current.getStartAddress()
                    		) 
                    {
                        Symbol one = new Symbol();
                        one.setStartAddress(range.getStart());
                        one.setFunctionName(range.getFunctionName());
                        one.setEndAddress(current.getStartAddress());
                        // The start is the larger of previous.getEndAddress() and range.getStart(). Example:
                        // an end of 0x100 and a range start of 0x80 give 0x100.
                        one.setStartAddress(previous.getEndAddress() < range.getStart() ? range.getStart() : previous.getEndAddress());

                        // A gap of zero length is not written.
                        if (one.getStartAddress() != one.getEndAddress()) {
                            table.addSymbol(one);
                        }
                    }
                    
                    // next is read before current changes so its start can cap current's end.
                    next = symbolTable.nextSymbol();
                    // Only entries without a function name take the range's name and end. Example:
                    // range end 0x200 and next start 0x180 give an end of 0x180, so the two
                    // entries don't overlap.
                    if (!current.hasFunction()) 
                    {
                        current.setFunctionName(range.getFunctionName());
                        current.setEndAddress(range.getEnd());
                        if (next != null && next.getStartAddress() < range.getEnd()) 
                        {
                            current.setEndAddress(next.getStartAddress());
                        }
                    }
                } 
                else if (range.isAfter(current.getStartAddress())) 
                {
                    next = symbolTable.nextSymbol();
                    if (!current.hasFunction()) {
                        current.setFunctionName(range.getFunctionName());
                        current.setStartAddress(range.getStart());
                        current.setEndAddress(range.getEnd());
                        if (next != null && next.getStartAddress() < range.getEnd()) {
                        	current.setEndAddress(next.getStartAddress());
                        }
                    }
                } 
                // The entry is written whether or not it changed, and becomes previous for the
                // next gap check.
                table.addSymbol(current);
                lastProcessed = current;
                previous = current;
                current = next;
            }
            
            // Reached only when the ranges ran out first; the remaining entries are copied
            // unchanged.
            while (current != null) 
            {
                table.addSymbol(current);
                lastProcessed = current;
                current = symbolTable.nextSymbol();
            }
               
            // Starts at the range in use when the entries ran out, so it can be written too. A
            // range is written only if it starts at or after the last entry's end.
            while (i < ranges.size()) {
                AddressRange rg = ranges.get(i++);
                if (rg.getStart() >= lastProcessed.getEndAddress()) {
                    Symbol one = new Symbol();
                    one.setStartAddress(rg.getStart());
                    one.setEndAddress(rg.getEnd());
                    one.setFunctionName(rg.getFunctionName());
                    table.addSymbol(one);
                }
            }
        }
        

        
        // The input table is closed on both outcomes here; on a failed finishWriting the result is
        // null.
        if (!table.finishWriting()) {
            symbolTable.close();
            return null;
        }
        symbolTable.close();
        return table;
    }

    
	/**
	 * 提取符号表
	 * @param extractor 参数解析得到的实例
	 * @return 生成的zip文件路径，失败时返回null
	 */
    public static String extract(final SymtabExtractor extractor) 
    {
        // A null extractor is what fromArgs returns when argument parsing failed.
        if (extractor == null) 
        {
            return null;
        }
        
        Logger.info("Extracting symtab file...");
        // A null parser means the input could not be read as ELF, and the method fails before
        // writing anything.
        ElfParser parser = ElfParser.open(extractor.inputPath);
        if (parser == null) {
            Logger.warn("Failed to parse the file!");
            return null;
        }
        SymtabInfo symtabInfo = null;
        SymtabFile symtabFile = null;
        // The info carries the ELF class, architecture, SHA-1, paths, module name and offset into
        // the symtab file.
        symtabInfo = new SymtabInfo();
        symtabInfo.setFileType("ELF");
        symtabInfo.setBits(parser.getElfClass());
        symtabInfo.setArch(parser.getArch());
        symtabInfo.setSha1(parser.getSha1());
        symtabInfo.setInputPath(extractor.inputPath);
        symtabInfo.setModuleName(extractor.moduleName);
        symtabInfo.setBaseOffset(extractor.baseOffset);
        symtabInfo.setSymbolTable(parser.getSymbolTable());
        symtabInfo.setToolVersion(SymtabToolAndroid.SYMTAB_TOOL_VERSION);
        symtabFile = SymtabFile.create(symtabInfo);
        // The parser's table is closed once the file has been created, whether or not creation
        // succeeded.
        if (symtabInfo.getSymbolTable() != null) {
            symtabInfo.getSymbolTable().close();
        }
        if (symtabFile == null) {
            Logger.warn("SymtabExtrator: Failed to create symtab file!");
            return null;
        }
        
        String outputFile = extractor.outputPath;
        String outputDir  = extractor.outputDir;
        // When no -o was given, outputPath is null and a default name is built in outputDir from
        // setInputFile.
        boolean needFindOutputZipName = true;
        // An output ending in ".zip" is used as given. Any other output is a directory, created if
        // missing; if it can't be created, there is no output and the method fails. Example: "-o
        // /tmp/out" with input libfoo.so gives /tmp/out/buglySymbol_<arch>_libfoo.zip.
        if (outputFile != null) {
            if (outputFile.endsWith(".zip")) {
                needFindOutputZipName = false;
            } else if (!new File(outputFile).exists() && !new File(outputFile).mkdir()) {
                outputFile = null;
                needFindOutputZipName = false;
            } else {
                // Here outputPath is a directory, so the default name is built inside it.
                outputDir  = outputFile + File.separator;
            }
        }
        
        // If arch info and module name are not null, then we can find the default output name
        if (needFindOutputZipName) 
        {
            // moduleName is set together with inputPath, so the name fails only when the
            // architecture is unknown.
            if (extractor.inputPath != null
            		&& parser.getArch() != null 
            		&& extractor.moduleName != null
            		) 
            {
                outputFile = outputDir + "buglySymbol_" + parser.getArch() + "_" + extractor.moduleName + ".zip";
            } else {
                outputFile = null;
            }
        }
        
        if (outputFile != null) {
            Logger.info("Begin to zip symtab file: " + outputFile);
            
            // The unzipped symtab file is deleted only after a successful zip.
            if (FileHelper.zipFile(symtabFile.getSymtabPath(), outputFile)) {
                Logger.info("Successfully zipped symtab file!");
                symtabFile.deleteSymtab();
                Logger.info("Successfully extracted symtab file!");
                return outputFile;
            }
        }
        
        Logger.warn("SymtabExtrator: Failed to zip file!");
        return null;
    }
    
    private synchronized boolean setInputFile(String file) 
    {
        if (file == null) {
            Logger.warn("The file to input should be specified!");
            return false;
        }
        File input = new File(file);
        // isFile is false for directories and missing paths alike.
        if (!input.isFile()) {
            Logger.warn("The input specified is not a file, please check!");
            return false;
        }
        try {
            inputPath = input.getCanonicalPath();
            if (inputPath != null) {
                moduleName = moduleNameOf(inputPath);
            }  
            // The input's folder is the default place for the zip.
            outputDir = new File(inputPath).getParent() + File.separator;
        } catch (IOException e) {
            Logger.warn("Failed to parse file's path name!");
            return false;
        }
        return true;
    }
    
    private synchronized String moduleNameOf(String inputFile) 
    {
        // Every ".so" in the file name is removed, not only the suffix. Example: libfoo.so gives
        // libfoo, and libfoo.so.1 gives libfoo.1.
        return new File(inputFile).getName().replace(".so", "");
    }
    
    private synchronized boolean parseArgs(final String[] args) 
    {
        if (args == null) {
            return false;
        }
        
        // The value after an option is not skipped, so it is checked again as an option name. The
        // results of setInputFile, setOutputPath and parseBaseOffset are ignored here; only
        // inputPath decides success.
        for (int i = 0; i < args.length; i++) {
            // A repeated -i calls setInputFile again, so the last readable file wins.
            if (args[i].equals("-i")) {         // 输入文件路径
                if (i + 1 < args.length) {
                    setInputFile(args[i + 1]);
                } else {
                    Logger.warn("The arguments are not enough!", new Object[0]);
                    break;
                }
            } else if (args[i].equals("-o")) {  // 输出文件路径
                if (i + 1 < args.length) {      
                    setOutputPath(args[i + 1]);
                } else {
                    Logger.warn("The arguments are not enough!", new Object[0]);
                    break;
                }
            } else if (args[i].equals("-appid")) {  // appid
                // -appid, -appkey, -version and -bid only need a following value; the value itself
                // is not stored.
                if (i + 1 >= args.length) {
                    Logger.warn("The arguments are not enough!", new Object[0]);
                    break;
                }
            } else if (args[i].equals("-appkey")) { // appkey
                if (i + 1 >= args.length) {
                    Logger.warn("The arguments are not enough!", new Object[0]);
                    break;
                }
            } else if (args[i].equals("-version")) { // 版本号
                if (i + 1 >= args.length) {
                    Logger.warn("The arguments are not enough!", new Object[0]);
                    break;
                }
            } else if (args[i].equals("-bid")) {
                if (i + 1 >= args.length) {
                    Logger.warn("The arguments are not enough!", new Object[0]);
                    break;
                }
            } else if (args[i].equals("-oa")) {  // 偏移地址
                if (i + 1 < args.length) {
                    parseBaseOffset(args[i + 1]);
                } else {
                    Logger.warn("The arguments are not enough!", new Object[0]);
                    break;
                }
            }
            // Just ignore other useless args
        }
        
        // Success rests only on inputPath, so a bad -o or -oa still passes here.
        if (inputPath == null) 
        {
            Logger.warn("The file to input should be specified!");

            System.out.println("\n" +
                    "Bugly符号表工具安卓版 -- Bugly Symtab Tool for Android\n" +
                    "-----------------------------------------------------\n" +
                    "通过本工具可以提取出SO文件中的符号信息，用于Bugly(bugly.qq.com)还原Native堆栈!\n" +
                    "The tool help to get symbols from ELF SO File , Bugly(bugly.qq.com) use this symbols to retrace native stack!\n");

            System.out.println(
                    "用法 -- Usage\n" +
                    "Java -jar buglySymbolAndroid.jar -i <input> [-o <output>]\n");

            System.out.println(
                    "参数说明 -- Introduction for arguments\n" +
                    "<input>   指定带调试信息的SO文件路径 -- ELF SO file path which contain debug info" + "\n\n" +
                    "<output>  输出的符号表zip文件的路径，必须是zip文件。-- The output symbol.zip file path , it need to be named *.zip" + "\n");
            return false;
        }
        
        return true;
    }
    
    private synchronized boolean parseBaseOffset(String offsetAddr) 
    {
        if (offsetAddr == null) {
            return false;
        }
        
        try {
            // Read as hexadecimal with no prefix. Example: "1000" gives 4096, while "0x1000"
            // throws, is logged, and baseOffset stays as it was.
            baseOffset = Long.parseLong(offsetAddr, 16);
        } catch (NumberFormatException e) {
            Logger.warn("Failed to parse offset address: Wrong format!");
            return false;
        }
        
        return true;
    }
    
    private synchronized boolean setOutputPath(String outputPath) 
    {
        if (outputPath == null) {
            return false;
        }
        
        // A name without .zip is still accepted; extract then treats it as a directory.
        if (!outputPath.endsWith(".zip")) {
            Logger.debug("The output specified hasn't suffix of zip!");
        }
        
        try {
            // Stored canonical, so a relative path is resolved against the working directory here
            // rather than at zip time.
            this.outputPath = new File(outputPath).getCanonicalPath();
        } catch (IOException e) {
            Logger.warn("Failed to parse the zip name!");
            return false;
        }
        return true;
    }

	
}
