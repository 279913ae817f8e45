package com.fenvetra.paclet.client2.collection;

import com.fenvetra.paclet.IPaclet;
import com.fenvetra.paclet.IPacletInfo;
import com.fenvetra.paclet.PacletException;
import com.fenvetra.paclet.Utils;
import com.fenvetra.paclet.client2.FileUtils;
import com.fenvetra.paclet.extension.DocumentationExtension;
import com.fenvetra.paclet.extension.Extension;
import com.fenvetra.paclet.impl.Paclet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import jdbm.RecordManager;
import jdbm.RecordManagerFactory;
import jdbm.helper.FastIterator;
import jdbm.htree.HTree;

/**
 * An AbstractPacletCollection that reads paclet objects from a jdbm database.
 * This class assumes some structure within the database to allow for resource
 * lookups without deserializing all of the paclet objects in the database.
 */
public class LayoutDocsPacletCollection extends AbstractPacletCollection {

    /**
     * Reads only. The stored paclets carry an empty location; every paclet handed out is stamped
     * with parentDir first.
     */
    private RecordManager recMgr;
    private HTree htree;
    private String language;
    private final String parentDir;
    
    private static Logger logger = Logger.getLogger("com.fenvetra.paclet.client2.JdbmPacletCollection");
    
    /**
     * Create a LayoutDocsPacletCollection filled with the Paclet objects
     * stored in the jdbm db specified by layoutDocsIndexFile.
     * 
     * @param layoutDocsIndexFile
     *      The HTree file to read.
     * @throws IOException
     *      Thrown if there is any error reading the db.
     */
    LayoutDocsPacletCollection(File layoutDocsIndexFile) throws IOException {
        parentDir = FileUtils.safeCanonicalPath(layoutDocsIndexFile.getParentFile());
        // The language comes from the name of the directory holding the index, so a file in
        // docs/Japanese gives "Japanese". Lookups for any other language return nothing.
        language = layoutDocsIndexFile.getParentFile().getName();
        Properties p = new Properties();
        // These are the same jdbm options writeDocsDBFile uses when creating the file.
        p.setProperty("jdbm.disableTransactions", "true");
        p.setProperty("jdbm.cache.size", "200");
        p.setProperty("AllowWrite", "false");
        recMgr = RecordManagerFactory.createRecordManager(layoutDocsIndexFile.getAbsolutePath(), p);
        // 0 means the file has no object named "paclets", the name writeDocsDBFile registers.
        long recid = recMgr.getNamedObject("paclets");
        if (recid == 0) {
            recMgr.close();
            throw new IOException("File "+layoutDocsIndexFile+" does not appear " +
                    "to be a paclet index file in the correct format");
        }
        htree = HTree.load(recMgr, recid);
        if (htree == null) {
            recMgr.close();
            throw new IOException("File "+layoutDocsIndexFile+" does not appear " +
                    "to be a paclet index file in the correct format");
        }
    }
    
    /** {@inheritDoc} */
    public void add(IPaclet paclet) {
        // The index is fixed once written, so the collection cannot change.
        throw new UnsupportedOperationException("Cannot add elements to a jdbm-based PacletCollection");
    }

    /** {@inheritDoc} */
    public boolean remove(IPaclet paclet) {
        throw new UnsupportedOperationException("Cannot remove elements from a jdbm-based PacletCollection");
    }

    /** {@inheritDoc} */
    public boolean isEmpty() {
        // The constructor throws rather than leave htree null. So this is false for any
        // constructed instance, even one whose tree holds no entries.
        return (htree == null);
    }

    /** {@inheritDoc}
     * This htree's keys consist of the linkBase and the long form of the
     * resource name.  parentDir will have been set on any
     * IPaclet objects returned, so they are suitable for use anywhere in the
     * system.
     */
    @Override
    public void findForDocResource(List result, String linkBase,
                                                String prefix, String name,
                                                String language,
                                                boolean looseLanguageMatch,
                                                String mmaVersion,
                                                String systemID) {
        // ignore looseLanguageMatch, and mmaVersion & systemID are ignored for layout docs
        if (!this.language.equals(language)) {
            return;
        }
        String rsrc;
        // The prefix wins over linkBase. Its last character is assumed to be a slash and dropped:
        // "Foo/ref/" gives "Foo/ref".
        if (prefix != null) {
            rsrc = prefix.substring(0, prefix.length() - 1);  // cut off trailing /
        } else if (linkBase != null) {
            rsrc = linkBase;
        } else {
            return;
        }
        // Built exactly as writeDocsDBFile builds keys, so the lookup is one hash get instead of a
        // scan.
        String key = createDocPacletKey(rsrc, name);
        try {
            Paclet paclet = (Paclet) htree.get(key);
            if (paclet != null) {
                // Stored paclets have an empty location, so this must be set before the paclet
                // leaves the collection.
                paclet.setLocation(parentDir);
                result.add(paclet);
            }
        } catch (IOException ioe) {
            // not found does not throw, so this is a read or class input error
            logger.warning("Exception looking up doc resource " + key +
                           " in db file: " + ioe);
        }
    }

    /** {@inheritDoc}
     * This method is restricted to ony ever return results that have 
     * PacletInfo.m files that "might" be correct, based on the app's language.
     * All matches will have parentDir set.
     */
    @Override
    public synchronized void findMatching(List result,
                                          String pacletName, String version,
                                          String context,
                                          String mmaVersion, String systemID,
                                          String extName, String extAttr,
                                          String creator, String publisher,
                                          Boolean internal, String location) {
        // opimization -- don't bother looking into the db if we already know
        //                we're not going to get any results
        if ((pacletName != null) && !pacletName.equals("")
            && !(pacletName.startsWith("SystemDocs_" + language))) {
            // Only names starting with "SystemDocs_" plus this collection's language are answered
            // here. The prefix test runs on the regex text itself, not on a match.
            return;
        }
        if ((extName != null) && !extName.equals("Documentation")) {
            return;
        }
        if ((extAttr != null) && !extAttr.equals(language)) {
            return;
        }
        // A context filter never matches anything in this collection.
        if (context != null) {
            return;
        }
        // The superclass scan runs under this object's lock. Matches are gathered separately so
        // only they are stamped before reaching the caller's list.
        List moreResults = new ArrayList(4);
        super.findMatching(moreResults, pacletName, version, context, 
                           mmaVersion, systemID, extName, extAttr, 
                           creator, publisher, internal, location);
        Iterator iter = moreResults.iterator();
        Paclet paclet;
        while (iter.hasNext()) {
            paclet = (Paclet) iter.next();
            paclet.setLocation(parentDir);
        }
        result.addAll(moreResults);    
    }

    /** {@inheritDoc} */
    protected PacletCollectionIterator iterator() {
        try {
            // values() walks every stored record. A paclet stored under several resource keys
            // comes back once per key, so scans can yield the same paclet more than once.
            final FastIterator fiter = htree.values();
            return new PacletCollectionIterator() {
                public IPaclet next() {
                    Paclet p = (Paclet) fiter.next();
                    if (p != null) {
                        p.setLocation(parentDir);
                    }
                    return p;
                }
            };
        } catch (IOException ioe) {
            // A read error gives an empty scan instead of an exception.
            return new EmptyPacletCollectionIterator();
        }        
    }

    /** {@inheritDoc}
     * This method is restricted to ony ever return results that have 
     * PacletInfo.m files that "might" be correct, based on the app's language.
     */
    public IPaclet get(String key) {
        // Keys whose qualified name lacks the SystemDocs_<language> prefix return null without
        // reading the db. Unlike the base class, this method does not take the lock.
        if (Utils.qualifiedNameFromPacletKey(key).startsWith("SystemDocs_"+language)) {
            try {
                FastIterator fiter = htree.values();
                Paclet paclet = (Paclet) fiter.next();
                while (paclet != null) {
                    paclet.setLocation(parentDir);
                    if (Utils.constructPacletKey(paclet).equals(key)) {
                        return paclet;
                    }
                    paclet = (Paclet) fiter.next();
                }
            } catch (IOException ioe) {
                return null;
            }
        }
        return null;
    }

    /** {@inheritDoc}
     * This method is restricted to ony ever return results that have 
     * PacletInfo.m files that "might" be correct, based on the app's language.
     */
    public IPaclet getQualifiedName(String qualifiedName) {
        // Same prefix restriction as get(). Here the location is set only on the paclet returned.
        if (qualifiedName.startsWith("SystemDocs_"+language)) {
            try {
                FastIterator fiter = htree.values();
                Paclet paclet = (Paclet) fiter.next();
                while (paclet != null) {
                    if (paclet.getPacletInfo().getQualifiedName().equals(qualifiedName)) {
                        paclet.setLocation(parentDir);
                        return paclet;
                    }
                    paclet = (Paclet) fiter.next();
                }
            } catch (IOException ioe) {
                return null;
            }
        }
        return null;
    }

    private static final String createDocPacletKey(String linkBase, String name) {
        // For example, linkBase "Foo" and a resource name give "Foo/" followed by the name's long
        // form.
        return linkBase + "/" + Utils.convertResourceNameToLongForm(name);
    }
    
    
    /**
     * Create the db file used by LayoutDocsPacletCollection from the given
     * paclets.
     * 
     * @param paclets An array of paclets
     * @param targetFile The file in which to store the serialized paclets for
     *                   this collection.
     * @throws IOException 
     * @throws PacletException
     *      Will be thrown if any of the paclets in the array are invalid.
     */
    public static void writeDocsDBFile(Paclet[] paclets, String targetFile) 
        throws IOException, PacletException 
    {
        Properties p = new Properties();
        p.setProperty("jdbm.disableTransactions", "true");
        p.setProperty("jdbm.cache.size", "200");
        RecordManager recman = RecordManagerFactory.createRecordManager(targetFile, p);
        HTree htree = HTree.createInstance(recman);
        // The constructor finds the tree through this name.
        recman.setNamedObject("paclets", htree.getRecid());
        DocumentationExtension docExt;
        IPacletInfo pi;
        Extension[] exts;
        for (int i = 0; i < paclets.length; i++) {
            // The location is cleared so the file does not depend on where it is written. The
            // reader sets it to the file's directory. This changes the caller's paclet objects.
            paclets[i].setLocation("");
            pi = paclets[i].getPacletInfo();
            exts = pi.getExtensions();
            
            // look for documentation extension
            if ((exts.length != 1) || !(exts[0] instanceof DocumentationExtension)) {
                recman.close();
                throw new PacletException(PacletException.MALFORMED_SYSTEMDOCS_PACLET, pi.getName());
            }
            docExt =(DocumentationExtension) exts[0];
            String[] rsrcNames = docExt.getResourceNames();
            if (rsrcNames.length < 1) {
                recman.close();
                throw new PacletException(PacletException.MALFORMED_SYSTEMDOCS_PACLET, pi.getName());
            }
            for (int nameIdx = 0; nameIdx < rsrcNames.length; nameIdx++) {
                // One entry per resource name, so the same paclet is serialized once for each of
                // its names.
                htree.put(createDocPacletKey(docExt.linkBase, rsrcNames[nameIdx]), 
                          paclets[i]);
            }
        }
        // Transactions are disabled, so commit before close is what flushes the records to the
        // file.
        recman.commit();
        recman.close();

        // explicitly remove the jdbm log file
        try {
            (new File(targetFile + ".lg")).delete();
        } catch (Exception ex) {
            // failure to remove the log file is ignored
        }
    }

}
