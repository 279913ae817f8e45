package com.fenvetra.paclet;

import com.fenvetra.paclet.extension.Extension;

import java.io.Externalizable;
import java.io.File;
import java.io.IOException;

/**
 * <p>
 * The metadata definition for a paclet. Each paclet has an associated
 * (possibly very minimal) paclet info meta data object which defines what type
 * of paclet it is and what it does.
 * </p>
 */
public interface IPacletInfo extends Externalizable {

    //*********************************************** Constants

    int LOADINGSTATE_NONE = -1;
    /**
     * getLoadingState returns one of these codes. UNSPECIFIED is 0, so an int that was never set
     * reads as unspecified. NONE is the separate value -1, and the two must not be treated as the
     * same state.
     */
    int LOADINGSTATE_UNSPECIFIED = 0;
    /**
     * STARTUP, AUTOMATIC and MANUAL are the positive codes 1 to 3. Callers should test for exact
     * values, since the interface gives their numeric order no meaning.
     */
    int LOADINGSTATE_STARTUP = 1;
    int LOADINGSTATE_AUTOMATIC = 2;
    int LOADINGSTATE_MANUAL = 3;


    //*********************************************** Information about the paclet as a whole

    /**
     * <p>
     * Gets the Name of the paclet.
     * </p>
     *
     * @return the Name of a paclet
     */
    String getName();

    /**
     * <p>
     * Gets the Version of the paclet.
     * </p>
     *
     * @return the Version of a paclet
     */
    String getVersion();

    /**
     * <p>
     * Gets the build number of the paclet version.
     * 0 if no build number is specified.
     * </p>
     *
     * @return the build number of a paclet
     */
    int getBuildNumber();

    /**
     * <p>
     * Gets the Creator of the paclet.
     * </p>
     *
     * @return the Creator of a paclet
     */
    String getCreator();

    /**
     * <p>
     * Gets the URL of the Creator of the paclet.
     * </p>
     *
     * @return the URL of the Creator of a paclet
     */
    String getCreatorURL();

    /**
     * <p>
     * Gets the Publisher of the paclet.
     * </p>
     *
     * @return the Publisher of a paclet
     */
    String getPublisher();

    /**
     * <p>
     * Gets the Publisher Support Contact of the paclet.
     * </p>
     *
     * @return the Publisher Support Contact of a paclet
     */
    String getSupportContact();

    /**
     * <p>
     * Gets the list of categories that describe the paclet.
     * </p>
     *
     * @return an array of <code>String</code> containing category descriptions of a paclet
     */
    String[] getCategories();

    /**
     * <p>
     * Gets the version of Mathematica that is required to run the paclet.
     * </p>
     *
     * @return the Mathematica version for a paclet
     */
    String getMathematicaVersion();

    /**
     * <p>
     * Returns whether the paclet can run on the given Mathematica version.
     * </p>
     *
     * @return whether or not the paclet runs on the given Mathematica version
     */
    boolean matchesMathematicaVersion(String mathVersion);

    /**
     * <p>
     * Gets the list of system IDs on which the paclet is compatible.
     * </p>
     *
     * @return an array of <code>String</code> containing system IDs
     */
    String[] getSystemIDs();

    /**
     * <p>
     * Returns whether the paclet can be operated with the given system ID.
     * </p>
     *
     * @param systemID the given system ID
     * @return whether or not the paclet can be used with the given system ID
     */
    boolean matchesSystemID(String systemID);

    /**
     * Returns true if the given version is a backwards-compatible
     * version of the paclet as specified in the BackwardCompatible
     * element in PacletInfo.
     * <p>
     * Note: that the wording "specified in PacletInfo" is kind of
     * misleading, because usually the BackwardCompatible element
     * appears in the wrong place (outside the Paclet expression,
     * and instead inside the PacletGroup expression).
     * This means that the BackwardCompatible element will appear
     * instead in the DownloadInfo for the site, which is where
     * the information from PacletInfo elsewhere is typically stored too.
     * (But this doesn't matter in terms of this API.)
     * </p>
     *
     * @param version the version to check
     * @return true if the version is the same or newer
     */
    boolean isBackwardCompatible(String version);

    /**
     * Gets the minimum version for which this paclet is backward-compatible, as
     * specified by the `BackwardCompatible` data in `PacletInfo.m`.
     * @return the minimum backward-compatible version
     */
    String getBackwardCompatible();

    /**
     * <p>
     * Returns a Description of the paclet.
     * </p>
     *
     * @return the Description of the paclet
     */
    String getDescription();

    /**
     * <p>
     * Returns a fully qualified name for the paclet
     * (<code>Name</code> and <code>Version</code> concatenated).
     * </p>
     *
     * @return the fully qualified Name of the paclet
     */
    String getQualifiedName();

    /**
     * Returns the "paclet id", a string formed from the pacletinfo
     * by concatenating outer context, name, version, buildnumber and mathematicaversion, separated by
     * periods.  Leading and trailing periods are stripped off if their section is missing.
     * This can be compared to the id used by paclet manager when storing
     * persistent paclet data to make sure a paclet info has not changed.
     *
     * @return paclet ID
     */
    String getID();

    /**
     * Root location tied to this metadata. PacletFactory.createPacletInfos(File) passes the
     * absolute path of the PacletInfo.m file itself to the parser as the location.
     * createPaclets(File) gives each Paclet the canonical path of the containing directory
     * instead. The two paths can therefore differ by the file name, and can also differ through
     * canonicalization.
     */
    String getRoot();

    /**
     * <p>
     * Gets the loading state value of the paclet.
     * </p>
     *
     * @return the state value for a paclet
     */
    int getLoadingState();

    /**
     * <p>
     * Gets the Thumbnail of the paclet.
     * </p>
     *
     * @return the location of the thumbnail file for a paclet
     */
    String getThumbnail();

    /**
     * <p>
     * Gets the Copyright of the paclet.
     * </p>
     *
     * @return the Copyright of a paclet
     */
    String getCopyright();

    /**
     * <p>
     * Gets the License information of the paclet.
     * </p>
     *
     * @return the License information of a paclet
     */
    String getLicense();

    /**
     * <p>
     * Returns whether the paclet is an internal paclet (not exposed in UI).
     * </p>
     *
     * @return whether the paclet is an internal paclet
     */
    boolean isInternal();

    //*********************************************** Information about the paclet's components

    /**
     * <p>
     * Returns an array containing all of the extensions of a paclet.
     * </p>
     *
     * @return all of the paclet extensions
     */
    Extension[] getExtensions();

    /**
     * Flag to install from during docs request.
     */
    boolean isInstallFromDocRequest();

    /**
     * Return a string representation of the PacletInfo data (including the toplevel Paclet expression itself)
     * suitable for writing to a PacletInfo.m file directly.
     *
     * @param buf the string buffer to write form into
     * @param indentLevel the indentation level
     * @param includeDescrip include the description info if true
     */
    void toFormattedString(StringBuffer buf, int indentLevel, boolean includeDescrip);

    /**
     * Write this PacletInfo enclosed in a Paclet expression to a file.
     * The encoding will be UTF-8.
     *
     * @param file desination file
     * @param includeDescrip include the description info if true
     */
    void writeToFile(File file, boolean includeDescrip) throws IOException;
}
