/*
 * Reads a parsed paclet expression into one PacletInfo. The first MNormal visited must have head
 * Paclet or PacletObject; it creates the single result and enters level-one mode, where one
 * Association wrapper is accepted. After that, two-part Rule nodes set name, version or qualifier.
 * Any failure is stored in exc and the visit returns false.
 */
package com.fenvetra.paclet;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MInteger;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MReal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.mexpr.MTypeset;
import com.fenvetra.mexpr.visitors.MExprVisitor;

/**
 * Traverses a MNormal and extracts any Paclet information found in it into
 * an array of PacletInfo objects
 * 
 */
public class PacletInfoVisitor implements MExprVisitor {
	/**
	 * Stays empty until a Paclet or PacletObject head is seen, and then holds exactly one element.
	 */
	public PacletInfo[] pacletInfos = new PacletInfo[0];
	String location = null;
	boolean isTopLevel = true;
	boolean isLevel1 = false;

	private PacletInfo thisPi;
	public PacletInfoException exc;

	public PacletInfoVisitor(String location) {
		this.location = location;
	}

	
	public void visit(MTypeset p) {}			// atoms are ignored
	public void visit(MInteger i) {}
	public void visit(MReal r) {}
	public void visit(MString s) {}
	
	public void visit(MSymbol s) {
		/* nothing */
	} 

	/**
	 * Returns true only for the top-level head and the Association wrapper; Rule nodes and errors
	 * return false.
	 */
	public boolean visit(MNormal n) {
		boolean rc = false;
		try {
			MExpr head = n.head();

			if (isTopLevel) {
				if ( !(head instanceof MSymbol) ) throw new PacletInfoException(PacletInfoException.BAD_EXPRESSION, location);

				String topHead = ((MSymbol) head).symbolName();

				if ( topHead.equals(PacletInfo.PACLET) || topHead.equals(PacletInfo.PACLET_OBJECT) ) {
					isTopLevel = false;
					isLevel1 = true;
					pacletInfos = new PacletInfo[1];
					thisPi = new PacletInfo();
					pacletInfos[0] = thisPi;
					rc = true;
				}
				else throw new PacletInfoException(PacletInfoException.BAD_EXPRESSION, location);
			}

			else if (head.sameQ(MExpr.RULEexpr) && n.length() == 2) {
				isLevel1 = false;
				String key = n.part(1).toString();
				MExpr mValue = n.part(2);

				// Keys are matched in both symbol and quoted-string form, and unknown keys are
				// ignored. Version goes through toString and trimQuotes instead of an MString
				// cast, so a non-string value is accepted there.
				if (key.equals(PacletInfo.PACLET_NAME) || key.equals(PacletInfo.PACLET_NAME_QUOTED))
					thisPi.name = ((MString) mValue).toJavaString();
				else if (key.equals(PacletInfo.PACLET_VERSION) || key.equals(PacletInfo.PACLET_VERSION_QUOTED))
					thisPi.version = Utils.trimQuotes(mValue.toString());
				else if (key.equals(PacletInfo.PACLET_QUALIFIER) || key.equals(PacletInfo.PACLET_QUALIFIEROLD) || key.equals(PacletInfo.PACLET_QUALIFIER_QUOTED))
					thisPi.qualifier = ((MString) mValue).toJavaString();
			}

			else if (isLevel1 && head.sameQ(MExpr.ASSOCIATIONexpr)) {
				isLevel1 = false;
				rc = true;
			}
			else throw new PacletInfoException(PacletInfoException.BAD_EXPRESSION, location);
		}

		catch (PacletInfoException px) {
			exc = px;
			return false;
		}
		catch (Exception e) {			// aka not a PacletInfoException
			// Other errors, such as a non-string Name failing the cast, are wrapped together with
			// the location.
			exc = new PacletInfoException("Error reading paclet information from " + location, e);
			return false;
		}
		return rc;
	}
}
