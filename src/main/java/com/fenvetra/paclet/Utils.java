/*
 * Static helpers for paclets: numeric version ordering, matching kernel version specs, system IDs
 * and languages, expanding short doc resource names, building and splitting paclet keys and
 * qualified names, and writing and reading a compressed binary list of paclet infos.
 * compareVersions is the base of the version logic: the comparator negates it for newest-first
 * sorting, and comparePacletVersions negates it back for keepOnlyLatestVersion.
 * kernelVersionMatches stores every answer in a shared static map. writePacletSiteBinFile and
 * readPacletSiteBinFile must agree on one layout: a format number, a count, then one externalized
 * record per paclet.
 */
package com.fenvetra.paclet;

import com.fenvetra.paclet.extension.DocumentationExtension;
import com.fenvetra.paclet.extension.Extension;
import com.fenvetra.paclet.impl.Paclet;
import com.fenvetra.paclet.impl.PacletInfo;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class Utils {
	private static Logger logger = Logger.getLogger("com.fenvetra.paclet.Utils");

	/**
	 * Maps "kernelVersion?specs" to the Boolean answer of kernelVersionMatches; the code shown
	 * never removes entries.
	 */
	private static HashMap matchingPacletSpecs = new HashMap();
	
	public static Collection keepOnlyLatestVersion(Collection pacletList) {
		
		HashMap result = new HashMap();
		for (Iterator iter = pacletList.iterator(); iter.hasNext();) {
			IPaclet paclet = (IPaclet)iter.next();
			IPacletInfo pI = paclet.getPacletInfo();
			IPaclet prevPaclet = (IPaclet)result.get(pI.getName());
			// Keeps one paclet per name, the one with the highest version, compared by numeric
			// segments, so 1.10 beats 1.9; on equal versions the paclet seen first stays.
			if (prevPaclet == null || comparePacletVersions(paclet, prevPaclet) > 0) {
				result.put(pI.getName(), paclet);			
			}
		}
		return result.values();
	}
	
	public static void sortPacletsByVersion(List l) {
		Collections.sort(l, VersionNumberComparator.getInstance());
	}

	private static class VersionNumberComparator implements Comparator {

		private static VersionNumberComparator instance = new VersionNumberComparator();
		static VersionNumberComparator getInstance() { return instance; }
		
		public int compare(Object o1, Object o2) {
			IPaclet p1 = (IPaclet)o1;
			IPaclet p2 = (IPaclet)o2;
			// The minus sign reverses the order, so sortPacletsByVersion puts the highest version
			// first.
			return -compareVersions(p1.getVersion(), p2.getVersion());
		}
	}
	
	public static int comparePacletVersions(IPaclet p1, IPaclet p2) {
		// Negates the descending comparator, so the result is positive when p1 has the higher
		// version.
		return -VersionNumberComparator.getInstance().compare(p1, p2);
	}

	public static int compareVersions(String leftVersion, String rightVersion) {

		String[] left = leftVersion.split("\\.");
		String[] right = rightVersion.split("\\.");
		// Missing segments count as 0, so "1.2" equals "1.2.0", and "1.10" vs "1.9" returns 1 at
		// the second segment; a non-numeric segment throws NumberFormatException.
		for (int i = 0; i < (Math.max(left.length, right.length)); i++) {
			int leftValue = (left.length > i) ? Integer.parseInt(left[i]) : 0;
			int rightValue = (right.length > i) ? Integer.parseInt(right[i]) : 0;
			if (leftValue > rightValue) {
				return 1;
			} else if (leftValue < rightValue) {
				return -1;
			}
		}
		return 0;
	}

	public static boolean kernelVersionMatches(String kernelVersion, String specs) {
		
		// A null spec places no requirement, so any kernel matches.
		if (specs == null) { return true; }
		
		String key = kernelVersion + "?" + specs;
		Boolean result = (Boolean)matchingPacletSpecs.get(key);
		if (result != null) { return result.booleanValue(); }
		
		boolean retVal = false;
		String[] manySpecs = specs.split(",");
		// A comma list matches if any trimmed alternative matches; each alternative goes through
		// the recursive call and is cached under its own key as well.
		if (manySpecs.length > 1) {
			for (int i = 0; i < manySpecs.length; i++) {
				if (kernelVersionMatches(kernelVersion, manySpecs[i].trim())) {
					retVal = true;
					break;
				}
			}
		} else {
			try {
				// Allow trailing '+'
				if (specs.endsWith("+")) {
					// "N+" means at least N, e.g. kernel "7.0.1" with spec "6+" compares 7 to 6
					// and matches.
					retVal =compareVersions(kernelVersion, specs.substring(0, specs.length() - 1)) >= 0;
				} else {
					// Now allow '*' matching wildcards
					String[] argsV = specs.split("\\.");
					String[] kernV = kernelVersion.split("\\.");
					retVal = true;
					// Only the spec's segments are checked, so "7.*" matches "7.0.1"; a kernel
					// segment missing from the kernel string reads as 0, so spec "7.0.1" fails
					// against kernel "7".
					for (int i = 0; i < argsV.length; i++) {
						if (!argsV[i].equals("*")) {
							int kernelSegment = (i < kernV.length) ? Integer.parseInt(kernV[i]) : 0;
							if (kernelSegment != Integer.parseInt(argsV[i])) {
								retVal = false;
								break;
							}
						}
					}
				}
			} catch (Exception e) { 
				// Specs with non-numeric segments end up here as false, and that false is cached
				// like any other result.
				logger.warning("Bad versionSpec string passed in to kernelVersionMatches(): " + specs);	
				retVal = false;
			}
		}
		matchingPacletSpecs.put(key, retVal ? Boolean.TRUE : Boolean.FALSE);
		return retVal;
	}

	public static boolean systemIDMatches(String systemID, String[] okIDs) {
		// A null array throws at length; a non-empty array needs a case-insensitive match.
		if (okIDs.length == 0) { return true; } // No requirement.
		for (int i = 0; i < okIDs.length; i++) {
			if (okIDs[i].equalsIgnoreCase(systemID)) {
				return true;
			}
		}
		return false;
	}

	public static boolean languageMatches(String language, String reqLanguage) {
		// A null requirement or "All" (any case) accepts every language; otherwise the match
		// ignores case.
		if ((reqLanguage == null) || (reqLanguage.equalsIgnoreCase("All"))) {
			return true;
		} else {
			return (reqLanguage.equalsIgnoreCase(language));
		}
	}
	
	/* Ex: "ref/foo" converts to "ReferencePages/Symbols/foo".
	 * Ex: "ref/message/Z/bar" converts to "ReferencePages/Messages/Z/bar".
	 * Ex: "guide/baz" converts to "Guides/baz".
	 * Ex: "tutorial/qux" converts to "Tutorials/qux".
	 * Ex: "note/quux" converts to "Notes/quux".
	 * Ex: "howto/blah" converts to "HowTos/blah".
	*/

	public static String convertResourceNameToLongForm(String resourceName) {
		String longName = resourceName;
		String[] pieces = resourceName.split("/");
		// split drops trailing empty strings, so "ref/" has one piece and comes back unchanged.
		if (pieces.length < 2) { return longName; }
		String firstPart = pieces[0];
		if (firstPart.equalsIgnoreCase("ref")) {
			if (pieces.length == 2) { longName = "ReferencePages/Symbols/" + pieces[1]; }
			else {
				String subCategory = pieces[1];
				if (subCategory.equalsIgnoreCase("message")) { longName = "ReferencePages/Messages/" + resourceFromParts(pieces, 2); }
				else if (subCategory.equalsIgnoreCase("character")) { longName = "ReferencePages/Characters/" + resourceFromParts(pieces, 2); }
				else if (subCategory.equalsIgnoreCase("format")) { longName = "ReferencePages/Formats/" + resourceFromParts(pieces, 2); }
				else if (subCategory.equalsIgnoreCase("menuitem")) { longName = "ReferencePages/MenuItems/" + resourceFromParts(pieces, 2); }
				else if (subCategory.equalsIgnoreCase("net")) { longName = "ReferencePages/NET/" + resourceFromParts(pieces, 2); }
				else if (subCategory.equalsIgnoreCase("program")) { longName = "ReferencePages/Programs/" + resourceFromParts(pieces, 2); }
				else if (subCategory.equalsIgnoreCase("frontendobject")) { longName = "ReferencePages/FrontEndObjects/" + resourceFromParts(pieces, 2); }
				else if (subCategory.equalsIgnoreCase("applescript")) { longName = "ReferencePages/AppleScript/" + resourceFromParts(pieces, 2); }
				else if (subCategory.equalsIgnoreCase("method")) { longName = "ReferencePages/Methods/" + resourceFromParts(pieces, 2); }
				else if (subCategory.equalsIgnoreCase("file")) { longName = "ReferencePages/Files/" + resourceFromParts(pieces, 2); }
				else if (subCategory.equalsIgnoreCase("service")) { longName = "ReferencePages/Services/" + resourceFromParts(pieces, 2); }
				else if (subCategory.equalsIgnoreCase("indicator")) { longName = "ReferencePages/Indicators/" + resourceFromParts(pieces, 2); }
				else if (subCategory.length() > 0) {
					// Unlisted subcategories are capitalized, e.g. "ref/widget/x" becomes
					// "ReferencePages/Widget/x"; an empty subcategory ("ref//x") leaves the name
					// unchanged.
					longName = "ReferencePages/" + Character.toUpperCase(subCategory.charAt(0)) + subCategory.substring(1) + "/" + resourceFromParts(pieces, 2);
				}
			}
		}
		else if (firstPart.equalsIgnoreCase("guide")) { longName = "Guides/" + resourceFromParts(pieces, 1); }
		else if (firstPart.equalsIgnoreCase("tutorial")) { longName = "Tutorials/" + resourceFromParts(pieces, 1); }
		else if (firstPart.equalsIgnoreCase("note")) { longName = "Notes/" + resourceFromParts(pieces, 1); }
		else if (firstPart.equalsIgnoreCase("howto")) { longName = "HowTos/" + resourceFromParts(pieces, 1); }
		return longName;
	}
	
	private static String resourceFromParts(String[] pieces, int firstIndex) {
		// Rejoins pieces from firstIndex onward with '/', so deeper paths such as "guide/a/b" keep
		// their structure.
		if (pieces.length == firstIndex + 1) { return pieces[firstIndex]; }
		else {
			StringBuffer buf = new StringBuffer();
			for (int i = firstIndex; i < pieces.length; i++) {
				buf.append(pieces[i]);
				if (i < (pieces.length - 1)) {
					buf.append("/");
				}
			}
			return buf.toString();
		}
	}
	
	/**
	 * True only for names starting "SystemDocs_" whose extensions are all documentation
	 * extensions; such a paclet with no extensions also counts.
	 */
	public static boolean isSystemDocsGroup(IPacletInfo pI) {
		boolean result = false;
		String pName = pI.getName();
		if (pName.startsWith("SystemDocs_")) {
			result = true;
			// Check to be sure that the paclet only contains docs...
			Extension[] exts = pI.getExtensions();
			for (int i = 0; i < exts.length; i++) {
				Extension ext = exts[i];
				if (!(ext instanceof DocumentationExtension)) {
					result = false;
					break;
				}
			}
		}
		return result;
	}
	
	public static String constructPacletKey(IPaclet p) {
		// Key layout is "qualifiedName<>location"; the two split methods below cut at the first
		// "<>".
		return p.getPacletInfo().getQualifiedName() + "<>" + p.getLocation();
	}

	public static String constructPacletKey(String pacletName, String location) {
		return pacletName + "<>" + location;
	}

	public static String qualifiedNameFromPacletKey(String key) {
		// Without "<>" indexOf returns -1 and substring throws StringIndexOutOfBoundsException.
		return key.substring(0, key.indexOf("<>"));
	}

	public static String locationFromPacletKey(String key) {
		// Without "<>" this returns the key minus its first character.
		return key.substring(key.indexOf("<>") + 2);
	}
	
	public static String trimQuotes(String wrappedString) {
		if (wrappedString.startsWith("\"")) {
			// Only the leading quote is tested; the last character is dropped whatever it is.
			return wrappedString.substring(1, wrappedString.length() - 1);
		} else {
			return wrappedString;
		}
	}
	
	public static void indent(StringBuffer sb, int indentLevel) {
		for (int i = 0; i < indentLevel; i++) {
			sb.append("\t");
		}
	}
		
	/**
	 * The same separator is written by pacletNameToQualifiedName and searched by
	 * qualifiedNameToPacletName.
	 */
	private static char BLOCK_SEPARATOR_CHAR = '-';
	
	public static String pacletNameToQualifiedName(String pacletName, String qualifier, String version) {
		String qName = null;
		try {
			// Encoding the name and escaping '-' as %2D keeps the separator out of the name part,
			// e.g. "My-Pkg", no qualifier, "1.0" gives "My%2DPkg-1.0"; UTF-8 is supported on every
			// Java platform, so the catch does not leave qName null.
			qName = URLEncoder.encode(pacletName, "UTF-8").replace("-", "%2D") + ( (qualifier == null) ? "" : ("" + BLOCK_SEPARATOR_CHAR + qualifier) ) + BLOCK_SEPARATOR_CHAR + version;
		} catch (UnsupportedEncodingException uee) {}
		
		return qName;
		
	}

	public static String qualifiedNameToPacletName(String qName) {
		// Everything before the first '-' is the encoded name, which decodes back to "My-Pkg" in
		// the example above.
		String pName = qName.substring(0, qName.indexOf(BLOCK_SEPARATOR_CHAR));
		try {
			pName = URLDecoder.decode(pName, "UTF-8");
		} catch (UnsupportedEncodingException uee) {}
		return pName;
	}
	
	/**
	 * Written first in the bin file and checked when reading so newer files are rejected.
	 */
	private static int PACLETSITE_BIN_FILE_FORMAT_VERSION_NUMBER = 1;
	
	public static void writePacletSiteBinFile(Paclet[] paclets, String fileName) throws IOException {
		ObjectOutputStream searchFileStream = null;
		try {
			// Layout: deflate-compressed object stream holding the format number, the paclet
			// count, then each PacletInfo's externalized data.
			DeflaterOutputStream deflateStream = new DeflaterOutputStream(new BufferedOutputStream(new FileOutputStream(fileName)));
			searchFileStream = new ObjectOutputStream(deflateStream);
			searchFileStream.writeInt(PACLETSITE_BIN_FILE_FORMAT_VERSION_NUMBER);
			searchFileStream.writeInt(paclets.length);
			for (int i = 0; i < paclets.length; i++) {
				paclets[i].getPacletInfo().writeExternal(searchFileStream);
				// Runs at i = 0, 500, 1000 and so on, clearing the stream's table of written
				// objects so it does not grow with the whole list.
				if ((i % 500) == 0) { searchFileStream.reset(); }
			}
		} finally {
			if (searchFileStream != null) { 
				// Closing the object stream also closes the deflater, which writes the remaining
				// compressed data; if opening the file threw, nothing was created and nothing is
				// closed.
				searchFileStream.flush();
				searchFileStream.close();
			}
		}
	}
	
	public static IPacletInfo[] readPacletSiteBinFile(InputStream rawIn) throws ClassNotFoundException, IOException {
		ObjectInputStream inputStream = null;
		try {
			inputStream = new ObjectInputStream(new InflaterInputStream(rawIn));
			int ver = inputStream.readInt();
			// Files with an equal or lower format number are accepted; only higher ones are
			// refused.
			if (ver > PACLETSITE_BIN_FILE_FORMAT_VERSION_NUMBER) {
				throw new IOException("PacletSite.bin file on server is in a newer format not supported by this version of the PacletManager.");
			}
			int count = inputStream.readInt();
			// A negative count can only come from a damaged or foreign file, so reading stops
			// here.
			if (count < 0) {
				throw new IOException("PacletSite.bin file on server has an invalid paclet count: " + count);
			}
			List list = new ArrayList();
			for (int i = 0; i < count; i++) {
				PacletInfo pI = new PacletInfo();
				pI.readExternal(inputStream);
				list.add(pI);
			}
			// The records are concrete PacletInfo objects returned as IPacletInfo[].
			return (PacletInfo[]) list.toArray(new PacletInfo[list.size()]);

		}
		finally {
			// Closing the object stream also closes the InflaterInputStream and the caller's
			// rawIn.
			if (inputStream != null) { inputStream.close(); }
		}
	}
		
	public static String contextToPath(String inputContext) {
		// Drop the trailing '`', append ".m" and turn context separators into path separators
		String workingContext = inputContext.substring(0, inputContext.length() - 1);
		// E.g. "Foo`Bar`" becomes "Foo`Bar", then "Foo`Bar.m", then "Foo/Bar.m"; an empty string
		// throws.
		return workingContext.concat(".m").replace('`', '/');
	}

}
