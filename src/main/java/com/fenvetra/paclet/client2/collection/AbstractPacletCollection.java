/*
 * Shared query logic for paclet collections. Each query gets a fresh PacletCollectionIterator from
 * the subclass's iterator() and reads it until next() returns null. Lookups return the first
 * paclet that matches or null, and searches append every match to the caller's list. All query
 * methods are synchronized on the collection object.
 */
package com.fenvetra.paclet.client2.collection;

import com.fenvetra.paclet.IPaclet;
import com.fenvetra.paclet.IPacletInfo;
import com.fenvetra.paclet.Utils;

import java.util.List;
import java.util.regex.Pattern;

public abstract class AbstractPacletCollection implements PacletCollection {

    /**
     * Must return a new iterator on each call, starting at the first element, and must mark the
     * end only by returning null.
     */
    protected abstract PacletCollectionIterator iterator();
    
    public synchronized IPaclet get(String key) {
        PacletCollectionIterator i = iterator();  
        IPaclet paclet;
        while ((paclet = i.next()) != null) {
            // A linear scan that builds each paclet's key and compares it, so the cost grows with
            // collection size.
            if (Utils.constructPacletKey(paclet).equals(key)) {
                return paclet;
            }
        }
        return null;
    }
    
    public synchronized IPaclet getQualifiedName(String qualifiedName) {
        PacletCollectionIterator i = iterator();  
        IPaclet paclet;
        while ((paclet = i.next()) != null) {
            if (paclet.getPacletInfo().getQualifiedName().equals(qualifiedName)) {
                return paclet;
            }
        }
        return null;
    }
    

    /**
     * Appends to the given list without clearing it, so entries the caller already added are kept.
     */
    public synchronized void getExpressions(List list) {
        PacletCollectionIterator i = iterator();  
        IPaclet paclet;
        while ((paclet = i.next()) != null) {
            list.add(paclet.toExpressionForm());
        }
    }
    

    public synchronized void findMatching(List result,
                                          String pacletName, String version,
                                          String context,
                                          String mmaVersion, String systemID,
                                          String extName, String extAttr,
                                          String creator, String publisher,
                                          Boolean internal, String location) {
        // Name and version are skipped when null or empty, but the other filters are skipped only
        // when null. So an empty creator string is still applied as a regex and matches only an
        // empty creator.
        boolean nameIsBlank = (pacletName == null) || (pacletName.length() == 0);
        boolean versionIsBlank = (version == null) || (version.length() == 0);
        boolean extNameIsBlank = (extName == null) ;
        boolean mmaVersionIsBlank = (mmaVersion == null);
        boolean systemIDIsBlank = (systemID == null);
        boolean contextIsBlank = (context == null);
        boolean creatorIsBlank = (creator == null);
        boolean publisherIsBlank = (publisher == null);
        boolean locationIsBlank = (location == null);
        boolean internalIsBlank = (internal == null);
        PacletCollectionIterator i = iterator();  
        IPaclet paclet;
        while ((paclet = i.next()) != null) {
            IPacletInfo pi = paclet.getPacletInfo();
            // The && chain stops at the first failing filter. Each regex is compiled again for
            // every paclet, and matches() must cover the whole string: "Foo.*" matches "FooBar",
            // but "Foo" does not.
            if ((nameIsBlank || (Pattern.compile(pacletName).matcher(pi.getName()).matches()))
                    && (contextIsBlank || (paclet.hasContext(context)))
                    && (systemIDIsBlank || (pi.matchesSystemID(systemID)))
                    && (mmaVersionIsBlank || (pi.matchesMathematicaVersion(mmaVersion)))
                    && (extNameIsBlank || ((paclet.getExtension(extName, mmaVersion, systemID, extAttr).size() != 0)))
                    && (locationIsBlank || (location.equals(paclet.getLocation())))
                    && (creatorIsBlank || ((Pattern.compile(creator).matcher(pi.getCreator()).matches())))
                    && (publisherIsBlank || ((Pattern.compile(publisher).matcher(pi.getPublisher()).matches())))
                    && (versionIsBlank || (pi.getVersion().equals(version)))
                    && (internalIsBlank || (pi.isInternal() == internal.booleanValue()))) {
                // A paclet is added once for each time it is returned by the iterator.
                result.add(paclet);
            }
        }
    }


    public synchronized void findForDocResource(List result, String linkBase,
                                                String prefix, String name,
                                                String language,
                                                boolean looseLanguageMatch,
                                                String mmaVersion,
                                                String systemID) {
        IPacletInfo pi;
        PacletCollectionIterator i = iterator();  
        IPaclet paclet;
        while ((paclet = i.next()) != null) {
            pi = paclet.getPacletInfo();
            // The version and system ID tests run before the doc-resource lookup, so that lookup
            // only runs for paclets that pass both. Unlike in findMatching, a null argument here
            // is not skipped; it goes straight to the matches methods.
            if (pi.matchesMathematicaVersion(mmaVersion) &&
                pi.matchesSystemID(systemID) &&
                (paclet.getDocResource(linkBase, prefix, name, language, looseLanguageMatch).size() > 0)) {
                result.add(paclet);
            }
        }
    }

}
