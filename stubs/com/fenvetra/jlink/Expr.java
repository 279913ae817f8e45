/*
 * Stand-in for the maker's link library's Expr class, which no registry serves. Written from
 * how the paclet code calls it: symbols, strings and normal expressions, printed in input form.
 */
package com.fenvetra.jlink;

public class Expr {

    public static final int SYMBOL = 4;
    public static final int STRING = 3;

    private final int type;
    private final String value;
    private final Expr head;
    private final Expr[] args;

    /**
     * An atom of the given type, e.g. new Expr(Expr.SYMBOL, "Null").
     */
    public Expr(int type, String value) {
        this.type = type;
        this.value = value;
        this.head = null;
        this.args = null;
    }

    /**
     * A string.
     */
    public Expr(String value) {
        this(STRING, value);
    }

    /**
     * The normal expression head[args].
     */
    public Expr(Expr head, Expr[] args) {
        this.type = 0;
        this.value = null;
        this.head = head;
        this.args = args;
    }

    /**
     * Input form, e.g. f["a", x].
     */
    public String toString() {
        if (head != null) {
            StringBuffer buf = new StringBuffer(head.toString()).append('[');
            for (int i = 0; i < args.length; i++) {
                if (i > 0) buf.append(", ");
                buf.append(args[i]);
            }
            return buf.append(']').toString();
        }
        if (type == STRING) {
            return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
        return value;
    }
}
