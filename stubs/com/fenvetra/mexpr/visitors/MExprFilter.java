/*
 * Stand-in for the maker's expression library, written from how the paclet code calls it.
 */
package com.fenvetra.mexpr.visitors;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;

/**
 * Told by the parser of each top-level normal expression it reads.
 */
public interface MExprFilter {

    /**
     * Called with the head once a top-level normal expression starts.
     */
    void startNode(MExpr head);

    /**
     * Called with each completed top-level normal expression.
     *
     * @return what the parser keeps in its place
     */
    MExpr endNode(MNormal expr);
}
