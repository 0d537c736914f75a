package com.gs.lstanalyzer.model;

import java.util.Collections;
import java.util.List;

/**
 * Function entry from .lst file.
 */
public class LstEntry {
    /**
     * Addresses are "0x"-prefixed lowercase hex strings.
     */
    public final String address, functionName, jumpTarget, type;
    public boolean hasConflict;
    public List<LstEntry> children;
    /** Parent entry (for child entries). Not included in serialization. */
    public transient LstEntry parent;

    public LstEntry(String address, String functionName, String jumpTarget, String type) {
        // Starts as an immutable empty list; replace it rather than add to it.
        this.children = Collections.emptyList();
        this.address = address;
        this.functionName = functionName;
        this.jumpTarget = jumpTarget;
        this.type = type;
        // The parser sets this only together with non-empty children.
        this.hasConflict = false;
    }
}
