/*
 * Stand-in for the maker's expression library, written from how the paclet code calls it.
 */
package com.fenvetra.mexpr;

import com.fenvetra.mexpr.visitors.MExprVisitor;

public class MReal extends MExpr {

    private final String digits;

    /**
     * @param digits the real number as written in the source, e.g. 1.0
     */
    public MReal(String digits) {
        this.digits = digits;
    }

    public MExpr head() {
        return new MSymbol("Real");
    }

    public String toString() {
        return digits;
    }

    public void accept(MExprVisitor visitor) {
        visitor.visit(this);
    }
}
