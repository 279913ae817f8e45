package com.fenvetra.paclet.client2.collection;

import com.fenvetra.paclet.IPaclet;
import com.fenvetra.paclet.PacletFactory;
import com.fenvetra.paclet.Utils;
import com.fenvetra.paclet.impl.Paclet;

import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.logging.Logger;

/**
 * A paclet collection that simply contains the paclets in memory within
 * a HashMap, keyed by the paclet's key.
 */

public class MemoryPacletCollection extends AbstractPacletCollection {

    /**
     * The paclet information that this instance contains.
     */
    private HashMap paclets = new HashMap(1);
    
    /**
     * Replaced wholesale by each rebuild(); never appended to afterwards.
     */
    private ArrayList rebuildErrors = new ArrayList(2);

    private static Logger logger = Logger.getLogger(
            "com.fenvetra.paclet.client2.MemoryPacletCollection"
        );

    /**
     * Create an empty collection of paclet information.
     */
    public MemoryPacletCollection() { }

    /**
     * Add the specified paclet to the paclet information in this instance.
     * @param paclet The paclet that this instance should contain.
     */
    @Override
    public synchronized void add(IPaclet paclet) {
        // Keyed by paclet key, so adding a paclet with an existing key replaces the earlier one.
        paclets.put(Utils.constructPacletKey(paclet), paclet);
    }

    /**
     *  Remove the paclet with the given key from this paclet information.
     *
     *  @param paclet A paclet with the same paclet key as the paclet to remove.
     *  @return  <code>true</code>, if any paclets with the given key existed.
     */
    public synchronized boolean remove(IPaclet paclet) {
        return (paclets.remove(Utils.constructPacletKey(paclet)) != null);
    }

    /**
     * Get an (versioned) instance of a named paclet from this instance, if
     * matching paclet information is, indeed, contained herein.
     *
     * @param key The (version) name of the paclet to retrieve.
     *
     * @return a IPaclet that matches the name of the paclet requested, or
     * null, if no such paclet is contained herein.
     */
    @Override
    public synchronized IPaclet get(String key) {
        // A direct hash lookup replaces the base class scan.
        return (IPaclet) paclets.get(key);
    }

    /**
     *  Returns <tt>true</tt> if this collection contains no elements.
     *  @return <tt>true</tt> if this collection contains no elements.
     */
    public synchronized boolean isEmpty() {
        return paclets.isEmpty();
    }
    
    protected PacletCollectionIterator iterator() {
        // The iterator reads the map current at this moment. rebuild() and restore() install a new
        // map rather than changing this one, so a running scan keeps seeing the old contents.
        // add() and remove() change the map in place and are kept out only by the lock the
        // scanning method holds.
        final Iterator iter = paclets.values().iterator();
        return new PacletCollectionIterator() {
            public IPaclet next() {
                try {
                    return (IPaclet) iter.next();
                } catch (NoSuchElementException nsee) {
                    // End of iteration is signalled by null, as PacletCollectionIterator requires.
                    return null;
                }
            }
        };
    }

    /**
     * The serialization version of this class.  This value shall be modified
     * whenever the database paclet serialization format changes.
     */
    private static final int SERIALIZATION_VERSION_CODE = 1;

    /**
     * Serialize this object to the given stream.
     */
    public synchronized void serialize(ObjectOutputStream stream) 
        throws IOException 
    {
        // The layout is one version byte, an int count, then each paclet's writeExternal form.
        // restore() reads them in the same order. Every stored paclet must be a Paclet or the cast
        // fails.
        stream.writeByte(SERIALIZATION_VERSION_CODE); // File "version number"
        stream.writeInt(paclets.size());

        // write each paclet
        for (Iterator iter = paclets.values().iterator(); iter.hasNext(); ) {
            Paclet paclet = (Paclet) iter.next();
            paclet.writeExternal(stream);
        }
    }

    /**
     *  Restore serialized data into this instance.  The contents
     *  of this instance, if any, shall be discarded.
     *
     *  @param data An ObjectInput stream holding data written by serialize().
     *
     *  @exception IOException Thrown on error reading data.
     *  @exception ClassNotFoundException Should not be thrown under normal operation.
     *
     */
    public synchronized void restore(ObjectInput data)
        throws IOException, ClassNotFoundException
    {
        // reject data written in a newer format
        if (data.readByte() > SERIALIZATION_VERSION_CODE) {
            // Data in an older or equal format is accepted. Only a newer format is refused.
            throw new InvalidClassException("Paclet data was cached in a newer format " +
                                            "that is not compatible with this version " +
                                            "of the PacletManager. " +
                                            "Paclet data will be automatically rebuilt.");
        }

        // read each paclet
        int pktCount = data.readInt();

        // Sized at 1.5 times the count, e.g. 100 paclets gives a capacity of 150. A negative count
        // from corrupt data makes the HashMap constructor throw.
        paclets = new HashMap((int)(pktCount * 1.5));

        for (int j = 0; j < pktCount; ++j) {
            Paclet paclet = new  Paclet();
            paclet.readExternal(data);
            // add() keys each paclet again, so paclets sharing a key collapse and the map can end
            // up smaller than pktCount.
            add(paclet);
        }
    }

    /**
     * Scan the given directories for paclets (directories containing a
     * PacletInfo.m file), either at the top level or one level down, and
     * replace the contents of this collection with what is found.
     */
    void rebuild(File[] temporaryPacletsDirArray, List rememberedPacletsDirs) {
        // The new contents are built in locals so readers never see a half-finished rebuild. They
        // are swapped in together at the end.
        ArrayList localRebuildErrors = new ArrayList(5);
        HashMap localPaclets = new HashMap(100);
        try {
            File subDir;
            String [] subDirNames;
            for (int i = 0; i < temporaryPacletsDirArray.length; i++) {
                File topDir = temporaryPacletsDirArray[i];
                // contains() relies on File.equals, which compares path strings. The same
                // directory spelled differently is not treated as remembered.
                if (topDir.exists() && topDir.isDirectory() && !rememberedPacletsDirs.contains(topDir)) {
                    //directories in the remembered list are skipped so that
                    //no paclet is picked up twice
                    if ((new File(topDir,"PacletInfo.m")).exists()) {
                        //topDir represents a PACLET:  gather up all of the paclets grouped under this dir
                        createPacletsAndAddToCollection(topDir, localPaclets, localRebuildErrors);
                    } else {
                        //otherwise each subdirectory of topDir that holds a PacletInfo.m is a paclet;
                        //entries that are not directories are skipped
                        subDirNames = topDir.list();
                        for (int j = 0; j < subDirNames.length; j++) {
                            subDir = new File(topDir, subDirNames[j]);
                            if (subDir.isDirectory()) {
                                if (!rememberedPacletsDirs.contains(subDir)
                                    && (new File(subDir, "PacletInfo.m")).exists()) {
                                    createPacletsAndAddToCollection(subDir, localPaclets, localRebuildErrors);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // A failure outside a single paclet directory stops the rest of the scan. The paclets
            // found so far are still swapped in, with the error recorded.
            localRebuildErrors.add(t.toString());
        }
        
        // swap in the new contents under the lock
        synchronized(this) {
            this.paclets = localPaclets;
            this.rebuildErrors = localRebuildErrors;
        }
    }

    /**
     * Returns the list from the last rebuild itself, not a copy, and without taking the lock.
     */
    ArrayList getRebuildErrors() {
        return rebuildErrors;
    }
    
    /**
     * A directory that fails to load is logged and recorded, and the rebuild carries on with the
     * next one. A paclet whose key is already present overwrites the earlier entry.
     */
    private static void createPacletsAndAddToCollection(File topDir, HashMap paclets, List errors) {
        try {
            // map PacletInfo.m files to Paclet objects
            IPaclet [] newPaclets = PacletFactory.createPaclets(topDir);
            for (int i = 0; i < newPaclets.length; i++) {
                IPaclet newPaclet = newPaclets[i];
                paclets.put(Utils.constructPacletKey(newPaclet), newPaclet);
            }
        } catch (Throwable t) {
            String msg = "Error reading PacletInfo.m file from " + topDir +
                           ". Cannot get paclet information from this directory. Exception was " + t;
            logger.warning(msg);
            errors.add(msg);
        }
    }

}
