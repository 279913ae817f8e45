package com.fenvetra.paclet;

/**********
 * A class that describes a Wolfram System Paclet.  The
 * contents of a PacletInfo object are read from a PacletInfo.m or PacletInfo.wl file,
 * which in turn is located in a paclet.
 *
 */
public class PacletInfo {
	/**
	 * PacletInfoVisitor sets these fields directly from the same package. validate() requires name
	 * and version, but qualifier may stay null.
	 */
	String name = null;
	String version = null;
	String qualifier = null;

	private String qualifiedName = null;

	public final static String PACLET = "Paclet";
	public final static String PACLET_OBJECT = "PacletObject";
	public final static String ASSOC_LEFT = "<|";
	public final static String ASSOC_RIGHT = "|>";
  public final static String PACLET_NAME = "Name";
  public final static String PACLET_NAME_QUOTED = "\"Name\"";
	public final static String PACLET_QUALIFIEROLD = "PlatformQualifier";
  public final static String PACLET_QUALIFIER = "Qualifier";
  public final static String PACLET_QUALIFIER_QUOTED = "\"Qualifier\"";
  public final static String PACLET_VERSION = "Version";
  public final static String PACLET_VERSION_QUOTED = "\"Version\"";

	/**
	 * The paclet name as specified in the PacletInfo.m file
	 * @return The paclet name as specified in the PacletInfo.m file
	 */
	public String getName() {
		return name;
	}

	/**
	 * The version of this paclet as specified in the PacletInfo.m file
	 * @return The version of this paclet as specified as a String
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * The qualified paclet name, which is derived from the PacletInfo.m or PacletInfo.wl file content.
	 * @return The qualified paclet name as a String
	 */
	public String getQualifiedName() {
		// The value is computed on first call and then cached, so later changes to name, qualifier
		// or version are not reflected. qualifier may be null here.
		if (qualifiedName == null) qualifiedName = Utils.pacletNameToQualifiedName(getName(), qualifier, getVersion());
		return qualifiedName;
	}

	/**
	 * Name is checked before version. NO_NAME carries no text because there is no name to report.
	 * NO_VERSION_NUMBER carries the name for its message.
	 */
	public void validate() throws PacletInfoException {
		if (name == null) throw new PacletInfoException(PacletInfoException.NO_NAME, "");
		if (version == null) throw new PacletInfoException(PacletInfoException.NO_VERSION_NUMBER, name);
	}
}
