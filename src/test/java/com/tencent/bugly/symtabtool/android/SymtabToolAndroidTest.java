/*
 * End-to-end tests of SymtabToolAndroid: they compile a small shared library with gcc from three C
 * sources, run the tool's main on it, read the one text file inside the zip it writes, and compare
 * its header and its lines after "Symbol table:" with what nm and addr2line report. One test calls
 * clipSegments directly on hand-made ranges and symbols, and another feeds in a hand-built 32-bit
 * big-endian ELF file. The tests need gcc, nm and addr2line on the path.
 */
package com.tencent.bugly.symtabtool.android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.zip.ZipFile;
import com.tencent.bugly.symtabtool.proguard.AddressRange;
import com.tencent.bugly.symtabtool.proguard.Symbol;
import com.tencent.bugly.symtabtool.proguard.SymbolTable;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SymtabToolAndroidTest {
    // "add" is short enough to be an inline DW_FORM_string; the padding makes .debug_str longer
    // than 0xadd bytes, so reading "add" as a string offset would give another name.
    private static final String FOO_SOURCE = IntStream.range(0, 80)
            .mapToObj(i -> "int padding_global_variable_with_a_long_name_" + i + ";\n").collect(Collectors.joining())
            + "__attribute__((noinline)) int compute_sum(int a, int b) { return a + b; }\n"
            + "int add(int a, int b) { return compute_sum(a, b) * 3; }\n";
    // A second compilation unit, whose references to the inlined function are unit-relative.
    private static final String ENTRY_SOURCE = "int add(int a, int b);\n"
            + "static inline int square(int x) { return x * x; }\n"
            + "int public_entry(int n) {\n  int s = 0;\n  for (int i = 0; i < n; i++)\n    s += square(i);\n"
            + "  return s + add(n, 1);\n}\n";
    /**
     * nodebug.c is always compiled without debug info, giving one function that has a symbol table
     * entry but no line data.
     */
    private static final String NODEBUG_SOURCE = "int nodebug_func(int x) { int r = 1; "
            + "for (int i = 0; i < x; i++) r = r * 3 + i; return r; }\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void symbolsAndLinesMatchNmAndAddr2line() throws Exception {
        // -gdwarf-4 gives foo.c and entry.c DWARF version 4 debug info.
        File lib = buildLibrary("-gdwarf-4");
        File out = tmp.newFolder("out");
        List<String> lines = run("-i", lib.getPath(), "-o", out.getPath());

        // The library is built by the host's gcc, so the expected architecture follows the JVM's
        // os.arch: arm64-v8a on an aarch64 host, x86_64 otherwise.
        String arch = "aarch64".equals(System.getProperty("os.arch")) ? "arm64-v8a" : "x86_64";
        // The output folder must hold exactly one zip, named from the architecture and the library
        // name.
        assertEquals(Arrays.asList("buglySymbol_" + arch + "_libfoo.zip"), Arrays.asList(out.list()));
        assertTrue(lines.contains("Format:\tELF/64-Bit"));
        assertTrue(lines.contains("Arch:\t" + arch));
        // The header must give the SHA-1 of the whole library file, in lowercase hex as HexFormat
        // writes it.
        String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(lib.toPath())));
        assertTrue(lines.contains("SHA-1:\t" + sha1));

        // a line starts at each function of the symbol table; the one without debug info has its range
        List<String[]> symbols = symbolLines(lines).stream().map(l -> l.split("\t")).collect(Collectors.toList());
        for (long[] fn : functions(lib)) {
            // Each function nm lists must start some output line, or get() fails the test; lines
            // of three fields carry no source line, and the only such line expected is
            // nodebug_func, spanning its address to address plus size.
            String[] sym = symbols.stream().filter(f -> f[0].equals(Long.toHexString(fn[0]))).findFirst().get();
            if (3 == sym.length) {
                assertEquals(Arrays.asList(Long.toHexString(fn[0]), Long.toHexString(fn[0] + fn[1]), "nodebug_func"), Arrays.asList(sym));
            }
        }
        // each line symbol names the innermost function at its start, and its line range holds
        // the line addr2line gives there
        List<String> command = new ArrayList<>(Arrays.asList("addr2line", "-a", "-f", "-i", "-e", lib.getPath()));
        // Lines of four fields carry a file:line range; all their start addresses go to one
        // addr2line call.
        symbols.stream().filter(f -> 4 == f.length).forEach(f -> command.add(f[0]));
        // With -a, addr2line prints each address on its own "0x..." line before its answers, so
        // splitting on those lines gives an empty first piece and then one piece per address,
        // which is why n starts at 1.
        String[] answers = exec(lib.getParentFile(), command.toArray(new String[0])).split("(?m)^0x[0-9a-f]+\n");
        Pattern fileLine = Pattern.compile(".*/\\w+\\.c:(\\d+)(?:-(\\d+))?");
        int n = 1;
        for (String[] sym : symbols) {
            if (4 != sym.length) {
                continue;
            }
            String[] a2l = answers[n++].split("\n");
            assertEquals(sym[0], a2l[0], sym[2]);
            Matcher m = fileLine.matcher(sym[3]);
            assertTrue(sym[3], m.matches());
            // Keeps the digits after the last colon: "/tmp/x/foo.c:84 (discriminator 2)" gives 84.
            long line = Long.parseLong(a2l[1].replaceAll(".*:(\\d+).*", "$1"));
            long first = Long.parseLong(m.group(1));
            // A range "foo.c:12-15" must hold addr2line's line, and a single "foo.c:12" must equal
            // it.
            assertTrue(sym[0] + " " + sym[3] + " vs " + a2l[1], first <= line && line <= (null == m.group(2) ? first : Long.parseLong(m.group(2))));
        }
        // Every addr2line answer was used once, so no line symbol was skipped or matched twice.
        assertEquals(answers.length, n);
    }

    @Test
    public void clippingKeepsRangesBeforeTheFirstSymbolAndFillsTheGapBetweenTwoSymbols() {
        // First case: ranges that end before the only symbol at 0x2000 are kept as they are.
        // Second case: range f, which spans both symbols, keeps only the gap from 0x1010 to 0x1020
        // between s1 and s2.
        assertEquals(List.of("1000\t1010\ta", "1010\t1020\tb", "2000\t2010\ts"),
                clip(new Object[]{0x1000, 0x1010, "a", 0x1010, 0x1020, "b"}, 0x2000, 0x2010, "s"));
        assertEquals(List.of("1000\t1010\ts1", "1010\t1020\tf", "1020\t1030\ts2"),
                clip(new Object[]{0x1000, 0x1100, "f"}, 0x1000, 0x1010, "s1", 0x1020, 0x1030, "s2"));
    }

    /** Runs clipSegments on ranges and symbols given as start, end, name triples; gives the result's lines. */
    private static List<String> clip(Object[] ranges, Object... symbols) {
        Vector<AddressRange> rangeList = new Vector<>();
        for (int i = 0; i < ranges.length; i += 3) {
            AddressRange range = new AddressRange();
            range.setStart((Integer) ranges[i]);
            range.setEnd((Integer) ranges[i + 1]);
            range.setFunctionName((String) ranges[i + 2]);
            rangeList.add(range);
        }
        SymbolTable table = new SymbolTable();
        for (int i = 0; i < symbols.length; i += 3) {
            Symbol symbol = new Symbol();
            symbol.setStartAddress((Integer) symbols[i]);
            symbol.setEndAddress((Integer) symbols[i + 1]);
            symbol.setFunctionName((String) symbols[i + 2]);
            table.addSymbol(symbol);
        }
        SymbolTable clipped = SymtabExtractor.clipSegments(rangeList, table, "DWARF");
        List<String> lines = new ArrayList<>();
        // nextSymbol returns null after the last symbol; each line is trimmed so only the start,
        // end and name fields are compared.
        for (Symbol s = clipped.nextSymbol(); s != null; s = clipped.nextSymbol()) {
            lines.add(s.toString().trim());
        }
        return lines;
    }

    @Test
    public void withoutDebugInfoGivesSymtabRangesShiftedByOffset() throws Exception {
        // With every unit built without debug info, the tool can only use the symbol table.
        File lib = buildLibrary("-g0");
        List<String> expected = new ArrayList<>();
        for (long[] fn : functions(lib)) {
            // -oa 1000 moves every range by 0x1000: a function at 0x540 of size 0x14 is expected
            // as "1540\t1554\t" plus its name.
            expected.add(Long.toHexString(fn[0] + 0x1000) + "\t" + Long.toHexString(fn[0] + fn[1] + 0x1000) + "\t" + nameAt(lib, fn[0]));
        }
        assertEquals(expected, symbolLines(run("-i", lib.getPath(), "-oa", "1000")));
    }

    @Test
    public void reads32BitBigEndianLibrary() throws Exception {
        // The parts follow one another after the 52-byte header, so each offset is the previous
        // offset plus the previous part's length.
        byte[] shstr = "\0.shstrtab\0.strtab\0.symtab\0".getBytes(UTF_8);
        byte[] str = "\0first\0second\0data\0".getBytes(UTF_8);
        int strOff = 52 + shstr.length, symOff = strOff + str.length, shOff = symOff + 64;
        // A ByteBuffer writes big-endian unless told otherwise, so no order is set.
        ByteBuffer b = ByteBuffer.allocate(shOff + 4 * 40); // big endian
        b.put(new byte[] {0x7f, 'E', 'L', 'F', 1, 2, 1}).position(16);
        b.putShort((short) 3).putShort((short) 8).putInt(1).putInt(0).putInt(0).putInt(shOff).putInt(0);
        b.putShort((short) 52).putShort((short) 0).putShort((short) 0).putShort((short) 40).putShort((short) 4).putShort((short) 1);
        // Writing starts one 16-byte entry in, leaving the symbol table's first entry zero; four
        // entries make the 64 bytes given as its size.
        b.put(shstr).put(str).position(symOff + 16);
        b.putInt(1).putInt(0x1000).putInt(0x20).put((byte) 0x12).put((byte) 0).putShort((short) 1); // global function
        b.putInt(7).putInt(0x1020).putInt(0x10).put((byte) 0x02).put((byte) 0).putShort((short) 1); // local function
        b.putInt(14).putInt(0x2000).putInt(4).put((byte) 0x11).put((byte) 0).putShort((short) 2); // object
        b.position(shOff + 40);
        b.putInt(1).putInt(3).putInt(0).putInt(0).putInt(52).putInt(shstr.length).putInt(0).putInt(0).putInt(1).putInt(0);
        b.putInt(11).putInt(3).putInt(0).putInt(0).putInt(strOff).putInt(str.length).putInt(0).putInt(0).putInt(1).putInt(0);
        b.putInt(19).putInt(2).putInt(0).putInt(0).putInt(symOff).putInt(64).putInt(2).putInt(1).putInt(4).putInt(16);
        File lib = tmp.newFile("libbe32.so");
        Files.write(lib.toPath(), b.array());

        List<String> lines = run("-i", lib.getPath(), "-o", new File(tmp.getRoot(), "be32.zip").getPath());
        assertTrue(lines.contains("Format:\tELF/32-Bit"));
        assertTrue(lines.contains("Arch:\tmips"));
        // Only the two function symbols are expected, each ending at value plus size (0x1000 +
        // 0x20 = 0x1020); the object symbol is left out.
        assertEquals(Arrays.asList("1000\t1020\tfirst", "1020\t1030\tsecond"), symbolLines(lines));
    }

    private File buildLibrary(String debugFlag) throws Exception {
        File dir = tmp.getRoot();
        Files.writeString(new File(dir, "foo.c").toPath(), FOO_SOURCE);
        Files.writeString(new File(dir, "entry.c").toPath(), ENTRY_SOURCE);
        Files.writeString(new File(dir, "nodebug.c").toPath(), NODEBUG_SOURCE);
        for (String name : new String[] {"foo", "entry", "nodebug"}) {
            // nodebug.c gets -g0 whatever debugFlag is; -fPIC is needed for the objects to link
            // into a shared library.
            exec(dir, "gcc", "-O1", "nodebug".equals(name) ? "-g0" : debugFlag, "-fPIC", "-c", name + ".c", "-o", name + ".o");
        }
        exec(dir, "gcc", "-shared", "foo.o", "entry.o", "nodebug.o", "-o", "libfoo.so");
        return new File(dir, "libfoo.so");
    }

    /** Address and size of each sized function symbol (nm -S type T or t), by address. */
    private static List<long[]> functions(File lib) throws Exception {
        // nm -S -n prints address, size, type and name, sorted by address; lines without a size
        // have fewer fields and are dropped.
        return Arrays.stream(exec(lib.getParentFile(), "nm", "-S", "-n", lib.getPath()).split("\n"))
                .map(l -> l.split(" ")).filter(f -> 4 == f.length && "Tt".contains(f[2]))
                .map(f -> new long[] {Long.parseLong(f[0], 16), Long.parseLong(f[1], 16)}).collect(Collectors.toList());
    }

    private static String nameAt(File lib, long address) throws Exception {
        // If two names share the address, the one nm prints first is used.
        return Arrays.stream(exec(lib.getParentFile(), "nm", "-S", lib.getPath()).split("\n")).map(l -> l.split(" "))
                .filter(f -> 4 == f.length && Long.parseLong(f[0], 16) == address).findFirst().get()[3];
    }

    private static List<String> symbolLines(List<String> lines) {
        // Everything after the "Symbol table:" header line; indexOf gives -1 when the header is
        // missing, which makes the result the whole output.
        return lines.subList(lines.indexOf("Symbol table:") + 1, lines.size());
    }

    /** Runs the tool and returns the lines of the one file in the zip it wrote. */
    private static List<String> run(String... args) throws Exception {
        // The output name is static, so it is cleared first so that a name left by an earlier run
        // is not read.
        SymtabToolAndroid.setSymtabFileName(null);
        SymtabToolAndroid.main(args);
        try (ZipFile zip = new ZipFile(SymtabToolAndroid.getSymtabFileName())) {
            assertEquals(1, zip.size());
            // The zip must hold exactly one entry, whose text is split into lines.
            return Arrays.asList(new String(zip.getInputStream(zip.entries().nextElement()).readAllBytes(), UTF_8).split("\n"));
        }
    }

    private static String exec(File dir, String... command) throws Exception {
        // stderr is merged into stdout, and all output is read before waiting, so a full pipe
        // cannot stall the process; on a non-zero exit the output becomes the failure message.
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), UTF_8);
        assertEquals(output, 0, process.waitFor());
        return output;
    }
}
