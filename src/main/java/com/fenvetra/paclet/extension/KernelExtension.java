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

/**
 * An abstract representation of a PacletInfo Kernel directive.
 */
public class KernelExtension extends Extension
{
	public String	mVersion = null;		// Version of Mathematica required by this extension
	public String[]	systemIDs = new String[0];
	public String	root = null;
	public String	language = null;
	/**
	 * Both arrays start empty. The parser and restore only ever replace them with arrays, so
	 * .length is always usable.
	 */
	AppContext[] contexts = new AppContext[0];
	String[] symbols = new String[0];

	/**
	 * Default Root of paclet
	 */
	public static final String DEFAULT_KERN_ROOT = "Kernel";

	/**
	 * Name of the extension.
	 */
	public static final String KERNEXT = "Kernel";

	/**
	 * Older name of the extension.
	 */
	public static final String KERNEXT_OLD = "Application";

	/**
	 * "K" keyword.
	 */
	public static final String KERNEXT_SHORT			= "K";

	/**
	 * "Root" keyword as would appear in PacletInfo.m file.
	 */
	public static final String KERNEXT_ROOT				= "Root";

	/**
	 * "R" keyword as would appear in compact PacletInfo.m file.
	 */
	public static final String KERNEXT_ROOT_SHORT		= "R";

	/**
	 * "MathematicaVersion" keyword as would appear in PacletInfo.m file.
	 */
	public static final String KERNEXT_MATHEMATICAVERSION		= "MathematicaVersion";

	/**
	 * "MV" keyword as would appear in compact PacletInfo.m file.
	 */
	public static final String KERNEXT_MATHEMATICAVERSION_SHORT = "MV";

	/**
	 * "SystemID" keyword as would appear in PacletInfo.m file.
	 */
	public static final String KERNEXT_SYSTEMID		  	  	= "SystemID";

	/**
	 * "S" keyword as would appear in compact PacletInfo.m file.
	 */
	public static final String KERNEXT_SYSTEMID_SHORT	= "S";

	/**
	 * "Language" keyword as would appear in PacletInfo.m file.
	 */
	public static final String KERNEXT_LANGUAGE		= "Language";

	/**
	 * "L" keyword as would appear in compact PacletInfo.m file.
	 */
	public static final String KERNEXT_LANGUAGE_SHORT		= "L";

	/**
	 * "Context" keyword as would appear in PacletInfo.m file.
	 */
	public static final String KERNEXT_CONTEXT			= "Context";

	/**
	 * "Contexts" keyword as would appear in PacletInfo.m file.
	 */
	public static final String KERNEXT_CONTEXT_OLD			= "Contexts";

	/**
	 * "C" keyword as would appear in compact PacletInfo.m file.
	 */
	public static final String KERNEXT_CONTEXT_SHORT	= "C";

	/**
	 * "Symbols" keyword as would appear in PacletInfo.m file.
	 */
	public static final String KERNEXT_SYMBOLS			 = "Symbols";

	/**
	 * "SY" keyword as would appear in compact PacletInfo.m file.
	 */
	public static final String KERNEXT_SYMBOLS_SHORT  = "SY";

	/**
	 * Empty constructor; the fields are filled in later (for example by restore()).
	 */
	public KernelExtension()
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
	KernelExtension(MNormal pExt, String pLocation) throws PacletInfoException
	{
		try
		{
			final int extLen = pExt.length();

			// Part 1 is the directive's name and is not read here. The settings start at part 2.
			for (int i = 2; i <= extLen; i++)
			{
				final MExpr currElem =  pExt.part(i);
				if (!currElem.head().sameQ(MExpr.RULEexpr))
				{
					// A non-Rule element after the name rejects the directive with
					// MALFORMED_KERN_EXT_RULE. Unknown keys are skipped.
					throw new PacletInfoException(PacletInfoException.MALFORMED_KERN_EXT_RULE, pLocation);
				}

				final String keyExpr = Utils.trimQuotes(currElem.part(1).toString());
				final MExpr valueExpr = currElem.part(2);
				if (keyExpr.equals(KERNEXT_ROOT_SHORT)   ||
					keyExpr.equals(KERNEXT_ROOT))
				{
					// Root must be a string. Otherwise the cast fails and the catch at the end
					// reports MALFORMED_KERN_EXT.
					root = ((MString)valueExpr).toJavaString();
				}
				else if (keyExpr.equals(KERNEXT_MATHEMATICAVERSION_SHORT)  ||
					keyExpr.equals(KERNEXT_MATHEMATICAVERSION))
				{
					mVersion = Utils.trimQuotes(valueExpr.toString());
				}
				else if (keyExpr.equals(KERNEXT_SYSTEMID_SHORT) ||
					keyExpr.equals(KERNEXT_SYSTEMID))
				{
					// A lone string or symbol gives one ID, and a list gives one per element. Any
					// other shape leaves systemIDs unchanged.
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
				else if (keyExpr.equals(KERNEXT_LANGUAGE_SHORT) ||
					keyExpr.equals(KERNEXT_LANGUAGE))
				{
					language = Utils.trimQuotes(valueExpr.toString());
				}
				else if (keyExpr.equals(KERNEXT_CONTEXT_SHORT) ||
					keyExpr.equals(KERNEXT_CONTEXT) ||
					keyExpr.equals(KERNEXT_CONTEXT_OLD))
				{
					// "C", "Context" and "Contexts" are interchangeable. A bare string is one
					// context with no load path. For example, C -> {"A`", {"B`", "B/init.m"}}
					// gives two contexts, the second with a path.
					if (valueExpr instanceof MString)
					{
						contexts = new AppContext[1];
						contexts[0] = new AppContext(((MString)valueExpr).toJavaString(), null);
					}
					else if (valueExpr.head().sameQ(MExpr.LISTexpr))
					{
						String path, ctx;
						MExpr currElt;
						contexts = new AppContext[valueExpr.length()];
						for (int j = 0; j < valueExpr.length(); j++)
						{
							currElt = valueExpr.part(j+1);
							if (currElt instanceof MString)
							{
								ctx = ((MString)currElt).toJavaString();
								path = null;
							}
							else if (currElt.head().sameQ(MExpr.LISTexpr) &&
									 currElt.length() == 2)
							{
								ctx = ((MString)currElt.part(1)).toJavaString();
								path = ((MString)currElt.part(2)).toJavaString();
							}
							else
							{
								// A list element that is neither a string nor a two-element list
								// is MALFORMED_KERN_EXT_CONTEXT. A non-string inside the pair
								// fails its cast and becomes MALFORMED_KERN_EXT.
								throw new PacletInfoException(PacletInfoException.MALFORMED_KERN_EXT_CONTEXT, pLocation);
							}
							contexts[j] = new AppContext(ctx, path);
						}
					}
					else
					{
						throw new PacletInfoException(PacletInfoException.MALFORMED_KERN_EXT_CONTEXT, pLocation);
					}
				}
				else if (keyExpr.equals(KERNEXT_SYMBOLS_SHORT) ||
					keyExpr.equals(KERNEXT_SYMBOLS))
				{
					// A bare string or symbol, or a list of them, is accepted. Strings have
					// quotes trimmed and symbols are kept as written. Any other shape is
					// MALFORMED_KERN_EXT_SYMBOL.
					if ((valueExpr instanceof MString) ||
						(valueExpr instanceof MSymbol))
					{
						symbols = new String[1];
						symbols[0] = Utils.trimQuotes(valueExpr.toString());
					}
					else if (valueExpr.head().sameQ(MExpr.LISTexpr))
					{
						symbols = new String[valueExpr.length()];
						for (int j = 0; j < valueExpr.length(); j++)
						{
							MExpr currElt = valueExpr.part(j+1);
							if (currElt instanceof MString)
							{
								symbols[j] = Utils.trimQuotes(currElt.toString());
							}
							else if (currElt instanceof MSymbol)
							{
								symbols[j] = currElt.toString();
							}
							else
							{
								throw new PacletInfoException(PacletInfoException.MALFORMED_KERN_EXT_SYMBOL, pLocation);
							}
						}
					}
					else
					{
						throw new PacletInfoException(PacletInfoException.MALFORMED_KERN_EXT_SYMBOL, pLocation);
					}
				}
			}
		}
		catch (PacletInfoException pe)
		{
			// Rethrown unchanged so the specific codes above are not replaced by MALFORMED_KERN_EXT.
			throw pe;
		}
		catch (Exception e)
		{
			// Cast failures, bad part indexes and other runtime errors during parsing all become
			// MALFORMED_KERN_EXT.
			throw new PacletInfoException(PacletInfoException.MALFORMED_KERN_EXT, pLocation);
		}
	}

	/**
	 * Return the name of the extension.
	 *
	 * @return name of the extension
	 */
	public String getName()
	{
		// There is no name field. This is always "Kernel", whatever name the parsed directive
		// used.
		return KernelExtension.KERNEXT;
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
	 * @return root paclet directory (or "Kernel" if not specified)
	 */
	public String getRoot()
	{
		// A null root means none was given, and "Kernel" is used as the default directory.
		return (root != null) ? root : DEFAULT_KERN_ROOT;
	}

	/**
	 * Do the attach processing for this extension within the paclet
	 * manager.
	 *
	 * @see com.fenvetra.paclet.extension.Extension#attach()
	 */
	public void attach()
	{
		// Nothing to attach for kernel extensions.
	}

	/**
	 * Determine if this extension references the context provided.
	 *
	 * @param pCtxName	context in question
	 * @return true if this extension services the context, false otherwise
	 */
	public boolean hasContext(String pCtxName)
	{
		for (int i = 0; i < contexts.length; i++)
		{
			// The comparison is exact and case-sensitive, unlike resource lookup in
			// GenericExtension.
			if (contexts[i].context.equals(pCtxName))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Return the file path the contex belongs to (if that information exists).
	 *
	 * @param	pCtxName	name of the context in question
	 * @return	file path associated with supplied context (or null)
	 */
	public String getContextPath(String pCtxName)
	{
		for (int i = 0; i < contexts.length; i++)
		{
			if (contexts[i].context.equals(pCtxName))
			{
				// Null is returned both when the context has no load path and when it is absent.
				// hasContext tells the two apart.
				return contexts[i].loadFilePath;
			}
		}
		return null;
	}

	/**
	 * Return array of context name strings this extension is associated with.
	 *
	 * @return all contexts or empty array
	 */
	public String[] getContexts()
	{
		String[] ctxs = new String[contexts.length];
		for (int i = 0; i < contexts.length; i++)
		{
			ctxs[i] = contexts[i].context;
		}
		return ctxs;
	}


	/**
	 * Return array of symbols this extension is associated with.
	 *
	 * @return all symbols or empty array
	 */
	public String[] getSymbols()
	{
		return symbols;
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
		pBuffer.append("{\"");
		// The compact form writes "K" in place of the full directive name.
		pBuffer.append((pCompact) ? KERNEXT_SHORT : KERNEXT);
		pBuffer.append("\",");

		if (root != null)
		{
			pBuffer.append(pCompact ? KERNEXT_ROOT_SHORT : KERNEXT_ROOT);
			pBuffer.append("->\"");
			pBuffer.append(root);
			pBuffer.append("\",");
		}
		if (mVersion != null)
		{
			pBuffer.append(pCompact ? KERNEXT_MATHEMATICAVERSION_SHORT : KERNEXT_MATHEMATICAVERSION);
			pBuffer.append("->\"");
			pBuffer.append(mVersion);
			pBuffer.append("\",");
		}
		if (systemIDs.length > 0)
		{
			pBuffer.append(pCompact ? KERNEXT_SYSTEMID_SHORT : KERNEXT_SYSTEMID);
			pBuffer.append("->");
			if (systemIDs.length == 1)
			{
				pBuffer.append("\"");
				pBuffer.append(systemIDs[0]);
				pBuffer.append("\",");
			}
			else
			{
				pBuffer.append("{");
				for (int i = 0; i < systemIDs.length; i++)
				{
					pBuffer.append("\"");
					pBuffer.append(systemIDs[i]);
					pBuffer.append("\",");
				}
				pBuffer.setLength(pBuffer.length()-1);
				pBuffer.append("},");
			}
		}
		if (language != null)
		{
			pBuffer.append(pCompact ? KERNEXT_LANGUAGE_SHORT : KERNEXT_LANGUAGE);
			pBuffer.append("->\"");
			pBuffer.append(language);
			pBuffer.append("\",");
		}

		if (contexts.length > 0)
		{
			// A lone context without a path is written bare, and the parser reads that back as a
			// single string. Braces are needed for several contexts or for a {context, path} pair.
			final boolean useBraces =
				(contexts.length > 1 || contexts[0].loadFilePath != null);
			pBuffer.append(pCompact ? KERNEXT_CONTEXT_SHORT : KERNEXT_CONTEXT);
			pBuffer.append("->");
			if (useBraces)
			{
				pBuffer.append("{");
			}
			AppContext ctx;
			for (int i = 0; i < contexts.length; i++)
			{
				ctx = contexts[i];
				if (ctx.loadFilePath == null)
				{
					pBuffer.append("\"");
					pBuffer.append(ctx.context);
					pBuffer.append("\",");
				}
				else
				{
					pBuffer.append("{\"");
					pBuffer.append(ctx.context);
					pBuffer.append("\",\"");
					pBuffer.append(ctx.loadFilePath);
					pBuffer.append("\"},");
				}
			}
			// Drops the comma after the last context; the list brace, if any, is closed after it.
			pBuffer.setLength(pBuffer.length()-1);
			if (useBraces)
			{
				pBuffer.append("}");
			}
			pBuffer.append(",");
		}

		if (symbols.length > 0)
		{
			final boolean useBraces = symbols.length > 1;
			pBuffer.append(pCompact ? KERNEXT_SYMBOLS_SHORT : KERNEXT_SYMBOLS);
			pBuffer.append("->");
			if (useBraces)
			{
				pBuffer.append("{");
			}
			for (int i = 0; i < symbols.length; i++)
			{
				// Symbols are appended without quotes, unlike every other value written here.
				pBuffer.append(symbols[i]);
				pBuffer.append(",");
			}
			pBuffer.setLength(pBuffer.length()-1);
			if (useBraces)
			{
				pBuffer.append("}");
			}
			pBuffer.append(",");
		}

		// Removes the trailing comma of the last entry. With no settings this is the comma after
		// the name, giving {"Kernel"}.
		pBuffer.setLength(pBuffer.length()-1);
		pBuffer.append("}");
	}

	//-------------------------------------------------------------
	// Serialization keys...
	//-------------------------------------------------------------

	/** Current version of the serialization code */
	private static final int SERIALIZATION_VERSION_CODE = 4;

	/**
	 * Serialize this extension.
	 *
	 * @param  pOut ObjectOutput stream
	 * @throws IOException
	 * @internal
	 */
	public void serialize(ObjectOutput pOut) throws IOException
	{
		// The written field order must match restore. Restore rejects any version byte other than
		// this one.
		pOut.writeByte(SERIALIZATION_VERSION_CODE);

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
		// The count above is a single byte and is read back as a signed byte, so only 0 to 127 IDs
		// round-trip.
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

		// Handle contexts
		pOut.writeShort(contexts.length);
		// The contexts count is a short and is read back signed, so at most 32767 entries
		// round-trip.
		AppContext ctx;
		for (int i = 0; i < contexts.length; i++)
		{
			ctx = contexts[i];
			pOut.writeUTF(ctx.context);
			if (ctx.loadFilePath == null)
			{
				pOut.writeByte(STRING_TYPE_NULL);
			}
			else
			{
				pOut.writeByte(STRING_TYPE_UTF);
				pOut.writeUTF(ctx.loadFilePath);
			}
		}

		// Handle symbols
		pOut.writeShort(symbols.length);
		// Symbols come last in the stream, each as a UTF string after a short count.
		for (int i = 0; i < symbols.length; i++)
		{
			pOut.writeUTF(symbols[i]);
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
		byte serVer = pIn.readByte();
		// A mismatched version throws before any field is read, so this object's fields stay as
		// they were.
		if (serVer != SERIALIZATION_VERSION_CODE)
		{
			throw new InvalidClassException(
				"A KernelExtension object was stored in a format that is not " +
				"compatible with this version of the PacletManager.");
		}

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

		// Handle contexts
		short ccount = pIn.readShort();
		contexts = new AppContext[ccount];
		String ctx, path;
		for (int i = 0; i < ccount; i++)
		{
			ctx = pIn.readUTF();
			if (pIn.readByte() == STRING_TYPE_NULL)
			{
				path = null;
			}
			else
			{
				path = pIn.readUTF();
			}
			contexts[i] = new AppContext(ctx, path);
		}

		// Handle symbols
		if (serVer > 3)
		{
			short scount = pIn.readShort();
			symbols = new String[scount];
			for (int i = 0; i < scount; i++)
			{
				symbols[i] = pIn.readUTF();
			}
		}

	}

	/**
	 * A context name plus an optional load file path. The path is null when the PacletInfo gave
	 * only the name.
	 */
	public static class AppContext
	{
		String context = null;
		String loadFilePath = null;

		public AppContext(String pCtxName, String pPath)
		{
			context = pCtxName;
			loadFilePath = pPath;
		}
	}
}
