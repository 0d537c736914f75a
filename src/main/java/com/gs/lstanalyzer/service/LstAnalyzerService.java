/*
 * Reads an objdump-style listing line by line, switching modes on the headers that start the
 * section list, symbol table and disassembly. Section rows fill a map of VMA and LMA addresses
 * that the symbol pass uses for jump targets, so sections must come before symbols for that
 * mapping to apply. Function symbols become entries typed ILM or Flash by address range. The
 * disassembly pass records, per function address, the targets of branch and call instructions.
 * After reading, each ILM entry whose targets name Flash functions gets those callees as children
 * and is flagged as a conflict.
 */
package com.gs.lstanalyzer.service;

import com.gs.lstanalyzer.model.LstAnalyzerModel;
import com.gs.lstanalyzer.model.LstEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses .lst files and detects ILM-to-Flash call conflicts.
 */
public class LstAnalyzerService {

    /**
     * A disassembly line counts only if its mnemonic is in this set, so conditional branches count
     * alongside calls and jumps.
     */
    private static final Set<String> CALL_OPS = Set.of(
    "jal","jalr","call","j","jr","ret",
    "beq","bne","blt","bge","bltu","bgeu","bnez","beqz",
    "bgez","bltz","bgtz","blez","bnei","bnei5" );

    private static class SectionInfo {
        final long vma, lma;
        final String name;
        SectionInfo(long vma, long lma, String name) { this.vma = vma; this.lma = lma; this.name = name; }
    }

    public LstAnalyzerModel parse(File file) throws IOException {
        if (file == null || !file.isFile()) throw new IOException("File not found: " + file);

        final Map<String, SectionInfo> sectionMap = new HashMap<>();
        final List<LstEntry> parsed = new ArrayList<>();
        final Map<String, String> funcLookup = new HashMap<>();
        final Map<Long, Set<String>> callGraph = new HashMap<>();

        // Matched against trimmed section rows: index, dot-prefixed name, then three hex columns,
        // of which the first is not kept and the fourth and fifth groups become VMA and LMA.
        final Pattern sectionPtn = Pattern.compile("^(\\d+)\\s+(\\.\\S+)\\s+([0-9a-fA-F]+)\\s+([0-9a-fA-F]+)\\s+([0-9a-fA-F]+)");
        // Matches function headers such as "20000010 <foo>:", optionally with a numeric prefix or
        // 0x; group 1 is the function address.
        final Pattern headerPtn = Pattern.compile("^\\s*(?:\\d+:)?(?:0x)?([0-9a-fA-F]+)\\s+<([^>]+)>:\\s*$");
        final Pattern callPtn = Pattern.compile("\\s+(?:0x)?[0-9a-fA-F]+\\s+<([^>]+)>\\s*$");

        // Only one mode flag is true after any header line; currentFunc is reset at each
        // disassembly header, so lines before a section's first function header are ignored.
        boolean inS = false, inST = false, inDis = false;
        long currentFunc = 0;

        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {

            String line;
            while ((line = br.readLine()) != null) {
                if (line.startsWith("Sections:"))          { inS = true;  inST = inDis = false; continue; }
                if (line.startsWith("SYMBOL TABLE:"))     { inST = true; inS = inDis = false; continue; }
                if (line.startsWith("Disassembly of section")) {
                    inDis = true; inS = inST = false; currentFunc = 0; continue; }

                // ── Sections ──
                if (inS && (line.trim().isEmpty() || line.trim().startsWith("Idx"))) continue;
                if (inS) {
                    Matcher m = sectionPtn.matcher(line.trim());
                    if (m.find()) {
                        try {
                            String sn = m.group(2);
                            sectionMap.put(sn, new SectionInfo(
                                Long.parseLong(m.group(4), 16), Long.parseLong(m.group(5), 16), sn));
                        } catch (NumberFormatException ignored) {}
                    }
                }

                // ── Symbol Table ──
                if (inST) {
                    // Only numbered symbol rows such as "12: ..." are considered.
                    if (!line.matches("^\\s*\\d+:.*")) continue;
                    String[] p = line.trim().split("\\s+");
                    if (p.length < 5) continue;

                    // Find address: first hex token that doesn't end with ':'
                    String addrStr = null; int ai = -1;
                    for (int i = 0; i < p.length; i++) {
                        String t = p[i];
                        if (t.endsWith(":")) continue;
                        if (t.matches("[0-9a-fA-F]+")) { addrStr = t; ai = i; break; }
                    }
                    if (addrStr == null) continue;
                    long addr = Long.parseLong(addrStr, 16);

                    // Find section: first token starting with '.'
                    int si = -1;
                    for (int i = ai + 1; i < p.length; i++) if (p[i].startsWith(".")) { si = i; break; }
                    // A section token is required and must not be last, because the name is built
                    // from the tokens after it.
                    if (si < 0 || si >= p.length - 1) continue;

                    // Check for F flag between address and section
                    boolean isFunc = false;
                    // A token between address and section that contains F marks a function symbol;
                    // all other symbols are dropped.
                    for (int i = ai + 1; i < si; i++) {
                        if (p[i].contains("F")) { isFunc = true; break; }
                    }
                    if (!isFunc) continue;

                    String secName = p[si];
                    StringBuilder sb = new StringBuilder();
                    for (int i = si + 1; i < p.length; i++) { if (sb.length() > 0) sb.append(' '); sb.append(p[i]); }
                    String rawName = sb.toString();
                    // A leading dot-token is stripped when its space falls before index 20, so
                    // ".hidden bar" (space at index 7) yields "bar".
                    String funcName = (rawName.startsWith(".") && rawName.indexOf(' ') > 0
                                       && rawName.indexOf(' ') < 20)
                            ? rawName.substring(rawName.indexOf(' ') + 1).trim() : rawName;

                    String hAddr = "0x" + Long.toHexString(addr);
                    String type, jt;
                    SectionInfo section = sectionMap.get(secName);

                    // The address range decides the type: [0x20000000, 0x20200000) is ILM,
                    // [0x08000000, 0x08100000) is Flash, and anything else takes its section name.
                    if (addr >= 0x20000000L && addr <  0x20200000L) {
                        type = "ILM";
                        // For ILM code whose section loads elsewhere, the jump target is the load
                        // address: VMA 0x20000000, LMA 0x08010000 and symbol 0x20000040 give
                        // 0x08010040; a section absent from the map keeps the symbol address.
                        jt = (section != null && section.vma != section.lma)
                                ? "0x" + Long.toHexString(section.lma + (addr - section.vma))
                                : hAddr;
                    } else if (addr >= 0x08000000L && addr <  0x08100000L) {
                        type = "Flash"; jt = hAddr;
                    } else { type = secName; jt = hAddr; }

                    parsed.add(new LstEntry(hAddr, funcName, jt, type));
                    funcLookup.put(hAddr, funcName);
                    if (!jt.equals(hAddr)) funcLookup.putIfAbsent(jt, funcName);
                }

                // ── Disassembly ──
                if (inDis) {
                    Matcher hm = headerPtn.matcher(line);
                    if (hm.matches()) { currentFunc = Long.parseLong(hm.group(1), 16); continue; }
                    // A zero currentFunc means no header has been seen yet, so a function at
                    // address 0 also records no calls.
                    if (currentFunc != 0 && line.contains("<") && line.contains(">")) {
                        String tr = line.trim();
                        int colon1 = tr.indexOf(':');
                        if (colon1 < 0) continue;
                        int colon2 = tr.indexOf(':', colon1 + 1);
                        // The mnemonic is the second token after the second colon, or after the
                        // first if there is only one: "20000010: 0ef000ef jal ra,8000100 <foo>"
                        // gives "0ef000ef" then "jal".
                        String after = (colon2 >= 0) ? tr.substring(colon2 + 1) : tr.substring(colon1 + 1);
                        String[] tokens = after.trim().split("\\s+");
                        if (tokens.length < 2) continue;
                        if (!CALL_OPS.contains(tokens[1])) continue;
                        Matcher cm = callPtn.matcher(line);
                        if (cm.find()) {
                            String target = cm.group(1);
                            // Targets are kept per function in first-seen order without
                            // duplicates, including offset forms such as "foo+0x8".
                            callGraph.computeIfAbsent(currentFunc, k -> new LinkedHashSet<>()).add(target);
                        }
                    }
                }
            }
        }

        // ── Conflict Detection ──
        Map<String, LstEntry> nameMap = new HashMap<>();
        // If two symbols share a name, the later entry wins.
        for (LstEntry e : parsed) nameMap.put(e.functionName, e);

        int ilm = 0, flash = 0, conflicts = 0, calls = 0;
        Set<String> seenTargets = new LinkedHashSet<>();
        for (LstEntry e : parsed) {
            if ("ILM".equals(e.type))  ilm++;
            if ("Flash".equals(e.type)) flash++;
            long funcAddr; try { funcAddr = Long.parseLong(e.address.startsWith("0x") ? e.address.substring(2) : e.address, 16); }
            catch (NumberFormatException ex) { continue; }

            Set<String> targets = callGraph.get(funcAddr);
            if (targets == null || targets.isEmpty()) continue;

            List<LstEntry> children = new ArrayList<>();
            // Deduplication is per caller, so the same callee can appear under several ILM
            // functions.
            seenTargets.clear();
            for (String t : targets) {
                // Offsets are stripped, so "foo+0x8" resolves to foo; calls to the function itself
                // are ignored.
                String baseName = t; int plus = t.indexOf('+'); if (plus > 0) baseName = t.substring(0, plus);
                if (baseName.equals(e.functionName)) continue;
                LstEntry callee = nameMap.get(baseName);
                if (callee != null && "ILM".equals(e.type) && "Flash".equals(callee.type)) {
                    // Calls count distinct target strings and children count distinct names:
                    // targets foo and foo+0x8 add 2 calls but only one child.
                    calls++;
                    if (seenTargets.add(baseName)) {
                        // Each child is a fresh copy with an empty children list, linked back to
                        // its caller.
                        LstEntry child = new LstEntry(callee.address, baseName, callee.jumpTarget, callee.type);
                        child.parent = e;
                        children.add(child);
                    }
                }
            }
            if (!children.isEmpty()) {
                e.hasConflict = true;
                e.children = children;
                // Conflicts count callers with at least one Flash callee, not individual calls.
                conflicts++;
            }
        }
        return new LstAnalyzerModel(parsed, ilm, flash, conflicts, calls);
    }
}
