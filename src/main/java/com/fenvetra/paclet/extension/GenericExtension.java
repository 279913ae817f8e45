package com.fenvetra.paclet.extension;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.paclet.PacletInfoException;
import com.fenvetra.paclet.Utils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
* An abstract representation of a PacletInfo Extension{} directive.
*/
public class GenericExtension extends Extension
{
	public String	name = null;
	public String	mVersion = null;
	public String[]	systemIDs = new String[0];
	public String	root = null;
	public String	language = null;
	public Resource[] resources = new Resource[0];

	/**
	* Type name of this extension.
	*/
	public static String type = "Generic";

	/**
	* The "MathematicaVersion" key as would appear in the PacletInfo.m file.
	*/
	public static final String GENEXT_MATHEMATICAVERSION		= "MathematicaVersion";

	/**
	* The "MV" key as would appear in the file version of the PacletInfo.m file.
	*/
	public static final String GENEXT_MATHEMATICAVERSION_SHORT 	= "MV";

	/**
	* The "SystemID" key as would appear in the PacletInfo.m file.
	*/
	public static final String GENEXT_SYSTEMID	  	  	= "SystemID";

	/**
	* The "S" key as would appear in the file version of the PacletInfo.m file.
	*/
	public static final String GENEXT_SYSTEMID_SHORT	= "S";

	/**
	* The "Root" key as would appear in the PacletInfo.m file.
	*/
	public static final String GENEXT_ROOT		= "Root";

	/**
	* The "R" key as would appear in the file version of the PacletInfo.m file.
	*/
	public static final String GENEXT_ROOT_SHORT 	= "R";

	/**
	* The "Language" key as would appear in the PacletInfo.m file.
	*/
	public static final String GENEXT_LANGUAGE		= "Language";

	/**
	* The "L" key as would appear in the file version of the PacletInfo.m file.
	*/
	public static final String GENEXT_LANGUAGE_SHORT		= "L";

	/**
	* The "Resources" key as would appear in the PacletInfo.m file.
	*/
	public static final String GENEXT_RESOURCES		= "Resources";

	/**
	* The "RS" key as would appear in the file version of the PacletInfo.m file.
	*/
	public static final String GENEXT_RESOURCES_SHORT	= "RS";

	/**
	 * Empty constructor; the fields are filled in later (for example by restore()).
	 */
	public GenericExtension()
	{
	}

	/**
	 * Constructor that takes a MNormal and directly parses it into an
	 * appropriate Extensions object.
	 *
	 * @throws PacletInfoException if an error occurs during construction
	 *
	 * @internal
	 */
	GenericExtension(MNormal pParsedExpr, String pLocation)
				throws PacletInfoException
	{
		try
		{
			final int len = pParsedExpr.length();

			// Part 1 of the directive is the extension name. The keyed settings follow it as
			// Rules, so the loop below starts at part 2.
			name = Utils.trimQuotes(pParsedExpr.part(1).toString());

			MExpr currElem = null;
			for (int i = 2; i <= len; i++)
			{
				currElem =  pParsedExpr.part(i);
				// Any element after the name that is not a Rule rejects the whole directive with
				// MALFORMED_GEN_EXT_RULE. Rules with keys not matched below are skipped.
				if (!currElem.head().sameQ(MExpr.RULEexpr))
				{
					throw new PacletInfoException(PacletInfoException.MALFORMED_GEN_EXT_RULE, pLocation);
				}

				final String keyExpr = Utils.trimQuotes(currElem.part(1).toString());
				final MExpr	valueExpr = currElem.part(2);
				if (keyExpr.equals(GENEXT_MATHEMATICAVERSION_SHORT) ||
					keyExpr.equals(GENEXT_MATHEMATICAVERSION))
				{
					mVersion = Utils.trimQuotes(valueExpr.toString());
				}
				else if (keyExpr.equals(GENEXT_ROOT_SHORT) ||
					keyExpr.equals(GENEXT_ROOT))
				{
					// Root must be a string. Any other value fails this cast and is reported as
					// MALFORMED_GEN_EXT by the catch at the end.
					root = ((MString)valueExpr).toJavaString();
				}
				else if (keyExpr.equals(GENEXT_SYSTEMID_SHORT) ||
					keyExpr.equals(GENEXT_SYSTEMID))
				{
					// A lone string or symbol becomes a one-element array, and a list gives one
					// entry per element. Any other value shape leaves systemIDs unchanged.
					if ((valueExpr instanceof MString) ||
						(valueExpr instanceof MSymbol))
					{
						systemIDs = new String[1];
						systemIDs[0] = Utils.trimQuotes(valueExpr.toString());
					}
					else if (valueExpr.head().sameQ(MExpr.LISTexpr))
					{
						final int count = valueExpr.length();
						systemIDs = new String[count];
						for (int j = 0; j < count; j++)
						{
							systemIDs[j] = Utils.trimQuotes(valueExpr.part(j+1).toString());
						}
					}
				}
				else if (keyExpr.equals(GENEXT_LANGUAGE_SHORT) ||
					keyExpr.equals(GENEXT_LANGUAGE))
				{
					language = Utils.trimQuotes(valueExpr.toString());
				}
				else if (keyExpr.equals(GENEXT_RESOURCES_SHORT) ||
					keyExpr.equals(GENEXT_RESOURCES))
				{
					// Each element is either a bare name (path null) or a two-element {name, path}
					// list. Anything else is MALFORMED_GEN_EXT, as is a non-string inside the pair.
					MExpr element;
					final int count = valueExpr.length();
					resources = new Resource[count];
					for (int j = 0; j < count; j++)
					{
						String path, name;
						element = valueExpr.part(j+1);
						if (element instanceof MString)
						{
							name = ((MString)element).toJavaString();
							path = null;
						}
						else if (element.head().sameQ(MExpr.LISTexpr) &&
								 element.length() == 2)
						{
							name = ((MString)element.part(1)).toJavaString();
							path = ((MString)element.part(2)).toJavaString();
						}
						else
						{
							throw new PacletInfoException(PacletInfoException.MALFORMED_GEN_EXT, pLocation);
						}
						resources[j] = new Resource(name, path);
					}
				}
			}
		}
		catch (PacletInfoException excep)
		{
			// Rethrown unchanged so that the specific codes raised above are not replaced by the
			// generic MALFORMED_GEN_EXT below.
			throw excep;
		}
		catch (Exception excep)
		{
			// Cast failures, bad part indexes and any other runtime error during parsing all
			// become MALFORMED_GEN_EXT.
			throw new PacletInfoException(PacletInfoException.MALFORMED_GEN_EXT, pLocation);
		}
	}

	/**
	 * Return the extension name.  Name of the extension is the word that immedieately
	 * follows the Extension keyword in the extension directive.
	 *
	 * @return  name of the extension
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Generics and Text Extesions do not attach...
	 */
	public void attach()
	{
	}

	/**
	 * Return the Mathematica version required by this extension.
	 *
	 * @return version as a string (specified in the MathematicaVersion key)
	 */
	public String getMathematicaVersion()
	{
		return mVersion;
	}

	/**
	 * Return the system ID requirements of this extension.
	 *
	 * @return system ID requirements (empty array if none)
	 */
	public String[] getSystemIDs()
	{
		return systemIDs;
	}

	/**
	* Return the Language this extension is associated with.
	*
	* @return language (specified in the Language key)
	*/
	public String getLanguage()
	{
		return language;
	}

	/**
	* Return the Root this extension is associated with.
	*
	* @return root paclet directory (or "." if not specified)
	*/
	public String getRoot()
	{
		// A null root means none was given; "." then stands for the paclet directory itself.
		return (root != null) ? root : ".";
	}

	/**
	* Return a list of resource names that are available.
	*
	* @return available resources
	*/
	public String[] getResourceNames()
	{
		final String[] names = new String[resources.length];
		for (int i = 0; i < resources.length; i++)
		{
			names[i] = resources[i].name;
		}
	return names;
	}

	/**
	* Return the path associated with a specific resource name.  It is the
	* responsibility of the caller to figure out how to translate the resource
	* path to an address.
	*
	* @param pResName the name of the resource
	*
	* @return resource path
	*/
	public String getResourcePath(String pResName)
	{
		for (int i = 0; i < resources.length; i++)
		{
			// Matching ignores case, and the first matching resource wins.
			if (resources[i].name.equalsIgnoreCase(pResName))
			{
				// If the resource has a path, replace # with the resource name
				// and return it.  If there is no path, return the name of the resource;
				// this makes the resource "addressable".
				String pathStr = resources[i].path;
				if (pathStr != null)
				{
					// Only the first '#' is replaced, using the name as the caller passed it. For
					// example, path "lib/#/x" with request "Foo" gives "lib/Foo/x".
					int foundAt = pathStr.indexOf('#');
					if (foundAt >= 0)
					{
						pathStr = new StringBuffer(pathStr).replace(foundAt,foundAt+1,pResName).toString();
					}
				}
				return (pathStr != null) ? pathStr : pResName;
			}
		}
		// Null means no resource has this name. A resource without a path returns its name
		// instead.
		return null;
	}

	//-------------------------------------------------------------
	// Formatting and serializing
	//-------------------------------------------------------------

	/**
	 * Output the expression in a formatted string that can be processed like
	 * a PacletInfo expression.
	 *
	 * @param  pBuffer   output buffer to print to
	 * @param  pTabCount tab count (not used)
	 * @param  pCompact  use the short key names
	 */
	public void toFormattedString(StringBuffer pBuffer, int pTabCount, boolean pCompact)
	{
		// Every entry ends with a comma, and the final setLength removes the last one. The name
		// entry is always written, so there is always a comma to remove. Example:
		// {"Foo",MV->"6+",S->{"A","B"}}.
		pBuffer.append("{\"");
		pBuffer.append(name);
		pBuffer.append("\",");
		int i;
		if (mVersion != null)
		{
			pBuffer.append(pCompact ? GENEXT_MATHEMATICAVERSION_SHORT : GENEXT_MATHEMATICAVERSION);
			pBuffer.append("->\"");
			pBuffer.append(mVersion);
			pBuffer.append("\",");
		}
		if (systemIDs.length > 0)
		{
			pBuffer.append(pCompact ? GENEXT_SYSTEMID_SHORT : GENEXT_SYSTEMID);
			pBuffer.append("->");
			// A single system ID is written bare rather than as a one-element list; the parser
			// accepts both forms.
			if (systemIDs.length == 1)
			{
				pBuffer.append("\"");
				pBuffer.append(systemIDs[0]);
				pBuffer.append("\",");
			}
			else
			{
				pBuffer.append("{");
				for (i = 0; i < systemIDs.length; i++)
				{
					pBuffer.append("\"");
					pBuffer.append(systemIDs[i]);
					pBuffer.append("\",");
				}
				// Drops the comma after the last list element before closing the list.
				pBuffer.setLength(pBuffer.length()-1);
				pBuffer.append("},");
			}
		}
		if (language != null)
		{
			pBuffer.append(pCompact ? GENEXT_LANGUAGE_SHORT : GENEXT_LANGUAGE);
			pBuffer.append("->\"");
			pBuffer.append(language);
			pBuffer.append("\",");
		}
		if (root != null)
		{
			pBuffer.append(pCompact ? GENEXT_ROOT_SHORT : GENEXT_ROOT);
			pBuffer.append("->\"");
			pBuffer.append(root);
			pBuffer.append("\",");
		}
		if (resources.length > 0)
		{
			pBuffer.append(pCompact ? GENEXT_RESOURCES_SHORT : GENEXT_RESOURCES);
			pBuffer.append("->{");
			Resource res;
			for (i = 0; i < resources.length; i++)
			{
				res = resources[i];
				if (res.path == null)
				{
					pBuffer.append("\"");
					pBuffer.append(res.name);
					pBuffer.append("\",");
				}
				else
				{
					pBuffer.append("{\"");
					pBuffer.append(res.name);
					pBuffer.append("\",\"");
					pBuffer.append(res.path);
					pBuffer.append("\"},");
				}
			}
			// Drops the comma after the last resource before closing the list.
			pBuffer.setLength(pBuffer.length()-1);
			pBuffer.append("},");
		}
		pBuffer.setLength(pBuffer.length()-1);
		pBuffer.append("}");
	}

	//-------------------------------------------------------------
	// Serialization keys...
	//-------------------------------------------------------------

	/** Current version of the serialization code */
	private static final int SERIALIZATION_VERSION_CODE = 1;

	/**
	 * Serialize this extension.
	 *
	 * @param  pOut ObjectOutput stream
	 * @throws IOException
	 * @internal
	 */
	public void serialize(ObjectOutput pOut) throws IOException
	{
		// Field order and flag bytes written here must match restore exactly, or every later field
		// is misread.
		pOut.writeByte(SERIALIZATION_VERSION_CODE);

		pOut.writeUTF(name);

		if (mVersion == null)
		{
			pOut.writeByte(STRING_TYPE_NULL);
		}
		else
		{
			pOut.writeByte(STRING_TYPE_UTF);
			pOut.writeUTF(mVersion);
		}

		// Store systemIDs
		pOut.writeByte(systemIDs.length);
		// The count above is a single byte, and restore reads it back as a signed byte. Only 0 to
		// 127 IDs round-trip.
		for (int i = 0; i < systemIDs.length; i++)
		{
			pOut.writeUTF(systemIDs[i]);
		}

		// Handle language
		if (language == null)
		{
			// Language codes: 0 null, 1 English, 2 Japanese, 4 All. Code 3 is followed by the
			// string for any other value.
			pOut.writeByte(LANGUAGE_TYPE_NULL);
		}
		else if (language.equals("English"))
		{
			pOut.writeByte(LANGUAGE_TYPE_ENGLISH);
		}
		else if (language.equals("Japanese"))
		{
			pOut.writeByte(LANGUAGE_TYPE_JAPANESE);
		}
		else if (language.equals("All"))
		{
			pOut.writeByte(LANGUAGE_TYPE_ALL);
		}
		else
		{
			pOut.writeByte(LANGUAGE_TYPE_UTF);
			pOut.writeUTF(language);
		}

		// Handle root
		if (root == null)
		{
			pOut.writeByte(STRING_TYPE_NULL);
		}
		else
		{
			pOut.writeByte(STRING_TYPE_UTF);
			pOut.writeUTF(root);
		}

		// Handle resources
		pOut.writeShort(resources.length);
		// The resource count is a short and is read back signed, so at most 32767 entries
		// round-trip.
		Resource res;
		for (int i = 0; i < resources.length; i++)
		{
			res = resources[i];
			pOut.writeUTF(res.name);
			if (res.path == null)
			{
				pOut.writeByte(STRING_TYPE_NULL);
			}
			else
			{
				pOut.writeByte(STRING_TYPE_UTF);
				pOut.writeUTF(res.path);
			}
		}
	}

	/**
	 * Restore this extension.
	 *
	 * @param  pIn  ObjectInput stream
	 * @throws ClassNotFoundException
	 * @throws IOException
	 * @internal
	 */
	public void restore(ObjectInput pIn) throws ClassNotFoundException, IOException
	{
		// The version byte is not checked, but it must still be consumed to keep the stream
		// aligned with serialize.
		@SuppressWarnings("unused")
        byte serVer = pIn.readByte();

		name = pIn.readUTF();

		// A flag of 0 means no version was stored; mVersion keeps its current value.
		if (pIn.readByte() == STRING_TYPE_UTF)
		{
			mVersion = pIn.readUTF();
		}

		// Get systemIDs
		byte count = pIn.readByte();
		systemIDs = new String[count];
		for (int i = 0; i < count; i++)
		{
			systemIDs[i] = pIn.readUTF();
		}

		// Handle language
		switch (pIn.readByte())
		{
			// Codes mirror serialize. An unknown code reads nothing further and leaves language
			// unchanged.
			case LANGUAGE_TYPE_NULL:	language = null;
					break;
			case LANGUAGE_TYPE_ENGLISH:	language = "English";
					break;
			case LANGUAGE_TYPE_JAPANESE:	language = "Japanese";
					break;
			case LANGUAGE_TYPE_UTF:	language = pIn.readUTF();
					break;
			case LANGUAGE_TYPE_ALL: language = "All";
		}

		// Handle root
		if (pIn.readByte() != STRING_TYPE_NULL)
		{
			root = pIn.readUTF();
		}

		// Handle resources
		short rcount = pIn.readShort();
		resources = new Resource[rcount];
		String rname, rpath;
		for (int i = 0; i < rcount; i++)
		{
			rname = pIn.readUTF();
			if (pIn.readByte() == STRING_TYPE_NULL)
			{
				rpath = null;
			}
			else
			{
				rpath = pIn.readUTF();
			}
			resources[i] = new Resource(rname, rpath);
		}
	}
}
