/*
 * Parses a Demonstration extension from a paclet-info rule list and exposes its link base, root,
 * version, system IDs, language and resources through the LinkableExtension getters. The object
 * converts both ways, as Mathematica-style text and as a compact binary stream. The parsing
 * constructor accepts either long or short keys and ignores keys it does not recognise, while
 * toFormattedString writes whichever key form isShort selects. serialize and restore must stay in
 * lockstep: a version byte comes first, then each field in a fixed order, with tag bytes that mark
 * whether a value is null or followed by a UTF string.
 */
package com.fenvetra.paclet.extension;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.paclet.PacletInfoException;
import com.fenvetra.paclet.Utils;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class DemonstrationExtension extends LinkableExtension
{
	/**
	 * These stay null when the rule list omits them; getRoot substitutes DEFAULT_DEMO_ROOT for a
	 * null root.
	 */
	public String linkBase = null, root = null, mVersion = null, language = null;
	/**
	 * Empty arrays rather than null, so the getters, toFormattedString and serialize can read
	 * length without null checks.
	 */
	public String[] systemIDs = new String[0];
	public Resource[] resources = new Resource[0];
	
	public final static String DEFAULT_DEMO_ROOT = "Demonstrations";

	/**
	 * Every key has a long and a short spelling; the parsing constructor treats both the same.
	 */
	public final static String
	DEMOEXT = "Demonstration",
	DEMOEXT_SHORT = "DM",
	DEMOEXT_LINKBASE = "LinkBase",
	DEMOEXT_LINKBASE_SHORT = "LB",
	DEMOEXT_ROOT = "Root",
	DEMOEXT_ROOT_SHORT = "R",
	DEMOEXT_MATHEMATICAVERSION = "MathematicaVersion",
	DEMOEXT_MATHEMATICAVERSION_SHORT = "MV",
	DEMOEXT_SYSTEMID = "SystemID",
	DEMOEXT_SYSTEMID_SHORT = "S",
	DEMOEXT_LANGUAGE = "Language",
	DEMOEXT_LANGUAGE_SHORT = "L",
	DEMOEXT_RESOURCES = "Resources",
	DEMOEXT_RESOURCES_SHORT = "RS";
	
	/**
	 * The version code is the first byte serialize writes, and restore rejects any other value.
	 * serialize writes only the NULL or UTF linkBase tag, and restore reads a UTF string after any
	 * tag other than LINKBASE_TYPE_NULL.
	 */
	private final static int
	SERIALIZATION_VERSION_CODE = 3,
	LINKBASE_TYPE_NULL = 0,
	LINKBASE_TYPE_WM = 1,
	LINKBASE_TYPE_UTF = 2;

	/**
	 * Leaves every field at its default so that restore can fill the object from a stream.
	 */
	public DemonstrationExtension() {}
	
	DemonstrationExtension(MNormal rules, String pacletInfoSource) throws PacletInfoException
	{
		try {
			int extLength = rules.length();
			// Part 1 of rules is skipped; only parts 2 through length are read as key->value
			// rules.
			for (int j = 2; j <= extLength; ++j)
			{
				MExpr rule = rules.part(j);
				// Every entry after the first must be a Rule, otherwise parsing stops with
				// MALFORMED_DEMO_EXT_RULE.
				if (!rule.head().sameQ(MExpr.RULEexpr)) throw new PacletInfoException(PacletInfoException.MALFORMED_DEMO_EXT_RULE, pacletInfoSource);
				String key = Utils.trimQuotes(rule.part(1).toString());
				MExpr value = rule.part(2);
				if (key.equals(DEMOEXT_LINKBASE_SHORT) ||
						key.equals(DEMOEXT_LINKBASE)) {
					linkBase = Utils.trimQuotes(value.toString());
				}
				else if (key.equals(DEMOEXT_MATHEMATICAVERSION_SHORT) ||
						key.equals(DEMOEXT_MATHEMATICAVERSION)) {
					mVersion = Utils.trimQuotes(value.toString());
				}
				else if (key.equals(DEMOEXT_ROOT_SHORT) ||
						key.equals(DEMOEXT_ROOT)) {
					// Root must be an MString; any other value throws ClassCastException, which
					// the generic catch below reports as MALFORMED_DEMO_EXT.
					root = ((MString)value).toJavaString();
				}
				else if (key.equals(DEMOEXT_SYSTEMID_SHORT) ||
						key.equals(DEMOEXT_SYSTEMID)) {
					// system ID could have been a symbol instead of a string
					if (value instanceof MString || value instanceof MSymbol) {
						// A single string or symbol becomes a one-element array; a value that is
						// neither of these nor a list leaves systemIDs unchanged.
						systemIDs = new String[] { Utils.trimQuotes(value.toString()) };
					}
					else if (value.head().sameQ(MExpr.LISTexpr)) {
						int length = value.length();
						systemIDs = new String[length];
						for (int i = 0; i < length; ++i)
						{
							systemIDs[i] = Utils.trimQuotes(value.part(i + 1).toString());
						}
					}
				}
				else if (key.equals(DEMOEXT_LANGUAGE_SHORT) ||
						key.equals(DEMOEXT_LANGUAGE)) {
					language = Utils.trimQuotes(value.toString());
					if (language.equals("English")) language = "English";
					else if (language.equals("Japanese")) language = "Japanese";
				}
				else if (key.equals(DEMOEXT_RESOURCES_SHORT) ||
						key.equals(DEMOEXT_RESOURCES)) {
					// One Resource per list item, taken from parts 1 through nres.
					int nres = value.length();
					resources = new Resource[nres];
					for (int i = 0; i < nres; ++i) {
						String resourceName;
						String resourcePath;
						MExpr resource = value.part(i + 1);
						// Each resource is either a bare name string or a {name, path} pair of
						// strings. Anything else raises MALFORMED_DEMO_RESOURCE.
						if (resource instanceof MString) {
							resourceName = ((MString)resource).toJavaString();
							resourcePath = null;
						}
						else if (resource.head().sameQ(MExpr.LISTexpr)
								&& resource.length() == 2) {
							// Pair members that are not strings fail the casts and are reported as
							// MALFORMED_DEMO_EXT by the outer catch.
							resourceName = ((MString)resource.part(1)).toJavaString();
							resourcePath = ((MString)resource.part(2)).toJavaString();
						}
						else {
							throw new PacletInfoException(PacletInfoException.MALFORMED_DEMO_RESOURCE, pacletInfoSource);
						}
						resources[i] = new Resource(resourceName, resourcePath);
					}
				}
			}
		} catch (PacletInfoException pie) {
			// Rethrown unchanged so specific codes such as MALFORMED_DEMO_RESOURCE are not
			// replaced by the generic code below.
			throw pie;
		} catch (Exception e) {
			throw new PacletInfoException(PacletInfoException.MALFORMED_DEMO_EXT, pacletInfoSource); // error parsing the file (as a Mathematica list expression)
		}
	}

	@Override
	public String getName()
	{
		return DEMOEXT;
	}

	@Override
	public String getLinkBase()
	{
		return linkBase;
	}

	@Override
	public String getMathematicaVersion()
	{
		return mVersion;
	}

	@Override
	public String[] getSystemIDs()
	{
		return systemIDs;
	}

	@Override
	public String getLanguage()
	{
		return language;
	}

	@Override
	public String getRoot()
	{
		return root != null ? root : DEFAULT_DEMO_ROOT;
	}

	@Override
	public String[] getResourceNames()
	{
		String[] rv = new String[resources.length];
		for (int i = 0; i < resources.length; ++i) {
			rv[i] = resources[i].name;
		}
		return rv;
	}

	@Override
	public String getResourcePath(String res)
	{
		// An empty res matches the first resource whatever its name.
		final boolean matchAnything = res.equals("");
		for (int i = 0; i < resources.length; ++i) {
			String resourceName = resources[i].name;
			// Names are compared ignoring case, so "intro" finds a resource named "Intro".
			if (resourceName.equalsIgnoreCase(res) || matchAnything) {
				String resourcePath = resources[i].path;
				if (resourcePath != null) {
					// the "#" is a stand-in for the resource name
					int octothorpe = resourcePath.indexOf('#');
					// Only the first '#' is replaced. For example, path "Files/#/page.nb" with res
					// "Intro" gives "Files/Intro/page.nb"; when matching anything, the resource's
					// own name is substituted instead.
					if (octothorpe >= 0) {
						resourcePath = new StringBuffer(resourcePath)
								.replace(octothorpe, octothorpe + 1, matchAnything ? resourceName : res)
								.toString();
					}
					return resourcePath;
				}
				else if (matchAnything) {
					return resourceName + ".nbp";
				}
				// A named match without a path leaves the loop and falls through to the default,
				// which uses the caller's spelling: res "intro" gives "intro.nbp".
				break;
			}
		}
		// Also reached when no resource matches, including when resources is empty.
		return res + ".nbp";
	}

	@Override
	public void attach() {
	}

	@Override
	public void toFormattedString(StringBuffer b, int level, boolean isShort)
	{
		// Builds text such as {"Demonstration",LinkBase->"x",Root->"y"}; each field appends a
		// trailing comma that later steps trim.
		b.append("{\"");
		b.append(isShort ? DEMOEXT_SHORT : DEMOEXT);
		b.append("\",");

		if (linkBase != null) {
			b.append(isShort ? DEMOEXT_LINKBASE_SHORT : DEMOEXT_LINKBASE);
			b.append("->\"");
			b.append(linkBase);
			b.append("\",");
		}
		if (root != null) {
			b.append(isShort ? DEMOEXT_ROOT_SHORT : DEMOEXT_ROOT);
			b.append("->\"");
			b.append(root);
			b.append("\",");
		}
		if (mVersion != null) {
			b.append(isShort ? DEMOEXT_MATHEMATICAVERSION_SHORT : DEMOEXT_MATHEMATICAVERSION);
			b.append("->\"");
			b.append(mVersion);
			b.append("\",");
		}
		if (systemIDs.length > 0) {
			b.append(isShort ? DEMOEXT_SYSTEMID_SHORT : DEMOEXT_SYSTEMID);
			b.append("->");
			if (systemIDs.length == 1) {
				b.append("\"");
				b.append(systemIDs[0]);
				b.append("\",");
			}
			else {
				b.append("{");
				for (int i = 0; i < systemIDs.length; ++i) {
					b.append("\"");
					b.append(systemIDs[i]);
					b.append("\",");
				}
				// Drops the comma after the last system ID before closing the brace.
				b.setLength(b.length() - 1);
				b.append("},");
			}
		}
		if (language != null) {
			b.append(isShort ? DEMOEXT_LANGUAGE_SHORT : DEMOEXT_LANGUAGE);
			b.append("->\"");
			b.append(language);
			b.append("\",");
		}
		if (resources.length > 0) {
			b.append(isShort ? DEMOEXT_RESOURCES_SHORT : DEMOEXT_RESOURCES);
			b.append("->{");
			for (int i = 0; i < resources.length; ++i) {
				Resource resource = resources[i];
				if (resource.path == null) {
					b.append("\"");
					b.append(resource.name);
					b.append("\",");
				}
				else {
					b.append("{\"");
					b.append(resource.name);
					b.append("\",\"");
					b.append(resource.path);
					b.append("\"},");
				}
			}
			// Drops the comma after the last resource entry before closing the list.
			b.setLength(b.length() - 1);
			b.append("},");
		}
		
		// Removes the last field's trailing comma; with no fields set, it removes the comma after
		// the name, leaving {"DM"} in short form.
		b.setLength(b.length() - 1);
		b.append("}");
	}

	@Override
	public void serialize(ObjectOutput oos) throws IOException
	{
		oos.writeByte(SERIALIZATION_VERSION_CODE);

		if (linkBase == null) {
			oos.writeByte(LINKBASE_TYPE_NULL);
		}
		else {
			oos.writeByte(LINKBASE_TYPE_UTF);
			oos.writeUTF(linkBase);
		}
		if (root == null) {
			oos.writeByte(STRING_TYPE_NULL);
		}
		else {
			oos.writeByte(STRING_TYPE_UTF);
			oos.writeUTF(root);
		}
		if (mVersion == null) {
			oos.writeByte(STRING_TYPE_NULL);
		}
		else {
			oos.writeByte(STRING_TYPE_UTF);
			oos.writeUTF(mVersion);
		}
		// The count is written as one byte, and restore reads it back with readByte, so the round
		// trip keeps it only up to 127.
		oos.writeByte(systemIDs.length);
		for (int i = 0; i < systemIDs.length; ++i) {
			oos.writeUTF(systemIDs[i]);
		}
		// language codes: 0 null, 1 English, 2 Japanese, 3 other (followed by UTF), 4 All
		if (language == null) {
			oos.writeByte(LANGUAGE_TYPE_NULL);
		}
		else if (language.equals("English")) {
			oos.writeByte(LANGUAGE_TYPE_ENGLISH);
		}
		else if (language.equals("Japanese")) {
			oos.writeByte(LANGUAGE_TYPE_JAPANESE);
		}
		else if (language.equals("All")) {
			oos.writeByte(LANGUAGE_TYPE_ALL);
		}
		else {
			oos.writeByte(LANGUAGE_TYPE_UTF);
			oos.writeUTF(language);
		}
		// Written as a short to match readShort in restore.
		oos.writeShort(resources.length);
		for (int i = 0; i < resources.length; ++i) {
			Resource resource = resources[i];
			oos.writeUTF(resource.name);
			if (resource.path == null) {
				oos.writeByte(STRING_TYPE_NULL);
			}
			else {
				oos.writeByte(STRING_TYPE_UTF);
				oos.writeUTF(resource.path);
			}
		}
	}

	@Override
	public void restore(ObjectInput ois) throws java.lang.ClassNotFoundException, IOException
	{
		byte version = ois.readByte();
		if (version != SERIALIZATION_VERSION_CODE) {
			throw new InvalidClassException("A DemonstrationExtension"
					+ " object was stored in a format that is not compatible with this version of the PacletManager.");
		}

		byte type = ois.readByte();
		if (type == LINKBASE_TYPE_NULL) {
			linkBase = null;
		}
		else {
			linkBase = ois.readUTF();
		}
		type = ois.readByte();
		// Any tag other than STRING_TYPE_NULL means a UTF root string follows, which matches the
		// two tags serialize writes.
		if (type != STRING_TYPE_NULL) {
			root = ois.readUTF();
		}
		type = ois.readByte();
		// Only the UTF tag is followed by a string; both tags serialize writes are handled.
		if (type == STRING_TYPE_UTF) {
			mVersion = ois.readUTF();
		}
		
		int siLen = ois.readByte();
		systemIDs = new String[siLen];

		for (int i = 0; i < siLen; ++i) {
			systemIDs[i] = ois.readUTF();
		}

		type = ois.readByte();
		// The switch has no default, so an unrecognised tag reads no string and leaves language as
		// it was.
		switch(type)
		{
		case LANGUAGE_TYPE_ENGLISH:
			language = "English";
			break;
		case LANGUAGE_TYPE_JAPANESE:
			language = "Japanese";
			break;
		case LANGUAGE_TYPE_UTF:
			language = ois.readUTF();
			break;
		case LANGUAGE_TYPE_ALL:
			language = "All";
			break;
		case LANGUAGE_TYPE_NULL:
			language = null;
			break;
		}
		short resourceCount = ois.readShort();
		resources = new Resource[resourceCount];
		for (int i = 0; i < resourceCount; ++i) {
			String resourceName = ois.readUTF();
			// The tag byte is consumed first; a UTF path follows only when the tag is not
			// STRING_TYPE_NULL, mirroring serialize.
			String resourcePath = ois.readByte() == STRING_TYPE_NULL
					? null : ois.readUTF();
			resources[i] = new Resource(resourceName, resourcePath);
		}
	}
}
