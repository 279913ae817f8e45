/*
 * Holds the resource settings of a paclet description and moves them between three forms: a parsed
 * expression, expression text and an object stream. The constructor reads an expression like
 * {name, key->value, ...} into the public fields, and the getters expose those fields, filling in
 * defaults. toFormattedString writes the fields back as text that the constructor can read again.
 * serialize and restore must agree on one fixed field order: version byte, Mathematica version,
 * system IDs, language, root, then resources. Fields start as null or as empty arrays, so the
 * writers and getters can test null or length without further checks.
 */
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
 * The extension for a resource paclet.
 */
public class ResourceExtension extends Extension
{
        /**
         * Value of the MathematicaVersion rule, or null when the description has no such rule.
         */
        public String mVersion;
        /**
         * The constructors and restore always set this to an array, possibly empty, so loops over
         * it need no null check.
         */
        public String[] systemIDs;
        public String root;
        public String language;
        /**
         * Entries in parsed order, each holding a name and a path that may be null. Lookup and
         * formatting both walk this array front to back.
         */
        public Resource[] resources;

        /**
         * Each setting has a long key and a short key. The parser accepts either key, and
         * toFormattedString picks one of them according to its isShortForm flag.
         */
        public static final String RESEXT = "Resource";
        public static final String RESEXT_SHORT = "R";
        public static final String RESEXT_MATHEMATICAVERSION = "MathematicaVersion";
        public static final String RESEXT_MATHEMATICAVERSION_SHORT = "MV";
        public static final String RESEXT_SYSTEMID = "SystemID";
        public static final String RESEXT_SYSTEMID_SHORT = "S";
        public static final String RESEXT_ROOT = "Root";
        public static final String RESEXT_ROOT_SHORT = "R";
        public static final String RESEXT_LANGUAGE = "Language";
        public static final String RESEXT_LANGUAGE_SHORT = "L";
        public static final String RESEXT_RESOURCES = "Resources";
        public static final String RESEXT_RESOURCES_SHORT = "RS";

        /**
         * Written as the first byte by serialize. restore reads that byte but does not compare it
         * with this value.
         */
        private static final int SERIALIZATION_VERSION_CODE = 2;

        /**
         * Defaults that the parsing constructor relies on: any key the description leaves out
         * keeps its null or empty value.
         */
        public ResourceExtension()
        {
                mVersion = null;
                systemIDs = new String[0];
                root = null;
                language = null;
                resources = new Resource[0];
        }

        /**
         * Part 1 of the expression is the extension name, so the scan starts at part 2. Keys it
         * does not recognise are ignored, and a key that appears twice keeps its last value. For
         * example, {"Resource", "Root"->"res", "Language"->"English"} sets root to "res" and
         * language to "English", and leaves the other fields at their defaults.
         */
        ResourceExtension(MNormal mn, String fileName) throws PacletInfoException
        {
                this();

                try
                {
                        int n = mn.length();
                        // Every part after the name must be a Rule, otherwise MALFORMED_RES_EXT_RULE.
                        for (int i = 2; i <= n; i++)
                        {
                                MExpr ruleMN = mn.part(i);
                                if (!ruleMN.head().sameQ(MExpr.RULEexpr))
                                {
                                        throw new PacletInfoException(PacletInfoException.MALFORMED_RES_EXT_RULE, fileName);
                                }
                                String key = Utils.trimQuotes(ruleMN.part(1).toString());
                                MExpr ruleRHS = ruleMN.part(2);
                                if (key.equals(RESEXT_MATHEMATICAVERSION_SHORT) || key.equals(RESEXT_MATHEMATICAVERSION))
                                {
                                        mVersion = Utils.trimQuotes(ruleRHS.toString());
                                }
                                else if (key.equals(RESEXT_SYSTEMID_SHORT) || key.equals(RESEXT_SYSTEMID))
                                {
                                        // A single string or symbol gives a one-element array. A
                                        // list gives one entry per element, so
                                        // SystemID->{"Windows","Linux"} gives a length of 2. Any
                                        // other form leaves systemIDs as it was.
                                        if (ruleRHS instanceof MString || ruleRHS instanceof MSymbol)
                                        {
                                                systemIDs = new String[] { Utils.trimQuotes(ruleRHS.toString()) };
                                        }
                                        else if (ruleRHS.head().sameQ(MExpr.LISTexpr))
                                        {
                                                int m = ruleRHS.length();
                                                systemIDs = new String[m];
                                                for (int j = 0; j < m; j++)
                                                {
                                                        systemIDs[j] = Utils.trimQuotes(ruleRHS.part(j + 1).toString());
                                                }
                                        }
                                }
                                else if (key.equals(RESEXT_ROOT_SHORT) || key.equals(RESEXT_ROOT))
                                {
                                        // Root must be a string. Any other form fails the cast and
                                        // is reported as MALFORMED_RES_EXT by the generic handler below.
                                        root = ((MString) ruleRHS).toJavaString();
                                }
                                else if (key.equals(RESEXT_LANGUAGE_SHORT) || key.equals(RESEXT_LANGUAGE))
                                {
                                        language = Utils.trimQuotes(ruleRHS.toString());
                                }
                                else if (key.equals(RESEXT_RESOURCES_SHORT) || key.equals(RESEXT_RESOURCES))
                                {
                                        // Each entry is either a string (name only, path null) or
                                        // a two-string list {name, path}. Anything else is
                                        // MALFORMED_RES_EXT, and the array already allocated is
                                        // dropped with the exception.
                                        int m = ruleRHS.length();
                                        // For example, Resources->{"a", {"b","x/#"}} yields
                                        // Resource("a", null) and Resource("b", "x/#").
                                        resources = new Resource[m];
                                        for (int j = 0; j < m; j++)
                                        {
                                                MExpr resourceMN = ruleRHS.part(j + 1);
                                                String name, path;
                                                if (resourceMN instanceof MString)
                                                {
                                                        name = ((MString) resourceMN).toJavaString();
                                                        path = null;
                                                }
                                                else if (!resourceMN.head().sameQ(MExpr.LISTexpr) || (resourceMN.length() != 2))
                                                {
                                                        throw new PacletInfoException(PacletInfoException.MALFORMED_RES_EXT, fileName);
                                                }
                                                else
                                                {
                                                        // If either element of the pair is not a string, the
                                                        // cast throws ClassCastException. The generic
                                                        // handler turns that into MALFORMED_RES_EXT.
                                                        name = ((MString) resourceMN.part(1)).toJavaString();
                                                        path = ((MString) resourceMN.part(2)).toJavaString();
                                                }
                                                resources[j] = new Resource(name, path);
                                        }
                                }
                        }
                }
                catch (PacletInfoException e)
                {
                        // Rethrown as is so the specific error codes above are not turned into the
                        // generic MALFORMED_RES_EXT.
                        throw e;
                }
                catch (Exception e)
                {
                        throw new PacletInfoException(PacletInfoException.MALFORMED_RES_EXT, fileName);
                }
        }

        /**
         * Get the name for this extension.
         * 
         * @return the name for this extension
         */
        public String getName()
        {
                return RESEXT;
        }

        /**
         * Get the supported version of Mathematica for this extension.
         * 
         * @return the supported version of Mathematica, or <code>null</code>
         */
        public String getMathematicaVersion()
        {
                return mVersion;
        }

        /**
         * Get the supported system IDs for this extension.
         * 
         * @return the supported system IDs
         */
        public String[] getSystemIDs()
        {
                return systemIDs;
        }

        /**
         * Get the supported language for this extension.
         * 
         * @return the supported language, or <code>null</code>
         */
        public String getLanguage()
        {
                return language;
        }

        /**
         * Get the root directory of the resources.
         * 
         * @return the root directory of the resources, or "." if none specified
         */
        public String getRoot()
        {
                // The default "." is given to callers only; the field stays null, so
                // toFormattedString and serialize still treat the root as absent.
                return (root != null) ? root : ".";
        }

        /**
         * Get the names of the resources.
         * 
         * @return the names of the resources
         */
        public String[] getResourceNames()
        {
                // Builds a new array on each call, in the same order as resources. It has length 0
                // when there are no resources.
                String[] strs = new String[resources.length];
                for (int i = 0; i < resources.length; i++)
                {
                        strs[i] = resources[i].name;
                }
                return strs;
        }

        /**
         * Get the path for a resource. A '#' in the stored path is replaced
         * by the resource name.
         * 
         * @param name the resource name
         * @return the path for the resource, or <code>null</code>
         */
        public String getResourcePath(String name)
        {
                // Matching ignores case, and the first match wins. Only the first '#' is replaced,
                // and it is replaced with the caller's spelling of the name, not the stored one.
                // For example, a stored path "docs/#.txt" looked up as "Guide" returns
                // "docs/Guide.txt". A resource without a path returns the name itself. No match,
                // or a null argument (equalsIgnoreCase returns false), returns null.
                for (int i = 0; i < resources.length; i++)
                {
                        if (resources[i].name.equalsIgnoreCase(name))
                        {
                                String path = resources[i].path;
                                if (path != null)
                                {
                                        int j = path.indexOf('#');
                                        if (j >= 0)
                                        {
                                                path = new StringBuffer(path).replace(j, j + 1, name).toString();
                                        }
                                }
                                return (path != null) ? path : name;
                        }
                }
                return null;
        }

        /**
         * Does nothing for this extension type.
         */
        public void attach()
        {
        }

        /**
         * Every field is written with a trailing comma, and the final setLength drops the last
         * one. Long or short key names are chosen by isShortForm, and the constructor accepts
         * both forms.
         */
        public void toFormattedString(StringBuffer sb, int indentLevel, boolean isShortForm)
        {
                // Opens the list with the quoted extension name; each optional field then follows
                // with its own trailing comma.
                sb.append("{\"");
                sb.append(isShortForm ? RESEXT_SHORT : RESEXT);
                sb.append("\",");

                if (mVersion != null)
                {
                        sb.append(isShortForm ? RESEXT_MATHEMATICAVERSION_SHORT : RESEXT_MATHEMATICAVERSION);
                        sb.append("->\"");
                        sb.append(mVersion);
                        sb.append("\",");
                }

                // One ID is written as a bare string and several as a list. These are the same two
                // shapes the constructor accepts, so the output reparses to the same array.
                if (systemIDs.length > 0)
                {
                        sb.append(isShortForm ? RESEXT_SYSTEMID_SHORT : RESEXT_SYSTEMID);
                        sb.append("->");
                        if (systemIDs.length == 1)
                        {
                                sb.append("\"");
                                sb.append(systemIDs[0]);
                                sb.append("\",");
                        }
                        else
                        {
                                sb.append("{");
                                for (int i = 0; i < systemIDs.length; i++)
                                {
                                        sb.append("\"");
                                        sb.append(systemIDs[i]);
                                        sb.append("\",");
                                }
                                // Drops the comma after the last ID, so the list reads {"a","b"}
                                // before the closing brace.
                                sb.setLength(sb.length() - 1);
                                sb.append("},");
                        }
                }

                if (language != null)
                {
                        sb.append(isShortForm ? RESEXT_LANGUAGE_SHORT : RESEXT_LANGUAGE);
                        sb.append("->\"");
                        sb.append(language);
                        sb.append("\",");
                }

                if (root != null)
                {
                        sb.append(isShortForm ? RESEXT_ROOT_SHORT : RESEXT_ROOT);
                        sb.append("->\"");
                        sb.append(root);
                        sb.append("\",");
                }

                if (resources.length > 0)
                {
                        sb.append(isShortForm ? RESEXT_RESOURCES_SHORT : RESEXT_RESOURCES);
                        sb.append("->{");
                        for (int i = 0; i < resources.length; i++)
                        {
                                Resource resource = resources[i];
                                // A resource with no path is written as a bare name, and one with
                                // a path as a {name, path} pair. These are the two shapes the
                                // Resources parser accepts.
                                if (resource.path == null)
                                {
                                        sb.append("\"");
                                        sb.append(resource.name);
                                        sb.append("\",");
                                }
                                else
                                {
                                        sb.append("{\"");
                                        sb.append(resource.name);
                                        sb.append("\",\"");
                                        sb.append(resource.path);
                                        sb.append("\"},");
                                }
                        }
                        sb.setLength(sb.length() - 1);
                        sb.append("},");
                }

                // When no field is set, this drops the comma after the name, giving {"Resource"}
                // in long form.
                sb.setLength(sb.length() - 1);
                sb.append("}");
        }

        public void serialize(ObjectOutput out) throws IOException
        {
                out.writeByte(SERIALIZATION_VERSION_CODE);

                // Each nullable string is written as a marker byte, then the string only when the
                // value is present. restore reads the same marker to decide whether a string
                // follows.
                if (mVersion == null)
                {
                        out.writeByte(STRING_TYPE_NULL);
                }
                else
                {
                        out.writeByte(STRING_TYPE_UTF);
                        out.writeUTF(mVersion);
                }

                // The count is written as one byte and restore reads it as a signed byte,
                // so the round trip holds for 0 to 127 IDs.
                out.writeByte(systemIDs.length);
                for (int i = 0; i < systemIDs.length; i++)
                {
                        out.writeUTF(systemIDs[i]);
                }

                if (language == null)
                {
                        out.writeByte(LANGUAGE_TYPE_NULL);
                }
                else
                {
                        // Three common values are packed into a single byte, and any other
                        // language is written as a marker followed by the text. restore maps the
                        // same bytes back to these exact strings.
                        if (language.equals("English"))
                        {
                                out.writeByte(LANGUAGE_TYPE_ENGLISH);
                        }
                        else if (language.equals("Japanese"))
                        {
                                out.writeByte(LANGUAGE_TYPE_JAPANESE);
                        }
                        else if (language.equals("All"))
                        {
                                out.writeByte(LANGUAGE_TYPE_ALL);
                        }
                        else
                        {
                                out.writeByte(LANGUAGE_TYPE_UTF);
                                out.writeUTF(language);
                        }
                }

                if (root == null)
                {
                        out.writeByte(STRING_TYPE_NULL);
                }
                else
                {
                        out.writeByte(STRING_TYPE_UTF);
                        out.writeUTF(root);
                }

                // The resource count is written as a short, and restore reads it back as a signed
                // short. Each resource is then written as its name, followed by a path marker and
                // the path if there is one.
                out.writeShort(resources.length);
                for (int i = 0; i < resources.length; i++)
                {
                        out.writeUTF(resources[i].name);

                        String path = resources[i].path;
                        if (path == null)
                        {
                                out.writeByte(STRING_TYPE_NULL);
                        }
                        else
                        {
                                out.writeByte(STRING_TYPE_UTF);
                                out.writeUTF(path);
                        }
                }
        }

        public void restore(ObjectInput in) throws ClassNotFoundException, java.io.IOException
        {
                // The byte is read only to keep the stream aligned with what serialize wrote.
                in.readByte(); // version code of the serialized data

                // The string is read only when the marker is STRING_TYPE_UTF. Any other marker
                // leaves mVersion as it was, which is null on a freshly built object.
                if (in.readByte() == STRING_TYPE_UTF)
                {
                        mVersion = in.readUTF();
                }

                byte numSystemIDs = in.readByte();
                systemIDs = new String[numSystemIDs];
                for (int i = 0; i < numSystemIDs; i++)
                {
                        systemIDs[i] = in.readUTF();
                }

                // A byte that matches no case leaves language unchanged. Only LANGUAGE_TYPE_UTF
                // reads further data from the stream.
                switch (in.readByte())
                {
                        case LANGUAGE_TYPE_NULL:
                                language = null;
                                break;
                        case LANGUAGE_TYPE_ENGLISH:
                                language = "English";
                                break;
                        case LANGUAGE_TYPE_JAPANESE:
                                language = "Japanese";
                                break;
                        case LANGUAGE_TYPE_UTF:
                                language = in.readUTF();
                                break;
                        case LANGUAGE_TYPE_ALL:
                                language = "All";
                                break;
                }

                // Here any marker other than STRING_TYPE_NULL is taken to mean that a root string
                // follows.
                if (in.readByte() != STRING_TYPE_NULL)
                {
                        root = in.readUTF();
                }

                // Reads the count and then the resources in the same order serialize wrote them.
                // The array is replaced, so any earlier resources are discarded.
                short numResourceNames = in.readShort();
                resources = new Resource[numResourceNames];
                String name, path;
                for (int i = 0; i < numResourceNames; i++)
                {
                        name = in.readUTF();
                        path = (in.readByte() == STRING_TYPE_NULL) ? null : in.readUTF();
                        resources[i] = new Resource(name, path);
                }
        }
}
