/*
 * Stand-in for the maker's expression library, written from how the paclet code calls it.
 */
package com.fenvetra.mexpr.visitors;

import com.fenvetra.mexpr.MInteger;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MReal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.mexpr.MTypeset;

public interface MExprVisitor {

    /**
     * @return true to go on into the arguments of n
     */
    boolean visit(MNormal n);

    void visit(MString s);

    void visit(MSymbol s);

    void visit(MInteger i);

    void visit(MReal r);

    void visit(MTypeset t);
}
