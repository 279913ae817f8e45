package com.fenvetra.paclet.client2.collection;

import com.fenvetra.paclet.IPaclet;

/**
 * An optimized iterator class for iterating across the collection of paclets
 * contained in a PacletCollection.  This is different conceptually than the
 * classic iterator interface in that the iterator may not know how many
 * elements it contains in terms of the number of next/hasNext() calls that
 * will be made.
 */
public interface PacletCollectionIterator {

    /**
     * Returns the next element in the iteration, or null if no more elements 
     * exist.
     * @return the next element in the iteration, or null if no more elements.
     */
    IPaclet next();  

}
