/*
 * Bundles the parsed entries, wrapped read-only, with the ILM, Flash, conflict and call counts
 * that the parser computes.
 */
package com.gs.lstanalyzer.model;

import java.util.Collections;
import java.util.List;

public class LstAnalyzerModel {
    public final List<LstEntry> entries;
    public final int totalCount, ilmCount, flashCount, conflictCount, callCount;

    public LstAnalyzerModel(List<LstEntry> entries, int ilmCount,
                            int flashCount, int conflictCount, int callCount) {
        this.entries = Collections.unmodifiableList(entries);
        // The total is the list's size at construction, not a count passed in by the caller.
        this.totalCount = entries.size();
        this.ilmCount = ilmCount;
        this.flashCount = flashCount;
        this.conflictCount = conflictCount;
        this.callCount = callCount;
    }
}
