package com.hh.frame.parser;

/**
 * Where a declaration stands in the parsed text: start is the offset of its first character and
 * end the offset just after its last one, so text.substring(start, end) is the declaration.
 */
public class PosBean {
    public final int start;
    public final int end;

    public PosBean(int start, int end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public String toString() {
        return start + "-" + end;
    }
}
