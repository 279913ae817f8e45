package com.fenvetra.paclet.client2.collection;

import com.fenvetra.paclet.IPaclet;

/**
 * An iterator that never returns anything.  Used where a collection's
 * contents cannot be iterated, e.g. after an error opening its data.
 */
public class EmptyPacletCollectionIterator implements PacletCollectionIterator {

    /**
     * Always null, so any scan over this iterator ends at once with no results.
     */
    public IPaclet next() {
        return null;
    }

}
