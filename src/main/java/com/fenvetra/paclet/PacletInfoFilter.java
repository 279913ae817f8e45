package com.fenvetra.paclet;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.visitors.MExprFilter;
import com.fenvetra.paclet.impl.PacletInfo;
import com.fenvetra.paclet.impl.PacletInfoVisitor;

import java.util.ArrayList;

/**
 * This class is a filter for the MExprParser. It is called with each completed
 * normal expression. Paclet expressions are turned into PacletInfo data;
 * PacletGroup and PacletSite heads are accepted, any other head is an error.
 */
class PacletInfoFilter implements MExprFilter {

    /**
     * Holds infos from every Paclet expression in the input, in completion order. The value 1000
     * is only the initial capacity.
     */
    public ArrayList pacletInfos = new ArrayList(1000);
    /**
     * Only the last error is kept. A later error overwrites an earlier one, and parsing continues
     * after each.
     */
    public Exception exc;
    private String location = null;

    public PacletInfoFilter(String location) {
        this.location = location;
    }

    // ********** Implementation of MExprFilter interface
    public void startNode(MExpr mexpr) {
    }

    // node completed
    public MExpr endNode(MNormal mexpr) {
        String headName = mexpr.head().toString();
        if (headName.equals("Paclet")) {
            PacletInfoVisitor visitor = new PacletInfoVisitor(location);
            try {
                mexpr.accept(visitor);
                // Infos from the visitor are added even when it reported an error. The caller
                // checks exc before using them.
                if (visitor.exc != null) {
                    exc = visitor.exc;
                }
                PacletInfo[] pis = visitor.pacletInfos;
                for (int i = 0; i < pis.length; i++) {
                    pacletInfos.add(pis[i]);
                }
            } catch (Exception e) {
                exc = e;
            }
        } else if (headName.equals("PacletGroup") ||
                headName.equals("PacletSite")) {
            // skip
        } else {
            exc = new PacletInfoException(PacletInfoException.BAD_HEAD, location);
        }

        return MExpr.ENULLexpr;
    }
}
