package com.fenvetra.paclet.extension;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.paclet.PacletInfoException;
import com.fenvetra.paclet.Utils;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * FrontEnd extension.
 */
public class FrontEndExtension extends GenericExtension
{

    // protected so that subclasses can set it too
    protected boolean prepend = false;

    /** Long Textual name for frontend extension */
    public static final String FEEXT = "FrontEnd";
    /** Textual name for frontend application extension */
    public static final String FEEXT_SHORT = "FE";
    /** Long Textual name for prepend extension option */
    public static final String FEEXT_PREPEND = "Prepend";
    /** Textual name for prepend extension option */
    public static final String FEEXT_PREPEND_SHORT = "P";

    /** The default FrontEnd root */
    public static final String DEFAULT_FE_ROOT = "FrontEnd";

    // ID for serialization in latest version of FrontEnd Extension
    private static final int SERIALIZATION_VERSION_CODE = 2;

    /*
     * Default constructor used for serialization.
     */
    public FrontEndExtension() {}

    /**
     * Constructs from validated paclet expr.
     * @throws PacletInfoException if a problem is encountered while traversing the expression.
     */
    public FrontEndExtension(MNormal source, String pacletInfoSource) throws PacletInfoException
    {
        // The superclass constructor handles the shared options first. This loop then looks only
        // at Prepend, although a non-rule element still raises MALFORMED_GEN_EXT_RULE here.
        super(source, pacletInfoSource);
        try {
            int n = source.length();
            for (int i = 2; i <= n; i++)
            {
                MExpr expr = source.part(i);
                if (!expr.head().sameQ(MExpr.RULEexpr)) throw new PacletInfoException(PacletInfoException.MALFORMED_GEN_EXT_RULE, pacletInfoSource);
                String str = Utils.trimQuotes(expr.part(1).toString());
                MExpr val = expr.part(2);
                // Prepend becomes true only when the value's text is exactly "True", and any other
                // value leaves it false.
                if (str.equals(FrontEndExtension.FEEXT_PREPEND) || str.equals(FrontEndExtension.FEEXT_PREPEND_SHORT))
                    prepend = val.toString().equals("True");
            }
        } catch (PacletInfoException e) {
            throw e;
        } catch (Exception e) {// something unexpected
            // Unexpected failures while scanning become MALFORMED_GEN_EXT.
            throw new PacletInfoException(PacletInfoException.MALFORMED_GEN_EXT, pacletInfoSource);
        }
    }

    /**
     * Returns the root for this extension.  It defaults to the "FrontEnd".
     * @return String  a non-<code>null</code> root
     */
    public String getRoot()
    {
        // An unset root means "FrontEnd" instead of the superclass default.
        return root != null ? root : DEFAULT_FE_ROOT;
    }

    /**
     * Defaults to false when the option is absent.
     */
    public boolean isPrepend()
    {
        return prepend;
    }
    
    /**
     * The superclass output must end in '}', because that brace is replaced so the Prepend option
     * goes inside the list. The long option name is always written, even in short form, and the
     * parser accepts both names.
     */
    public void toFormattedString(StringBuffer buf, int level, boolean isShortForm)
    {
        super.toFormattedString(buf, level, isShortForm);
        if (isPrepend()) {
            buf.setLength(buf.length()-1);
            buf.append(",Prepend->True}");
        }
    }

    // override to store any additional fields
    public void serialize(ObjectOutput out) throws IOException
    {
        // write version ID
        out.writeByte(SERIALIZATION_VERSION_CODE);

        //Now implement serialization of any fields of this class first.
        out.writeBoolean(prepend);

        // then call super class implementation
        super.serialize(out);
    }

    // override to restore any additional fields
    public void restore(ObjectInput in) throws ClassNotFoundException, IOException
    {
        // read version ID and make sure it is what we are expecting
        int versionID = in.readByte();
        // This version code is separate from any code the superclass checks inside its own
        // restore.
        if (versionID != SERIALIZATION_VERSION_CODE)
            throw new InvalidClassException("A FrontEndExtension object was stored in a format"+
                                            " that is not compatible with this version of the PacletManager.");
        // This is read before super.restore, mirroring serialize, which writes prepend right after
        // the version byte and before the superclass data.
        prepend = in.readBoolean();

        // then call super class implementation
        super.restore(in);
    }

}
