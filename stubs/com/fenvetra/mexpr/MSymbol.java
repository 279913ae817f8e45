/*
 * Stand-in for the maker's expression library, written from how the paclet code calls it.
 */
package com.fenvetra.mexpr;

import com.fenvetra.mexpr.visitors.MExprVisitor;

public class MSymbol extends MExpr {

    private final String name;

    public MSymbol(String name) {
        this.name = name;
    }

    /**
     * The full name, context marks included, e.g. Demo`Foo.
     */
    public String symbolName() {
        return name;
    }

    public MExpr head() {
        return new MSymbol("Symbol");
    }

    public String toString() {
        return name;
    }

    public void accept(MExprVisitor visitor) {
        visitor.visit(this);
    }
}
