/*
 * Stand-in for the maker's expression library, which no registry serves.
 * Written from how the paclet code calls it; only those members are here.
 */
package com.fenvetra.mexpr;

import com.fenvetra.mexpr.visitors.MExprVisitor;

/**
 * An expression: an atom (string, symbol, number) or a normal expression head[args].
 */
public abstract class MExpr {

    public static final MExpr RULEexpr = new MSymbol("Rule");
    public static final MExpr LISTexpr = new MSymbol("List");
    public static final MExpr ASSOCIATIONexpr = new MSymbol("Association");
    public static final MExpr ENULLexpr = new MSymbol("Null");

    public abstract MExpr head();

    /**
     * Number of arguments; atoms have none.
     */
    public int length() {
        return 0;
    }

    /**
     * Part i, 1-based over the arguments; part 0 is the head.
     */
    public MExpr part(int i) {
        if (i == 0) return head();
        throw new IndexOutOfBoundsException("Part " + i + " of " + this + " does not exist.");
    }

    /**
     * Structural equality: the same kind of expression with the same input form.
     */
    public boolean sameQ(MExpr other) {
        return other != null && getClass() == other.getClass() && toString().equals(other.toString());
    }

    public abstract void accept(MExprVisitor visitor);
}
