package com.fenvetra.paclet.extension;

import com.fenvetra.paclet.PacletInfoException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Base class for extension hierarchy 
 */
public abstract class Extension
{
    /** Extension Resource */
    public static class Resource {
        /** Resource name */
        String name;
        /** Resource path */
        String path;

        /**
         * A null path means no explicit path was given for this resource.
         */
        public Resource(String name, String path) {
            this.name = name;
            this.path = path;
        }
    }

    // String made available for language
    protected static final String ENGLISH = "English";
    protected static final String JAPANESE = "Japanese";
    protected static final String ALL = "All";

    // Language option type flags for serialization
    protected static final int LANGUAGE_TYPE_NULL    = 0;
    /**
     * These language tags are written by subclasses into stored streams. They must stay distinct
     * and keep their values, or stored data will restore to a different language.
     */
    protected static final int LANGUAGE_TYPE_ENGLISH = 1;
    protected static final int LANGUAGE_TYPE_JAPANESE = 2;
    protected static final int LANGUAGE_TYPE_UTF     = 3;
    protected static final int LANGUAGE_TYPE_ALL    = 4;

    // Generic string option type flags for serialization
    protected static final int STRING_TYPE_NULL = 0;
    /**
     * A shared tag pair for optional strings, where the UTF tag means a writeUTF string follows.
     */
    protected static final int STRING_TYPE_UTF  = 1;

    // common values
    static final protected String[] EMPTY_STRING_ARRAY = new String[0];

    /** Get Extension name */
    public abstract String getName();
    
    /**
     * If this extension applies to a specific range of Mathematica versions then this specifies the 
     * Mathematica version range.
     * @return method returns the minimum version of Mathematica that must be installed to install this extension or <code>null</code>.
     */
    public String getMathematicaVersion()
    {
        // Null means the extension has no version restriction.
        return null;
    }
    
    /**
     * If this extension applies only to specific systemIDs then this specifies those systemIDs where this
     * extension applies and can be installed. This allows for a paclet to for example have Kernel extension
     * only on specific systemIDs like "Windows-x86-64" but also allow to have for example Documentation
     * extension that can be used on other systemIDs or any systemID.
     * @return array containing zero or more systemID. If zero then this is considered applicable to all systemIDs
     */
    public String[] getSystemIDs()
    {
        // The array has no elements to alter, so the one instance is returned to every caller.
        return EMPTY_STRING_ARRAY;
    }
    
    /** 
     * Returns the language the extension is meant to be provided in or <code>null</code> if either
     * multiple languages are supported or the language is independent.
     * @return String                      A non-<code>null</code> String naming the language 
     *                                     the extension is meant to be used with, or <code>null</code>
     *                                     if either multiple languages are supported or the language is
     *                                     independent.
     */
    public String getLanguage()
    {
        // Null means the extension supports several languages or is language-independent.
        return null;
    }

    /**
     * Returns the root for this extension.  It defaults to ".".
     * @return String  a non-<code>null</code> root
     *
     */
    public String getRoot()
    {
        // Subclasses such as the documentation and front end extensions replace this default with
        // their own directory name.
        return ".";
    }

    /**
     * Attach the extension.
     */
    public abstract void attach();

    /**
     * Validate the extension.  Does nothing by default.
     * @throws PacletInfoException if there is any problem.
     */
    public void validate() throws PacletInfoException {}

    /**
     * If this is a ResourceExtension or DocumentationExension, then something has to be done only with the 
     * resources, then this returns the specified resources.  The default implementation returns 
     * an empty array.
     * @return array of local resource names, or an empty String array
     */
    public String[] getResourceNames()
    {
        return EMPTY_STRING_ARRAY;
    }

    /**
     * If this is a DocumentationExension this will return the complete resource and fragment string
     * for the given literal resource name.  The default implementation returns <code>null</code>.
     * @param localResourceName  a (String) local resource name or ""
     * @return the complete resource and fragment string or <code>null</code>.
     */
    public String getResourcePath(String localResourceName)
    {
        return null;
    }

    /**
     * Returns the String representation of this extension object.
     * <p/>FormattedString represents this extension in standard form.
     *
     * @return String  String representation of this object, never <code>null</code>.
     */
    public String toString()
    {
        // Always uses the long option names at level 0.
        StringBuffer buf = new StringBuffer();
        toFormattedString(buf, 0, false);
        return buf.toString();
    }

    /**
     * Get String for this extension object.
     * <p/>Note that the string might be rather lengthy in the case of an extension object with
     * many options set.
     *
     * @param buf The StringBuuffer where this extension object should be formatted and placed.
     * @param level The indental level
     * @param isShortForm whether or not the extension should be formatted in short form, using
     *        short option names when appropriate
     */
    public abstract void toFormattedString(StringBuffer buf, int level, boolean isShortForm);

    /**
     * This method is invoked when this extension is stored.  It enables
     * extensions to store additional info particular to the extension.
     *
     * Important note:
     *    If you override this to store any additional info specific to the extension, you MUST make sure
     *    the same info is restored in the corresponding 'restore()' method.  >>Data is not checked<< when 
     *    it is restored so it's really really really really really important that the serializing is done 
     *    correctly!
     *
     * An extension must have all of its components serialized.  It must NOT store any data that is derived from
     * the initial 'components', attach() or validate().
     *
     * Note that not all data can be serialized. Such data MUST be recreated in in the extensions' validate()
     * or attach() method.
     *
     * @param out the output stream where the extension info is being streamed.
     */
    public abstract void serialize(ObjectOutput out) throws IOException;

    /**
     * This method is invoked when this extension is being restored.  It
     * enables extensions to restore any additional info that was stored by this extension.
     *
     * Important note:
     *    If you override this to store any additional info specific to the extension, you MUST make sure
     *    the same info is restored in the corresponding 'serialize()' method.  >>Data is not checked<< when 
     *    it is restored so it's really really really really really important that the serializing is done 
     *    correctly!
     *
     * An extension must have all of its components restored.  It must NOT restore any data that is derived from
     * the initial 'components', attach() or validate().
     *
     * Note that not all data can be serialized. Such data MUST be recreated in in the extensions' validate()
     * or attach() method.
     *
     * @param in the input stream from which the extension info is being read
     * @throws ClassNotFoundException if a class can not be deserialized correctly.
     * @throws IOException if there was a problem reading from the stream (ie. file not found).
     */
    public abstract void restore(ObjectInput in) throws ClassNotFoundException, IOException;

}
