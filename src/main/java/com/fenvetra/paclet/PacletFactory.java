/*
 * Builds paclet objects from a location on disk or from PacletInfo text. A packed .paclet or .cdf
 * file becomes a single Paclet, while a PacletInfo.m file or the directory holding it is parsed
 * into PacletInfo records, and each record is wrapped in its own Paclet under one shared root
 * location. Parsing runs an MExprParser with a PacletInfoFilter that collects records and keeps
 * any exception raised while reading them. The factory then checks for a syntax error, then for
 * the filter's exception, then for an empty result, and finally validates each record.
 */
package com.fenvetra.paclet;

import com.fenvetra.mexprparser.MExprParser;
import com.fenvetra.paclet.client2.FileUtils;
import com.fenvetra.paclet.impl.Paclet;
import com.fenvetra.paclet.impl.PacletInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * <p>
 * A factory class for creating paclets and paclet info objects.
 * </p>
 */
public class PacletFactory {

    /**
     * A zero-length typed array handed to toArray, so that the result has runtime type
     * PacletInfo[] and toArray allocates an array of the right size.
     */
    private static final PacletInfo[] PACLETINFO_ARRAY_TYPE = new PacletInfo[0];

    public static IPaclet[] createPaclets(String pacletLocation) throws FileNotFoundException, PacletException {
        return createPaclets(new File(pacletLocation));
    }

    /**
     * PacletException and FileNotFoundException pass through unchanged; any other exception is
     * wrapped in a PacletException that names the location.
     */
    public static IPaclet[] createPaclets(File pacletFile) throws FileNotFoundException, PacletException {
        try {
            IPaclet[] paclets;

            if (pacletFile.exists()) {
                String path = FileUtils.safeCanonicalPath(pacletFile);
                boolean isFile = pacletFile.isFile();

                // Only an existing plain file with one of these two suffixes is treated as packed.
                // A directory named "x.paclet" has isFile false, so it goes to the else branch and
                // is searched for a PacletInfo.m.
                if (isFile && (path.endsWith(".paclet") || path.endsWith(".cdf"))) {
                    // packed paclet (.paclet or .cdf).
                    paclets = new Paclet[1];
                    paclets[0] = new Paclet(pacletFile);
                } else {
                    File pacletInfoFile;
                    String pacletRootLocation;

                    // Input form can either be .m file or containing dir
                    if (isFile) {
                        // we have a reference to the PacletInfo.m file directly
                        // assume the paclet root is 1 directory up
                        pacletInfoFile = pacletFile;
                        File pacletRootFile = pacletFile.getParentFile();
                        // getParentFile is null for a bare name such as new File("PacletInfo.m"),
                        // which has no parent component, so no root can be derived.
                        if (pacletRootFile == null) {
                            throw new PacletInfoException(PacletInfoException.NOT_FOUND, pacletFile.getAbsolutePath());
                        }
                        pacletRootLocation = FileUtils.safeCanonicalPath(pacletRootFile);
                    } else {
                        // we have a reference to the paclet's containing directory
                        pacletInfoFile = new File(pacletFile, "PacletInfo.m");
                        if (!pacletInfoFile.exists()) {
                            throw new PacletInfoException(PacletInfoException.NOT_FOUND, pacletFile.getAbsolutePath());
                        }
                        pacletRootLocation = FileUtils.safeCanonicalPath(pacletFile);
                    }

                    // The record parser receives the info file's absolute path, which appears in
                    // its error messages, while the paclets receive the canonical directory path
                    // as their root.
                    IPacletInfo[] pacletInfos = createPacletInfos(pacletInfoFile);
                    paclets = createPaclets(pacletInfos, pacletRootLocation);
                }
            } else {
                throw new FileNotFoundException("Paclet file or directory does not exist: " + pacletFile.getAbsolutePath());
            }
            return paclets;
        } catch (PacletException e) {
            throw e;
        } catch (FileNotFoundException e) {
            throw e;
        } catch (Exception e) {
            throw new PacletException("Error creating paclets from location " + pacletFile.getAbsolutePath(), e);
        }
    }

    public static IPaclet[] createPaclets(Reader pacletInfoReader, String pacletRootLocation) throws IOException, PacletInfoException {
        IPacletInfo[] pacletInfos = createPacletInfos(pacletInfoReader, pacletRootLocation);
        return createPaclets(pacletInfos, pacletRootLocation);
    }

    /**
     * Each Paclet is built with the same root. An empty input array yields an empty result.
     */
    public static IPaclet[] createPaclets(IPacletInfo[] pacletInfos, String pacletRootLocation) {
        Paclet[] paclets = new Paclet[pacletInfos.length];
        for (int i = 0; i < paclets.length; i++) {
            paclets[i] = new Paclet(pacletInfos[i], pacletRootLocation);
        }
        return paclets;
    }

    public static IPaclet createPaclet(IPacletInfo pacletInfo, String pacletRootLocation) {
        return new Paclet(pacletInfo, pacletRootLocation);
    }

    public static IPacletInfo[] createPacletInfos(String pacletInfoLocation) throws PacletInfoException, IOException {
        return createPacletInfos(new File(pacletInfoLocation));
    }

    public static IPacletInfo[] createPacletInfos(File pacletInfoFile) throws PacletInfoException, IOException {
        IPacletInfo[] pis;
        // read PacletInfo.m file
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(pacletInfoFile),"UTF-8"));
        // The finally block closes the file even when parsing throws.
        try {
            pis = createPacletInfos(reader, pacletInfoFile.getAbsolutePath());
        } finally {
            reader.close();
        }
        return pis;
    }

    public static IPacletInfo[] createPacletInfos(Reader pacletInfoReader, String pacletRootLocation) throws PacletInfoException, IOException {
        PacletInfoFilter filter = new PacletInfoFilter(pacletRootLocation);
        MExprParser parser = new MExprParser();
        parser.setMExprFilter(filter);
        // do the actual parsing
        parser.generate(pacletInfoReader);
        // A syntax error is checked before the filter's exception, so it takes priority. The
        // message reports the parser's character, line and column position.
        if (parser.isParseError()) {
            throw new PacletInfoException(PacletInfoException.PARSING_ERROR,
                    "Parsing error in PacletInfo.m file " +
                            pacletRootLocation + " at character position " +
                            parser.getCharPosition() + " (line " + parser.getLine() +
                            ", column " + parser.getColumn() + ").");
        } else if (filter.exc != null) {
            // A PacletInfoException from the filter is rethrown as it is. Any other exception is
            // replaced by a generic UNKNOWN_PARSING_ERROR naming the location.
            if (filter.exc instanceof PacletInfoException) {
                throw (PacletInfoException) filter.exc;
            } else {
                throw new PacletInfoException(PacletInfoException.UNKNOWN_PARSING_ERROR, pacletRootLocation);
            }
        }
        ArrayList pis = filter.pacletInfos;

        // An empty list means the text held no Paclet expression, for example a file containing
        // only a PacletGroup.
        if (pis.size() == 0) {
            throw new PacletInfoException(PacletInfoException.NO_PACLET_INFO_DATA, pacletRootLocation);
        }

        Iterator it = pis.iterator();
        while (it.hasNext()) {
            PacletInfo pi = (PacletInfo) it.next();
            // validate may throw, so the first invalid record aborts the whole call and no infos
            // are returned. The cast relies on the filter adding only PacletInfo objects.
            pi.validate();
        }

        return (PacletInfo[]) pis.toArray(PACLETINFO_ARRAY_TYPE);
    }
}
