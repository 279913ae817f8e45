/*
 * Stand-in for the maker's expression library, written from how the paclet code calls it.
 */
package com.fenvetra.mexpr;

import com.fenvetra.mexpr.visitors.MExprVisitor;

public class MInteger extends MExpr {

    private final String digits;

    /**
     * @param digits the integer as written in the source
     */
    public MInteger(String digits) {
        this.digits = digits;
    }

    public MExpr head() {
        return new MSymbol("Integer");
    }

    public String toString() {
        return digits;
    }

    public void accept(MExprVisitor visitor) {
        visitor.visit(this);
    }
}
