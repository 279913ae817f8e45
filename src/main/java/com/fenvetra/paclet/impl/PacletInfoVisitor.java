package com.fenvetra.paclet.impl;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MInteger;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MReal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.mexpr.MTypeset;
import com.fenvetra.mexpr.visitors.MExprVisitor;
import com.fenvetra.paclet.PacletInfoException;
import com.fenvetra.paclet.Utils;
import com.fenvetra.paclet.extension.Extension;
import com.fenvetra.paclet.extension.ExtensionFactory;

/**
 * This visitor is used to extract information from a Paclet(...) or PacletGroup(...) expression.
 * This information is returned in an array of {@link PacletInfo} objects.
 * <p>
 * If an error occurs while parsing the file being read
 * (such as incorrect syntax),
 * then instead of the fully populated PacletInfo, 
 * the {@link PacletInfoException} is stored in {@link #exc}.
 */
public class PacletInfoVisitor implements MExprVisitor {
  /**
   * Result of parsing a Paclet expression (an array with 1 value)
   * or a PacletGroup expression (an array with multiple values).
   */
  public PacletInfo pacletInfos[] = {};
  /**
   * If an error occurs while parsing the file being read
   * (such as incorrect syntax), the {@link PacletInfoException} is stored here.
   */
  public PacletInfoException exc;
  /**
   * The file being read
   */
  String location = null;
  /**
   * True until a Paclet(...) head has been seen; while true, the visited
   * expression is expected to be Paclet(...) or PacletGroup(...).
   */
  boolean isTopLevel = true;
  /**
   * {@link PacletInfo} object associated with current Paclet(...->... rules) expression
   */
  private PacletInfo thisPi;
  
  public PacletInfoVisitor(String location) {
    this.location = location;
  }
  
  /**
   * When the visitor is at the top level, an expression of the form Paclet(...) or PacletGroup(Paclet(...),Paclet(...),...)
   * is expected.
   * 
   * After that, it's either name -> ... rules in Paclet(...), or Paclet(...) expressions included in PacletGroup(...)
   * and in this case details are extracted by separate {@link PacletInfoVisitor} objects.
   * 
   * Returns true only for a Paclet(...) head, so that its rules are visited next.
   */
  public boolean visit(MNormal mnormal) {
    boolean ok = false;
    try {
      MExpr head = mnormal.head();
      if (isTopLevel) {
        // The head must be a symbol
        if (head instanceof MSymbol == false) throw new PacletInfoException(PacletInfoException.BAD_EXPRESSION, location);
        String headSymName = ((MSymbol)head).symbolName();
        if (headSymName.equals("Paclet")) {
          // Flipping this sends the rules that follow to the key handling below. PacletGroup never
          // flips it because its members are parsed by separate visitors.
          this.isTopLevel = false;
          // Exactly 1 paclet info
          pacletInfos = new PacletInfo[1];
          thisPi = new PacletInfo();
          pacletInfos[0] = thisPi;
          ok = true;
        } else if (headSymName.equals("PacletGroup")) {
          int noOfPaclets = mnormal.length();
          // PacletGroup() with no arguments yields an empty array and no error.
          pacletInfos = new PacletInfo[noOfPaclets];
          PacletInfoVisitor memberVisitor;
          PacletInfo[] memberInfos;
          for (int i = 0; i < noOfPaclets; i++) {
            // Each member of the group is parsed by its own visitor
            memberVisitor = new PacletInfoVisitor(this.location);
            // Each group member gets a fresh visitor, so it starts at top level and must itself be
            // Paclet(...). A non-normal member such as a string leaves that visitor's array empty,
            // and a nested PacletGroup yields one entry per member; either way the length check
            // below rejects it with BAD_PACLET_ELEMENT.
            mnormal.part(i + 1).accept(memberVisitor);
            if (memberVisitor.exc != null) throw memberVisitor.exc;
            memberInfos = memberVisitor.pacletInfos;
            if (memberInfos.length != 1) throw new PacletInfoException(PacletInfoException.BAD_PACLET_ELEMENT, location);
            pacletInfos[i] = memberInfos[0];
          }
        } else {
          throw new PacletInfoException(PacletInfoException.BAD_EXPRESSION, location);
        }
      } else {
        // Inside Paclet(...) every element must be a rule: key -> value
        if (head.sameQ(MExpr.RULEexpr) == false || mnormal.length() != 2) throw new PacletInfoException(PacletInfoException.BAD_EXPRESSION, location);
        MExpr lhs = mnormal.part(1);
        // Keys are matched on the printed form of the left side, accepting both the short and long
        // name. Unknown keys are skipped without error, and a repeated key overwrites the earlier
        // value.
        String lhsStr = lhs.toString();
        // LHS is the key name
        MExpr rhs = mnormal.part(2);
        // RHS is the value
        if (lhsStr.equals("N") || lhsStr.equals("Name")) {
          // A right side that is not a string fails the cast here. The ClassCastException is
          // caught below and wrapped with the file location, as are parse failures such as a
          // non-numeric BuildNumber.
          thisPi.name = ((MString)rhs).toJavaString();
        } else if (lhsStr.equals("V") || lhsStr.equals("Version")) {
          // Redundant quote marks seem to be present in the value token.
          thisPi.version = Utils.trimQuotes(rhs.toString());
        } else if (lhsStr.equals("E") || lhsStr.equals("Extensions")) {
          // The length is read before the head is checked, so a non-list right side with parts is
          // ignored rather than rejected.
          int arrLength = rhs.length();
          // Empty lists leave PacletInfo.extensions unchanged
          if (rhs.head().sameQ(MExpr.LISTexpr) && arrLength > 0) {
            // A second Extensions rule replaces the whole array from the first.
            thisPi.extensions = new Extension[arrLength];
            for (int i = 0; i < arrLength; i++) {
              thisPi.extensions[i] = ExtensionFactory.createExtension(rhs.part(i + 1), this.location);
            }
          }
        } else if (lhsStr.equals("D") || lhsStr.equals("Description")) {
          thisPi.description = ((MString)rhs).toJavaString();
        } else if (lhsStr.equals("R") || lhsStr.equals("Root")) {
          thisPi.root = ((MString)rhs).toJavaString();
        } else if (lhsStr.equals("CR") || lhsStr.equals("Creator")) {
          thisPi.creator = ((MString)rhs).toJavaString();
        } else if (lhsStr.equals("MV") || lhsStr.equals("MathematicaVersion")) {
          thisPi.mathematicaVersion = Utils.trimQuotes(rhs.toString());
        } else if (lhsStr.equals("IDR") || lhsStr.equals("InstallFromDocRequest")) {
          // Any value other than the exact text True is stored as FALSE.
          thisPi.installFromDocRequest = rhs.toString().equals("True") ? Boolean.TRUE : Boolean.FALSE;
        } else if (lhsStr.equals("BC") || lhsStr.equals("BackwardCompatible")) {
          thisPi.backwardCompatible = ((MString)rhs).toJavaString();
        } else if (lhsStr.equals("TH") || lhsStr.equals("Thumbnail")) {
          thisPi.thumbnailFile = ((MString)rhs).toJavaString();
        } else if (lhsStr.equals("U") || lhsStr.equals("URL")) {
          thisPi.url = ((MString)rhs).toJavaString();
        } else if (lhsStr.equals("SU") || lhsStr.equals("Support")) {
          thisPi.supportContact = ((MString)rhs).toJavaString();
        } else if (lhsStr.equals("P") || lhsStr.equals("Publisher")) {
          thisPi.publisher = ((MString)rhs).toJavaString();
        } else if (lhsStr.equals("LD") || lhsStr.equals("Loading")) {
          // Redundant quote marks seem to be present in the value token.
          String loadingValue = Utils.trimQuotes(rhs.toString());
          // Startup -> 1, Manual -> 3, None -> -1, anything else -> 2
          thisPi.loadingState = loadingValue.equalsIgnoreCase("Startup") ? PacletInfo.LOADINGSTATE_STARTUP :
              (loadingValue.equalsIgnoreCase("Manual") ? PacletInfo.LOADINGSTATE_MANUAL :
                (loadingValue.equalsIgnoreCase("None") ? PacletInfo.LOADINGSTATE_NONE :
                  PacletInfo.LOADINGSTATE_AUTOMATIC));
        } else if (lhsStr.equals("L") || lhsStr.equals("License")) {
          thisPi.licenseFile = ((MString)rhs).toJavaString();
        } else if (lhsStr.equals("CY") || lhsStr.equals("Copyright")) {
          thisPi.copyrightFile = ((MString)rhs).toJavaString();
        } else if (lhsStr.equals("PQ") || lhsStr.equals("Qualifier") || lhsStr.equals("PlatformQualifier")) {
          thisPi.qualifier = ((MString)rhs).toJavaString();
        } else if (lhsStr.equals("S") || lhsStr.equals("SystemID")) {
          // A single string is stored as a one-element array, so readers always see an array.
          if (rhs instanceof MString) {
            // Simple case: SystemID -> "MacOSX-x86-64",
            thisPi.systemIDs = new String[1];
            thisPi.systemIDs[0] = ((MString)rhs).toJavaString();
          } else {
            // List case: SystemID -> {"Windows", "Windows-x86-64"},
            int arrLength = rhs.length();
            // Empty lists leave PacletInfo.systemIDs unchanged
            if (rhs.head().sameQ(MExpr.LISTexpr) && arrLength > 0) {
              thisPi.systemIDs = new String[arrLength];
              for (int i = 0; i < arrLength; i++) {
                // Every list element must be a string; one that is not aborts the whole parse.
                thisPi.systemIDs[i] = ((MString)rhs.part(i + 1)).toJavaString();
              }
            }
          }
        } else if (lhsStr.equals("C") || lhsStr.equals("Category")) {
          // A string or a list of strings, read as the SystemID branch above reads them.
          if (rhs instanceof MString) {
            thisPi.categories = new String[] { ((MString)rhs).toJavaString() };
          } else if (rhs.head().sameQ(MExpr.LISTexpr) && rhs.length() > 0) {
            thisPi.categories = new String[rhs.length()];
            for (int i = 0; i < rhs.length(); i++) {
              thisPi.categories[i] = ((MString)rhs.part(i + 1)).toJavaString();
            }
          }
        } else if (lhsStr.equals("ID")) {
          thisPi.id = ((MString)rhs).toJavaString();
        } else if (lhsStr.equals("B") || lhsStr.equals("BuildNumber")) {
          thisPi.buildNumber = Integer.parseInt(Utils.trimQuotes(rhs.toString()));
        } else if (lhsStr.equals("IN") || lhsStr.equals("Internal")) {
          thisPi.isInternal = rhs.toString().equals("True");
        }
      }
    } catch (PacletInfoException pe){
      // The first failure ends this visit. The partly filled PacletInfo stays in pacletInfos, so
      // callers must check exc.
      exc = pe;
      ok = false;
    } catch (Exception e) {
      exc = new PacletInfoException("Error reading paclet information from " + this.location, e);
      ok = false;
    }
      
    // Only a Paclet(...) head returns true. Rule expressions and PacletGroup return false, so
    // their parts are not descended into by the caller's traversal.
    return ok;
  }
  
  public void visit(MString mstring) {}
  public void visit(MInteger minteger) {}  
  public void visit(MReal mreal) {}
  public void visit(MSymbol msymbol) {}
  public void visit(MTypeset mtypeset) {}
}
