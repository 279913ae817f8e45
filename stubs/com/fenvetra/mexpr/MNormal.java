/*
 * Stand-in for the maker's expression library, written from how the paclet code calls it.
 */
package com.fenvetra.mexpr;

import com.fenvetra.mexpr.visitors.MExprVisitor;

/**
 * A normal expression head[arg1, arg2, ...].
 */
public class MNormal extends MExpr {

    private final MExpr head;
    private final MExpr[] args;

    public MNormal(MExpr head, MExpr[] args) {
        this.head = head;
        this.args = args;
    }

    public MExpr head() {
        return head;
    }

    public MExpr getHead() {
        return head;
    }

    /**
     * Argument i, 0-based, so getElem(0) is part(1).
     */
    public MExpr getElem(int i) {
        return args[i];
    }

    public int length() {
        return args.length;
    }

    public MExpr part(int i) {
        if (i >= 1 && i <= args.length) return args[i - 1];
        return super.part(i);
    }

    /**
     * Full form, e.g. List["a", 1].
     */
    public String toString() {
        StringBuffer buf = new StringBuffer(head.toString()).append('[');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) buf.append(", ");
            buf.append(args[i]);
        }
        return buf.append(']').toString();
    }

    /**
     * Visits this expression and, when the visitor returns true, each argument in order.
     */
    public void accept(MExprVisitor visitor) {
        if (visitor.visit(this)) {
            for (int i = 0; i < args.length; i++) {
                args[i].accept(visitor);
            }
        }
    }
}
