/*
 * Checks how LstAnalyzerService turns objdump-style .lst text into a model of function entries.
 * Each test writes a few lines into a temporary file, parses it with a new service and compares
 * the entries, rendered as one string each, with the expected rows. The first test covers how the
 * section table sets an entry's type and jump target. The second covers which symbol rows count as
 * functions. The third covers how an ILM function that calls flash gets children and how the
 * model's counts are tallied.
 */
package com.gs.lstanalyzer.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gs.lstanalyzer.model.LstAnalyzerModel;
import com.gs.lstanalyzer.model.LstEntry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 8, the parse rules: each test writes a small .lst and parses it as the view does. */
class LstAnalyzerServiceTest {

    /**
     * JUnit supplies a fresh empty directory to each test, so every test's build.lst starts from
     * nothing.
     */
    @TempDir
    Path dir;

    /**
     * Writes one line per argument to build.lst and parses it as the view would. Each call
     * replaces the file, so the model reflects only these lines.
     */
    private LstAnalyzerModel parse(String... lines) throws IOException {
        Path file = dir.resolve("build.lst");
        Files.write(file, List.of(lines));
        return new LstAnalyzerService().parse(file.toFile());
    }

    /**
     * Renders an entry as "function address type jumpTarget". The expected strings show both
     * addresses in lowercase 0x hex without leading zeros.
     */
    private static List<String> rows(List<LstEntry> entries) {
        return entries.stream().map(e -> e.functionName + " " + e.address + " " + e.type + " " + e.jumpTarget).toList();
    }

    @Test
    void typeFollowsAddressRangesAndIlmJumpsToLoadAddress() throws IOException {
        // Worked example: copied sits in .ilm_text (VMA 20000000, LMA 08010000), so its target is
        // 0x20000040 - 0x20000000 + 0x08010000 = 0x8010040. ilm_top gives 0x1fff00 + 0x8010000 =
        // 0x820ff00. In .ilm_data the VMA equals the LMA, so the target stays put.
        LstAnalyzerModel model = parse(
                "Sections:",
                "Idx Name          Size      VMA       LMA       File off  Algn",
                "  0 .text         00000200  08000000  08000000  00001000  2**2",
                "  1 .ilm_text     00000100  20000000  08010000  00002000  2**2",
                "  2 .ilm_data     00000100  20100000  20100000  00003000  2**2",
                "SYMBOL TABLE:",
                "1: 20000040 g F .ilm_text copied",
                "2: 20100010 g F .ilm_data in_place",
                "3: 201fff00 g F .ilm_text ilm_top",
                "4: 20200000 g F .ilm_text past_ilm",
                "5: 080fff00 g F .text flash_top",
                "6: 08100000 g F .ext past_flash");
        // past_ilm and past_flash lie just beyond the ILM and Flash ranges, so their type falls
        // back to the section name and their target is their own address.
        assertEquals(List.of(
                "copied 0x20000040 ILM 0x8010040",
                "in_place 0x20100010 ILM 0x20100010",
                "ilm_top 0x201fff00 ILM 0x820ff00",
                "past_ilm 0x20200000 .ilm_text 0x20200000",
                "flash_top 0x80fff00 Flash 0x80fff00",
                "past_flash 0x8100000 .ext 0x8100000"), rows(model.entries));
    }

    /**
     * Only the two numbered "F" rows are expected to become entries. ".hidden" is skipped to reach
     * the name, while the "O" row, the unnumbered row and the nameless row are all dropped.
     */
    @Test
    void onlyNumberedRowsFlaggedFAreFunctions() throws IOException {
        LstAnalyzerModel model = parse(
                "SYMBOL TABLE:",
                "1: 08000100 g F .text plain",
                "2: 08000110 g F .text .hidden hidden_fn",
                "3: 08000120 l O .data object",
                "08000130 g F .text unnumbered",
                "4: 08000140 g F .text");
        assertEquals(List.of("plain 0x8000100 Flash 0x8000100", "hidden_fn 0x8000110 Flash 0x8000110"), rows(model.entries));
    }

    /**
     * ilm_caller calls flash_a three times, once at +0x4, and calls flash_b once via a row with an
     * extra "12:" prefix. It also has an ILM self-call, a j to ilm_other and a lui, none of which
     * should add a child.
     */
    @Test
    void ilmCallerOfFlashGetsEachCalleeOnceAndCountsEachTarget() throws IOException {
        LstAnalyzerModel model = parse(
                "SYMBOL TABLE:",
                "1: 08000100 g F .text flash_a",
                "2: 08000200 g F .text flash_b",
                "3: 08000300 g F .text flash_c",
                "4: 20000040 g F .ilm ilm_caller",
                "5: 20000080 g F .ilm ilm_other",
                "Disassembly of section .ilm:",
                "20000040 <ilm_caller>:",
                "20000040:\tfe5ff0ef \tjal\t8000100 <flash_a>",
                "20000044:\tfe5ff0ef \tjal\t8000104 <flash_a+0x4>",
                "20000048:\tfe5ff0ef \tjal\t8000100 <flash_a>",
                "2000004c:\tff5ff0ef \tjal\t20000040 <ilm_caller>",
                "20000050:\t0300006f \tj\t20000080 <ilm_other>",
                "20000054:\t08000537 \tlui\t8000300 <flash_c>",
                "12: 20000058:\tfe5ff0ef \tjal\t8000200 <flash_b>",
                "Disassembly of section .text:",
                "08000100 <flash_a>:",
                "08000100:\t1000006f \tj\t8000200 <flash_b>");
        // Entries keep symbol-table order, so index 3 is ilm_caller.
        LstEntry caller = model.entries.get(3);
        assertTrue(caller.hasConflict);
        // Children are expected to be unique by function, in first-call order, even though flash_a
        // is reached at two addresses.
        assertEquals(List.of("flash_a 0x8000100 Flash 0x8000100", "flash_b 0x8000200 Flash 0x8000200"),
                rows(caller.children));
        // Each child links back to the entry that made the call.
        assertSame(caller, caller.children.get(0).parent);
        // flash_a's own j to flash_b is Flash to Flash, so it is not expected to raise a conflict.
        assertFalse(model.entries.get(0).hasConflict);
        assertTrue(model.entries.get(4).children.isEmpty());
        // callCount 3 counts the distinct targets 0x8000100, 0x8000104 and 0x8000200, so the
        // repeated jal to 0x8000100 adds nothing.
        assertEquals(List.of(5, 2, 3, 1, 3), List.of(model.totalCount, model.ilmCount, model.flashCount,
                model.conflictCount, model.callCount));
    }

    @Test
    void missingFileThrows() {
        // A file that does not exist is expected to fail with IOException rather than yield an
        // empty model.
        assertThrows(IOException.class, () -> new LstAnalyzerService().parse(dir.resolve("none.lst").toFile()));
    }
}
