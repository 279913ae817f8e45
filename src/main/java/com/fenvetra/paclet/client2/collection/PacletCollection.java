package com.fenvetra.paclet.client2.collection;

import com.fenvetra.paclet.IPaclet;

import java.util.List;

/** 
 * An interface that defines how the PacletManager2 reads paclet information
 * from various sources -- e.g. jdbm files, in-memory maps, etc.
 */
public interface PacletCollection {

    /**
     * Add the specified paclet to the paclet information in this instance.
     * @param paclet The paclet that this instance should contain.
     */
    void add(IPaclet paclet);

    /**
     *  Remove the paclet with the given key from this paclet information.
     *
     *  @param paclet A paclet with the same paclet key as the paclet to remove.
     *  @return  <code>true</code>, if any paclets with the given key existed.
     */
    boolean remove(IPaclet paclet);

    /**
     * Get an (versioned) instance of a named paclet from this instance, if
     * matching paclet information is, indeed, contained herein.
     *
     * @param key The (version) name of the paclet to retrieve.
     *
     * @return a IPaclet that matches the name of the paclet requested, or
     * null, if no such paclet is contained herein.
     */
    IPaclet get(String key);

    /**
     * Look up a paclet by the qualified name in its PacletInfo. Returns the first match in the
     * collection, or null if there is none. Implementations may answer only for names they can
     * hold and return null for all others without searching.
     */
    IPaclet getQualifiedName(String qualifiedName);
    
    
    
    /**
     * Add an Expr object describing each paclet in this instance to the given list.
     *
     * @param expr A list into which the expressions will be inserted.
     */
    void getExpressions(List expr);

    /**
     *  Returns <tt>true</tt> if this collection contains no elements.
     * 
     *  @return <tt>true</tt> if this collection contains no elements.
     */
    boolean isEmpty();
    
    /**
     * Find all paclets that match a combination of optional filter
     * parameters.  A null filter parameter is not applied.
     *
     * @param result      A list into which matching paclets will be inserted.
     * @param pacletName  A regex for the name of the paclets to find.
     * @param version     A String version of the paclet to be found.
     * @param context     A context the paclet must provide.
     * @param mmaVersion  The Mathematica version the paclet must match.
     * @param systemID    The system id the paclet must match.
     * @param extName     The name of an extension the paclet must have.
     * @param extAttr     An attribute passed along with extName when looking
     *                    up the extension.
     * @param creator     A regex String of the creator(s) of the paclets to find.
     * @param publisher   A regex String of the publisher(s) of the paclets to find.
     * @param internal    A Boolean value used to filter paclets on their
     *                    "internal" flag.
     * @param location    The location the paclets must have.
     */
    void findMatching(List result, String pacletName, String version,
                      String context, String mmaVersion, String systemID,
                      String extName, String extAttr, String creator, 
                      String publisher, Boolean internal, String location);

    /**
     * Get the array of paclets matching the given documentation resource.
     *
     * @param result  A list into which matching paclets will be inserted.
     * @param linkBase        The link base for which to search.
     * @param hyperlinkPrefix The hyperlink prefix for which to search.
     * @param localizedPageName The localized page name for which to search.
     * @param language The language for which to search.
     * @param noLanguageSymbolsOk Whether a looser language match is acceptable.
     * @param mathematicaVersion  Specific Mathematica version for which a paclet is required for this page
     * @param systemID            Specific System ID for which a paclet is required for this page
     */
    void findForDocResource(List result, String linkBase,
                            String hyperlinkPrefix, String localizedPageName,
                            String language, boolean noLanguageSymbolsOk,
                            String mathematicaVersion, String systemID);

}
