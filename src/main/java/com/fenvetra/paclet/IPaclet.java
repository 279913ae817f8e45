package com.fenvetra.paclet;

import com.fenvetra.jlink.Expr;

import java.io.Externalizable;
import java.util.List;

/**
 * <p>
 * Represents the actual paclet. Implementations may represent either
 * compressed or uncompressed paclets. The methods provide a number of
 * operations like listing the contents or extracting them into a directory.
 * </p>
 */
public interface IPaclet extends Externalizable {

    /**
     * Get the name of the paclet.
     *
     * @return the name
     */
    String getName();

    /**
     * Get the version of the paclet.
     *
     * @return the version
     */
    String getVersion();

    /**
     * Get the build number of the paclet.
     * 
     * @return the build number
     */
    int getBuildNumber();

    /**
     * Get a short description of the paclet.
     *
     * @return the description
     */
    String getDescription();

    /**
     * Determine if this paclet is packed into a file.
     *
     * @return true if the paclet is contained in a file, false if it is unpacked.
     */
    boolean isPacked();

    /**
     * Returns the paclet info data for this paclet.
     * It is important that the PacletInfo data is retrieved this way for the paclet.
     * That way, the paclet's origin location is maintained unless there
     * is some reason to override it.
     *
     * @return the associated paclet info object.
     */
    IPacletInfo getPacletInfo();

    /**
     * <p>
     * Returns the absolute path of the location of this paclet.
     * It can be either unpacked or packed into a file.
     * </p>
     *
     * @return the absolute filesystem path of the paclet
     */
    String getLocation();

    /**
     * <p>
     * Returns the normalized root path for all file name list entries.
     * This is a Java path attribute that is different for each platform.
     * Note: The returned path may not always reflect the "real" name of the paclet
     * under some virtual unpacking operations.
     * </p>
     *
     * @return the location of the root of this paclet
     */
    String getRoot();

    /**
     * Determines if this paclet refers to a remote location.
     * This occurs if the paclet's associated PacletInfo object was singular rather than one in a group.
     *
     * @return true if the paclet points to a remote location, false otherwise.
     */
    boolean isRemote();

    /**
     * Determines if two paclet objects are "equivalent".
     * The location roots do not necessarily need to be equal.
     *
     * @param paclet the paclet to compare with
     * @return true if the paclets are the same paclet from different sites.
     */
    boolean isEquivalent(IPaclet paclet);

    /**
     * Determines whether this paclet contains one or more resources with the given context.
     *
     * @param context    the context to search for
     * @return whether or not a given context is contained in this paclet
     */
    boolean hasContext(String context);

    /**
     * Returns a list indicating the locations of documentation resources of the Paclet.
     *
     * @param linkBase      the link base to search for
     * @param context       the context to search for
     * @param docResourceName the documentation resource to search for
     * @param language      the language to search for
     * @param preferLowerCase which case to use when searching for resources
     * @return the matching resources
     */
    List getDocResource(String linkBase, String context, String docResourceName, String language, boolean preferLowerCase);

    /**
     * Returns the location of the resource file associated with a PacletInfo expression.
     *
     * @param resourceName  the name to search for
     * @param mathematicaVersion the Mathematica version to search for
     * @param systemID      the system ID to search for
     * @param language      the language to search for
     * @return the matching resource
     */
    String getResource(String resourceName, String mathematicaVersion, String systemID, String language);

    /**
     * Returns a list indicating the locations of kernel extension resources of the Paclet.
     *
     * @param typeName      the extension name to search for
     * @param mathematicaVersion the Mathematica version to search for
     * @param systemID      the system ID to search for
     * @param language      the language to search for
     * @return the matching extensions
     */
    List getExtension(String typeName, String mathematicaVersion, String systemID, String language);

    /**
     * Returns a list indicating the location(s) of resources of the Paclet which define a particular context.
     *
     * @param context    the context to search for
     * @return a matching list of file name entries
     */
    List getContextPath(String context);

    /**
     * Removes the physical paclet contents.
     * This would include the paclet's directory, or the file in which the
     * unpacked paclet resides.
     * Afterwards, the status of the paclet object will effectively be returned
     * to indicating that it is not "present" in the disk filesystem.
     *
     * @throws PacletException means that there was a problem removing the paclet contents.
     */
    void deleteContents() throws PacletException;

    /**
     * Builds the J/Link Expr form of this paclet, the expression counterpart of the Java object.
     * Its exact shape is set by the implementing class, so callers should not assume it matches
     * the text of a PacletInfo.m file.
     */
    Expr toExpressionForm();

}
