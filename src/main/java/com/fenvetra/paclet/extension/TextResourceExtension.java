/*
 * Adds an alias, and an optional alias version, to the generic extension, reading them from an
 * Alias rule. The superclass handles the other keys, the root field, formatting and serialization.
 * This class adds its own part around each superclass call: after the superclass call when parsing
 * and formatting, and before it when serializing and restoring. The superclass constructor parses
 * the expression first, and this constructor then scans the same rules again, looking only at
 * Alias.
 */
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
 * The extension for a text resource paclet.
 */
public class TextResourceExtension extends GenericExtension
{
  /**
   * Null unless an Alias rule is present. aliasVersion is set only by the two-element list form of
   * that rule.
   */
  protected String alias;
  protected String aliasVersion;

  public static final String TREXT = "TextResource";
  public static final String TREXT_SHORT = "TR";
  public static final String DEFAULT_TR_ROOT = "TextResources";

  public static final String TREXT_ALIAS = "Alias";
  public static final String TREXT_ALIAS_SHORT = "A";

  private static final int SERIALIZATION_VERSION_CODE = 1;

  public TextResourceExtension()
  {
  }

  /**
   * Keys other than Alias are skipped here. An Alias value that is neither a string nor a
   * two-element list, such as a three-element list, is ignored and leaves alias null.
   */
  public TextResourceExtension(MNormal mn, String fileName) throws PacletInfoException
  {
    super(mn, fileName);

    try
    {
      int n = mn.length();
      for (int i = 2; i <= n; i++)
      {
        MExpr ruleMN = mn.part(i);
        // Every part after the name must be a Rule, otherwise MALFORMED_GEN_EXT_RULE.
        if (!ruleMN.head().sameQ(MExpr.RULEexpr))
        {
          throw new PacletInfoException(PacletInfoException.MALFORMED_GEN_EXT_RULE, fileName);
        }
        String key = Utils.trimQuotes(ruleMN.part(1).toString());
        MExpr ruleRHS = ruleMN.part(2);
        if (key.equals(TREXT_ALIAS_SHORT) || key.equals(TREXT_ALIAS))
        {
          if (ruleRHS instanceof MString)
          {
            alias = Utils.trimQuotes(ruleRHS.toString());
          }
          else if (ruleRHS.head().sameQ(MExpr.LISTexpr) && ruleRHS.length() == 2)
          {
            alias = Utils.trimQuotes(ruleRHS.part(1).toString());
            aliasVersion = Utils.trimQuotes(ruleRHS.part(2).toString());
          }
        }
      }
    }
    catch (PacletInfoException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new PacletInfoException(PacletInfoException.MALFORMED_GEN_EXT, fileName);
    }
  }

  /**
   * Get the root directory for the text resource paclet.
   * By default, this is TextResources.
   * 
   * @return the root directory
   */
  public String getRoot()
  {
    // Uses the root field of the superclass, falling back to "TextResources" instead of ".".
    return (root != null) ? root : DEFAULT_TR_ROOT;
  }

  public String getAlias()
  {
    return alias;
  }

  public String getAliasVersion()
  {
    return aliasVersion;
  }

  public void toFormattedString(StringBuffer sb, int indentLevel, boolean isShortForm)
  {
    super.toFormattedString(sb, indentLevel, isShortForm);

    if (getAlias() != null)
    {
      // Drops the last character the superclass wrote, adds the alias, and closes again with '}'.
      // For example, alias "x" with version "2" appends ,Alias->{"x","2"}. The long key is used
      // even when isShortForm is set; the constructor accepts it either way.
      sb.setLength(sb.length() - 1);
      sb.append(",Alias->");
      if (getAliasVersion() != null)
        sb.append("{\"").append(getAlias()).append("\",\"").append(getAliasVersion()).append("\"}");
      else
        sb.append("\"").append(getAlias()).append("\"");
      sb.append("}");
    }
  }

  /**
   * The class's own version byte and alias come before the superclass data, and restore reads them
   * in that order. The alias flag is 2 when aliasVersion follows the alias.
   */
  public void serialize(ObjectOutput out) throws IOException
  {
    out.writeByte(SERIALIZATION_VERSION_CODE);

    if (alias == null)
    {
      out.writeByte(0);
    }
    else
    {
      // The flag is 0 when there is no alias, 1 when only the alias is written, and 2 when the
      // alias and its version are written.
      out.writeByte(aliasVersion == null ? 1 : 2);
      out.writeUTF(alias);
      if (aliasVersion != null) out.writeUTF(aliasVersion);
    }

    super.serialize(out);
  }

  public void restore(ObjectInput in) throws ClassNotFoundException, java.io.IOException
  {
    if (in.readByte() != SERIALIZATION_VERSION_CODE)
    {
      throw new InvalidClassException("A TextResourceExtension object was stored in a format that is not compatible with this version of the PacletManager.");
    }

    // A flag of 1 reads only the alias, and a flag of 2 reads the alias and then the version,
    // matching the order serialize wrote them.
    byte aliasFlag = in.readByte();
    if (aliasFlag != 0)
    {
      alias = in.readUTF();
    }
    if (aliasFlag == 2)
    {
      aliasVersion = in.readUTF();
    }

    // The superclass data is read last because serialize wrote it after this class's own fields.
    super.restore(in);
  }
}
