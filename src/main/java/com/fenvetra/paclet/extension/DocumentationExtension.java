package com.fenvetra.paclet.extension;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.paclet.PacletInfoException;
import com.fenvetra.paclet.Utils;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Documentation extension.
 */
public class DocumentationExtension extends LinkableExtension
{
    /**
     * This field holds whatever string was parsed, and it is written in full unless it equals
     * WolframMathematica, which gets a one-byte tag.
     */
    public String linkBase = null;
    public String root = null;
    public String language = null;
    public String mainPage = null;
    /**
     * Starts empty rather than null, so the resource lookups and the formatter can loop over it
     * without a null check.
     */
    public Resource[] resources = new Resource[0];

    /** The default documentation root */
    public static final String DEFAULT_DOC_ROOT = "Documentation";

    /**
     * The only link base given a compact serialization tag.
     */
    private static final String WOLFRAMMATHEMATICA = "WolframMathematica";

    /** Long Textual name for documentation extension */
    public static final String DOCEXT = "Documentation";
    /** Short Textual name for documentation extension */
    public static final String DOCEXT_SHORT = "D";
    /** Long Textual name for linkbase extension option */
    public static final String DOCEXT_LINKBASE = "LinkBase";
    /** Short Textual name for linkbase extension option */
    public static final String DOCEXT_LINKBASE_SHORT = "LB";
    /** Long Textual name for root extension option */
    public static final String DOCEXT_ROOT = "Root";
    /** Short Textual name for root extension option */
    public static final String DOCEXT_ROOT_SHORT = "R";
    /** Long Textual name for language extension option */
    public static final String DOCEXT_LANGUAGE = "Language";
    /** Short Textual name for language extension option */
    public static final String DOCEXT_LANGUAGE_SHORT = "L";
    /** Long Textual name for Main Page extension option */
    public static final String DOCEXT_MAINPAGE = "MainPage";
    /** Short Textual name for Main Page extension option */
    public static final String DOCEXT_MAINPAGE_SHORT = "M";
    /** Long Textual name for resources extension option */
    public static final String DOCEXT_RESOURCES = "Resources";
    /** Short Textual name for resources extension option */
    public static final String DOCEXT_RESOURCES_SHORT = "RS";

    // ID for serialization in latest version of Documentation Extension
    private static final int SERIALIZATION_VERSION_CODE = 3;

    // Linkbase option type flags for serialization
    private static final int LINKBASE_TYPE_NULL = 0;
    /**
     * These tag values are stored in serialized streams, so renumbering them would make existing
     * stored data restore to the wrong link base.
     */
    private static final int LINKBASE_TYPE_WM   = 1;
    private static final int LINKBASE_TYPE_UTF  = 2;

    /*
     * Default constructor used for serialization.
     */
    public DocumentationExtension() {}

    /*
     * Constructs from validated paclet expr.
     * @throws PacletInfoException if a problem is encountered while traversing the expression.
     */
    DocumentationExtension(MNormal source, String pacletInfoSource) throws PacletInfoException
    {
        // Position 1 holds the extension name, and every later element must be a rule. Unknown
        // keys are ignored, and a repeated key overwrites the earlier value.
        try {
            int n = source.length();
            for (int i = 2; i <= n; i++)
            {
                MExpr expr = source.part(i);
                // A non-rule element raises MALFORMED_DOC_EXT_RULE here, before the generic catch
                // below can map it to MALFORMED_DOC_EXT.
                if (!expr.head().sameQ(MExpr.RULEexpr)) throw new PacletInfoException(PacletInfoException.MALFORMED_DOC_EXT_RULE, pacletInfoSource);
                String str = Utils.trimQuotes(expr.part(1).toString());
                MExpr val = expr.part(2);
                if (str.equals(DOCEXT_LINKBASE) || str.equals(DOCEXT_LINKBASE_SHORT)) {
                    linkBase = Utils.trimQuotes(val.toString());
                    // Swapping in the constant makes a parsed value the same instance that restore
                    // assigns for the compact tag.
                    if (linkBase.equals(WOLFRAMMATHEMATICA))
                        linkBase = WOLFRAMMATHEMATICA;
                }
                else if (str.equals(DOCEXT_ROOT) || str.equals(DOCEXT_ROOT_SHORT))
                    root = ((MString)val).toJavaString();
                else if (str.equals(DOCEXT_MAINPAGE) || str.equals(DOCEXT_MAINPAGE_SHORT))
                    mainPage = ((MString)val).toJavaString();
                else if (str.equals(DOCEXT_LANGUAGE) || str.equals(DOCEXT_LANGUAGE_SHORT))
                {
                    // Only English and Japanese are swapped for their constants. Any other
                    // language string is kept exactly as parsed.
                    language = Utils.trimQuotes(val.toString());
                    if (language.equals(Extension.ENGLISH))
                        language=Extension.ENGLISH;
                    else if (language.equals(Extension.JAPANESE))
                        language=Extension.JAPANESE;
                }
                else if (str.equals(DOCEXT_RESOURCES) || str.equals(DOCEXT_RESOURCES_SHORT))
                {
                    // Each entry is either a bare string (a name with no path) or a two-element
                    // list {name, path}. A later Resources rule replaces the whole array, and an
                    // empty list leaves zero resources.
                    int len = val.length();
                    resources = new Resource[len];
                    for (int j = 1; j <= len; j++)
                    {
                        MExpr pair =  val.part(j);
                        String resourceName;
                        String path = null;
                        if (pair instanceof MString)
                            resourceName = ((MString)pair).toJavaString();
                        else 
                        {
                            // Any other shape raises MALFORMED_DOC_RESOURCE, including a list whose
                            // length is not 2.
                            if (!pair.head().sameQ(MExpr.LISTexpr) || pair.length() != 2)
                                throw new PacletInfoException(PacletInfoException.MALFORMED_DOC_RESOURCE, pacletInfoSource);
                            resourceName = ((MString)pair.part(1)).toJavaString();
                            path = ((MString)pair.part(2)).toJavaString();
                        }
                        resources[j-1] = new Resource(resourceName, path);
                    }
                }
            }
        } catch (PacletInfoException e) {
            // Rethrown so that the specific codes above are not swallowed by the generic handler.
            throw e;
        } catch (Exception e) {// something unexpected -> better to give up!
            // A failed MString cast or a bad part index ends up here as MALFORMED_DOC_EXT.
            throw new PacletInfoException(PacletInfoException.MALFORMED_DOC_EXT, pacletInfoSource);
        }
    }

    /**
     * Get Extension name
     */
    public String getName()
    {
        return DOCEXT;
    }

    // override of Extension, see docs there
    public String getLinkBase()
    {
        return linkBase;
    }

    // override of Extension, see docs there
    public String getLanguage()
    {
        return language;
    }

    // override of Extension, see docs there
    public String getRoot()
    {
        // Unlike the base class default of ".", an unset root means "Documentation".
        return root != null ? root : DEFAULT_DOC_ROOT;
    }

    /** 
     * Get the URI for the MainPage if available
     * @return MainPage if available or <code>null</code>.
     */
    public String getMainPage()
    {
        return mainPage;
    }

    // override of Extension, see docs there
    public String[] getResourceNames()
    {
        // Builds a new array on each call, in declaration order.
        String[] list = new String[resources.length];
        for (int i = 0; i < resources.length; i++) {
        	list[i] = resources[i].name;
        }
        return list;
    }

    /**
     * Checks if this extensions has access to a named documentation resource.
     * @param res a documentation resource name.
     * @param ignoreCase Whether the check ignores case or not.
     * @return <code>true</code> if found, <code>false</code> otherwise.
     */
    public boolean hasNamedDocResource(String res, boolean ignoreCase) {
        // An empty name counts as found if a main page is set or any resource starts with
        // "Guides/". When there are no resources at all, the loop never runs and the result is
        // false, even if a main page is set.
        for (int i = 0; i < resources.length; i++) {
            String key = resources[i].name;
            if ("".equals(res)
                    && (mainPage != null || key.startsWith("Guides/"))
                    || (ignoreCase ? key.equalsIgnoreCase(res) : key.equals(res))) {
                return true;
            }
        }
        return false;
    }
    
    // override of Extension, see docs there
    public String getResourcePath(String resource)
    {
        // An empty name stands for the main page when one is given. Matching below is always
        // case-insensitive.
        if ("".equals(resource) && mainPage != null)
            resource = mainPage;
        for(int i = 0; i < resources.length; i++)
        {
            String key = resources[i].name;
            // The first "Guides/" entry is used as a fallback, but only when the name is still
            // empty, which means no main page was set.
            boolean fallback = resource.equals("") && key.startsWith("Guides/");
            if (key.equalsIgnoreCase(resource) || fallback)
            {
                String path = resources[i].path;
                if (path != null)
                {
                    // if path was specified use this and replace '#' with resource name
                    int pos = path.indexOf('#');
                    if (pos >= 0)
                    {
                        // replace # with name of resource
                        path = new StringBuffer(path).replace(pos, pos+1,fallback ? key : resource).toString();

                    }
                    return path;
                }
                // if path was not specified
                // if it is not a GuideFile found in the paclet's top Guide subdirectory
                // it is assumed to reside at the top level with a .nb extension
                if (!fallback)
                    break;
                // Assume it is a GuideFile found in the paclet's top Guide subdirectory
                return key+".nb";
            }
        }
        // For example, "Tutorials/Intro" becomes "Tutorials/Intro.nb".
        return resource+".nb";
    }

    /**
     * Attach does not do anything in this case
     */
    public void attach()
    {
    }

    // override of Extension, see docs there
    public void toFormattedString(StringBuffer buf, int level, boolean isShortForm)
    {
        // Every entry is appended with a trailing comma, and the final one is trimmed at the end.
        // An example result is
        // {"Documentation",Language->"English",Resources->{"Guides/X",{"A","b/#"}}}. The level
        // argument is not used.
        buf.append("{\"");
        buf.append(isShortForm ? DOCEXT_SHORT : DOCEXT);
        buf.append("\",");
        if (linkBase != null) {
            buf.append(isShortForm ? DOCEXT_LINKBASE_SHORT : DOCEXT_LINKBASE);
            buf.append("->\"");
            buf.append(linkBase);
            buf.append("\",");
        }
        if (language != null) {
            buf.append(isShortForm ? DOCEXT_LANGUAGE_SHORT : DOCEXT_LANGUAGE);
            buf.append("->\"");
            buf.append(language);
            buf.append("\",");
        }
        if (root != null) {
            buf.append(isShortForm ? DOCEXT_ROOT_SHORT : DOCEXT_ROOT);
            buf.append("->\"");
            buf.append(root);
            buf.append("\",");
        }
        if (mainPage != null) {
            buf.append(isShortForm ? DOCEXT_MAINPAGE_SHORT : DOCEXT_MAINPAGE);
            buf.append("->\"");
            buf.append(mainPage);
            buf.append("\",");
        }
        if (resources.length > 0) {
            buf.append(isShortForm ? DOCEXT_RESOURCES_SHORT : DOCEXT_RESOURCES);
            buf.append("->{");
            for (int i = 0; i < resources.length; i++) {
                Resource res = resources[i];
                if (res.path == null) {
                    buf.append('\"');
                    buf.append(res.name);
                    buf.append("\",");
                }
                else {
                    buf.append("{\"");
                    buf.append(res.name);
                    buf.append("\",\"");
                    buf.append(res.path);
                    buf.append("\"},");
                }
            }
            // Drops the comma after the last resource. The resources.length > 0 check guarantees
            // there is one to drop.
            buf.setLength(buf.length()-1);
            buf.append("},");
        }
        // Drops the last trailing comma. With no options, this turns {"Documentation", into
        // {"Documentation"}.
        buf.setLength(buf.length()-1);
        buf.append("}");
    }
    
    // override to store any additional fields
    public void serialize(ObjectOutput out) throws IOException
    {
        // write version ID
        out.writeByte(SERIALIZATION_VERSION_CODE);

        // write linkbase info
        if (linkBase == null)
            out.writeByte(LINKBASE_TYPE_NULL);
        else if (linkBase.equals(WOLFRAMMATHEMATICA))    // short hand case is common enough so be compact when we can
            out.writeByte(LINKBASE_TYPE_WM);
        else {                                  // must use a string
            // The UTF form is limited by writeUTF to 65535 encoded bytes, and longer strings throw
            // UTFDataFormatException.
            out.writeByte(LINKBASE_TYPE_UTF);
            out.writeUTF(linkBase);
        }

        // write language info
        if (language == null) 
            out.writeByte(LANGUAGE_TYPE_NULL);
        else if (language.equals(Extension.ENGLISH))   // short hand case is common enough so be compact when we can
            out.writeByte(LANGUAGE_TYPE_ENGLISH);
        else if (language.equals(Extension.JAPANESE))  // short hand case is common enough so be compact when we can
            out.writeByte(LANGUAGE_TYPE_JAPANESE);
        else if (language.equals(Extension.ALL))  // short hand case is common enough so be compact when we can
            out.writeByte(LANGUAGE_TYPE_ALL);
        else {                                  // must use a string
            out.writeByte(LANGUAGE_TYPE_UTF);
            out.writeUTF(language);
        }
        
        // write root info
        if (root == null)
            out.writeByte(STRING_TYPE_NULL);
        else {
            out.writeByte(STRING_TYPE_UTF);
            out.writeUTF(root);
        }

        // write mainpage info
        if (mainPage == null)
            out.writeByte(STRING_TYPE_NULL);
        else {
            out.writeByte(STRING_TYPE_UTF);
            out.writeUTF(mainPage);
        }

        // write resources
        out.writeShort(resources.length);
        // The count is written as a signed 16-bit value, so it reads back correctly only for up to
        // 32767 resources. Each entry is the name, then a tag, then the path if the tag is not
        // null.
        for (int i = 0; i < resources.length; i++) {
            out.writeUTF(resources[i].name);
            String path = resources[i].path;
            if (path == null)
                out.writeByte(STRING_TYPE_NULL);
            else {
                out.writeByte(STRING_TYPE_UTF);
                out.writeUTF(path);
            }
        }
    }

    // override to restore any additional fields
    public void restore(ObjectInput in) throws ClassNotFoundException, IOException
    {
        // read version ID and make sure it is what we are expecting
        int versionID = in.readByte();
        // Only the current layout is accepted, so a stream written with any other version code is
        // rejected rather than misread.
        if (versionID != SERIALIZATION_VERSION_CODE)
            throw new InvalidClassException("A DocumentationExtension object was stored in a format"+
                                            " that is not compatible with this version of the PacletManager.");
        // Fields must be read in exactly the order serialize writes them: link base, language,
        // root, main page, then resources. An unknown tag matches no case, leaves the field
        // unchanged and reads no string.
        int linkbaseType = in.readByte();
        switch (linkbaseType) {
            case LINKBASE_TYPE_NULL:
                linkBase = null;
                break;
            case LINKBASE_TYPE_WM:
                linkBase = WOLFRAMMATHEMATICA;
                break;
            case LINKBASE_TYPE_UTF:
                linkBase = in.readUTF();
                break;
        }
        int languageType = in.readByte();
        switch (languageType) {
            case LANGUAGE_TYPE_NULL:
                language = null;
                break;
            case LANGUAGE_TYPE_ENGLISH:
                language = Extension.ENGLISH;
                break;
            case LANGUAGE_TYPE_JAPANESE:
                language = Extension.JAPANESE;
                break;
            case LANGUAGE_TYPE_ALL:
                language = Extension.ALL;
                break;
            case LANGUAGE_TYPE_UTF:
                language = in.readUTF();
                break;
        }
        // Any tag other than STRING_TYPE_NULL is taken to mean that a UTF string follows.
        if (in.readByte() != STRING_TYPE_NULL)
            root = in.readUTF();
        if (in.readByte() != STRING_TYPE_NULL)
            mainPage = in.readUTF();
        // Read as a signed short to match the writeShort in serialize.
        int len = in.readShort();
        resources = new Resource[len];
        for (int i = 0; i < len; i++) {
            String key = in.readUTF();
            String path = (in.readByte() == STRING_TYPE_NULL) ? null : in.readUTF();
            resources[i] = new Resource(key, path);
        }
    }

}
