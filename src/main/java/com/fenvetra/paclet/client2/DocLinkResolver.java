package com.fenvetra.paclet.client2;

import java.util.Arrays;

/*
 * Expose relevant functionality of underlying PacletManager for name-resolution purposes.
 */

public class DocLinkResolver {

	private PacletManager pm;
	private String language;

	public DocLinkResolver(String kernelVersionWithoutPatchLevel,
			String kernelVersionPatchLevel, String systemID, String language,
			boolean isProtectedMode, String mathematicaInstallationDirectory, String sharedPacletsDirectory,
			String userPacletsDirectory, String extraPacletsLayoutDocsDirectory, 
			String[] systemPacletsDirectories,
			String[] applicationDirectories,
			String[] extraPacletsDirectories) {

		this.language = language;
		pm = new PacletManager(kernelVersionWithoutPatchLevel, kernelVersionPatchLevel, systemID, language,
				isProtectedMode, mathematicaInstallationDirectory, sharedPacletsDirectory,
				userPacletsDirectory, extraPacletsLayoutDocsDirectory, systemPacletsDirectories,
				applicationDirectories, extraPacletsDirectories);

	}

	// Use default language
	public String resolveDocResource(String link) {
		return resolveDocResource(link, language);
	}

	public String resolveDocResource(String link, String language) {

		String name = link.trim();
		boolean isContext = false;
		String context = null;

		boolean isEmpty = !looksLikePacletURI(name);

		// to handle paclet://, paclet:/, and paclet:
		String revisedName = "";
		if (name.startsWith("paclet://")) {
			revisedName = name.substring(9);
		} else if (name.startsWith("paclet:/")) {
			revisedName = name.substring(8);
		} else if (name.startsWith("paclet:")) {
			revisedName = name.substring(7);
		} else if (name.indexOf(' ') != -1) {
			isEmpty = true;
			revisedName = name;
		} else if (isEmpty) {
			isEmpty = true;
			if (name.length() < 100 && !name.endsWith("`")) { // arbitrary check
				int cIndex = name.lastIndexOf('`');
				if (cIndex > 0) {
					isContext = true;
					context = name.substring(0, cIndex + 1);
					// the overload of resolveDocResource below handles the case when context is not null
					revisedName = name.substring(cIndex + 1);
				} else {
					revisedName = name;
				}
			} else {
				// Too long to be context, or ends with ` 
				revisedName = name;
			}
		} else {
			revisedName = name;
		}

		// strip anchor information (only when there is exactly one anchor symbol)

		String anchor = null;
		int firstPoundSymbol = revisedName.indexOf('#');
		if (firstPoundSymbol > 0) {
			int secondPoundSymbol = revisedName.lastIndexOf('#');
			if (firstPoundSymbol == secondPoundSymbol) {
				String[] link_and_anchor = revisedName.split("#");
				revisedName = link_and_anchor[0];
				if (link_and_anchor.length > 1) {
					anchor = link_and_anchor[1];
				}
			}
		}

		// resolveDocResource overload: set aside context
		String pacletName = null;
		String docResource = null;

		if (isContext) {
			pacletName = null; // force search
			docResource = revisedName;
		} else if (isEmpty) {
			pacletName = "";
			docResource = revisedName;
		} else {
			String arrayOfTwoStrings[] = splitResource(revisedName);
			pacletName = arrayOfTwoStrings[0];
			docResource = arrayOfTwoStrings[1];
		}
		// now docResource contains everything except for context, and pacletName contains the paclet name if specified, is set to null if context specified
		return resolveDocResource(pacletName, docResource, context, language);
	}

	public String resolveDocResource(String pacletName, String docResource, String context, String language) {
		try {
			return pm.resolveDocResource(pacletName, docResource, context, language, true, false);
		} catch (Exception e) {
			return null; //resolve nothing
		}
	}

	public String addPacletDirectory(String pacletDirectory) {
		return pm.addPacletDirectory(pacletDirectory, null);
	}

	public String removePacletDirectory(String pacletDirectory) {
		return pm.removePacletDirectory(pacletDirectory, null);
	}

	private boolean looksLikePacletURI(String name) {
		if (name.startsWith("paclet:")) {
			return true;
		} else if (name.toLowerCase().equals("j/link")) {
			return false;
		} else if (name.toLowerCase().equals("net/link")) {
			return false;
		} else if (name.toLowerCase().equals(".net/link")) {
			return false;
		}
		return name.indexOf('/') >= 0;
	}

	private static final String[] specialLinkBases = { "ref", "guide",
			"tutorial", "note", "howto", "ReferencePages", "Guides",
			"Tutorials", "Notes", "HowTos" };

	private String[] splitResource(String name) {

		String[] split = new String[2]; // Should only contain {name,
										// basicResource} after leaving this
										// method

		// Special symbol link    -- add a new special symbol here, update specialLinkBases above, and that's it

		int firstSlash = name.indexOf('/');
		if (firstSlash == -1) {
			split[0] = name;
			split[1] = "";
		} else {
			split[0] = name.substring(0, firstSlash);
			if (Arrays.asList(specialLinkBases).contains(split[0])) {
				split[0] = "WolframMathematica";
				split[1] = name;
			} else {
				split[1] = name.substring(firstSlash + 1);
			}
		}

		return split;

	}

}
