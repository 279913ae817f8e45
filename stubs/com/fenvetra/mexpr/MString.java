/*
 * Stand-in for the maker's expression library, written from how the paclet code calls it.
 */
package com.fenvetra.mexpr;

import com.fenvetra.mexpr.visitors.MExprVisitor;

public class MString extends MExpr {

    private final String value;

    public MString(String value) {
        this.value = value;
    }

    /**
     * The string's characters, without quotes or escapes.
     */
    public String toJavaString() {
        return value;
    }

    public MExpr head() {
        return new MSymbol("String");
    }

    /**
     * Input form: quoted, with quotes and backslashes escaped.
     */
    public String toString() {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public void accept(MExprVisitor visitor) {
        visitor.visit(this);
    }
}
