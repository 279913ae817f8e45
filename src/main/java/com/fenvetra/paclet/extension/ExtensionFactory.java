package com.fenvetra.paclet.extension;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.paclet.PacletInfoException;
import com.fenvetra.paclet.Utils;

/**
 * Factory for extension creation.
 */
public class ExtensionFactory
{
    /**
     * Creates a typed extension object from a validated extension expression.
     * @param expr the extension expression.
     * @param source the PacletInfo context.
     * @exception PacletInfoException if there are inconsistencies in the extension
     */
    public static Extension createExtension(MExpr expr, String source) throws PacletInfoException
    {
        Extension result = null;
        String name = null;
        // Anything other than a normal expression is rejected with MALFORMED_EXTENSION.
        if (!(expr instanceof MNormal)) throw new PacletInfoException(PacletInfoException.MALFORMED_EXTENSION, source);
        MNormal exprn = (MNormal)expr;
        MExpr head = exprn.getHead();
        int n = exprn.length();
        // The expression must be a non-empty list, and any other head or an empty list also gives
        // MALFORMED_EXTENSION.
        if (head.sameQ(MExpr.LISTexpr) && n > 0)
        {
            // Element 0 is the extension name, matched case-sensitively. Unrecognized names become
            // a GenericExtension, so the result is never null.
            name = Utils.trimQuotes(exprn.getElem(0).toString());
            if (name.equals(DocumentationExtension.DOCEXT) || name.equals(DocumentationExtension.DOCEXT_SHORT))
                result = new DocumentationExtension(exprn, source);
            else if (name.equals("Kernel") || name.equals("K") ||
                     name.equals("Application"))
                result = new KernelExtension(exprn, source);
            else if (name.equals("Resource") || name.equals("R"))
                result = new ResourceExtension(exprn, source);
            else if (name.equals(FrontEndExtension.FEEXT) || name.equals(FrontEndExtension.FEEXT_SHORT))
                result = new FrontEndExtension(exprn, source);
            else if (name.equals("Demonstration") || name.equals("DM"))
                result = new DemonstrationExtension(exprn, source);
            else if (name.equals(TextResourceExtension.TREXT) || name.equals(TextResourceExtension.TREXT_SHORT))
                result = new TextResourceExtension(exprn, source);
            else
            // generic extension
                result = new GenericExtension(exprn, source);
        }
        else
            throw new PacletInfoException(PacletInfoException.MALFORMED_EXTENSION, source);
        return result;
    }

}
