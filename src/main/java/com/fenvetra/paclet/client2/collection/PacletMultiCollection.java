package com.fenvetra.paclet.client2.collection;

import com.fenvetra.jlink.Expr;
import com.fenvetra.paclet.IPaclet;
import com.fenvetra.paclet.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * The class that holds the Paclet data currently in core. 
 * Since the data may live in several different subcollections, 
 * this class is responsible for maintaining the order in which 
 * searches are made and results returned.
 */
public class PacletMultiCollection 
{
	private LayoutDocsPacletCollection[] layoutDocsPCs;
	private MemoryPacletCollection layoutPC, legacyPC, userPC, extraPC;
	private boolean wasRebuilt = false;
	private String language;
	private ArrayList restoreErrors = new ArrayList();

	private static Logger logger = Logger.getLogger("com.fenvetra.paclet.client2.collection.PacletMultiCollection");

	// return codes for remove
	public static final int NOT_PRESENT = 0, SUCCESSFULLY_REMOVED = 1, CANNOT_BE_REMOVED_LAYOUT = 3;
	// constants for findMatching flags options
	public static final int ALL_COLLECTIONS = 0, SKIP_DOCS = 1, SKIP_EXTRA = 2, ONLY_EXTRA = 5;
	
	public PacletMultiCollection(File userPaclets, File userSystemDocsDir, File layoutDocsDir, File[] layoutSubdirs, File[] legacySubdirs, File[] extraSubdirs, 
			String language, String kernelVersion)
	{
		// Any failure, including an Error, is logged and recorded in restoreErrors instead of
		// propagating. Fields that restore had not yet assigned stay null, so callers should
		// inspect getRestoreErrors.
		try {
			restore(userPaclets, userSystemDocsDir, layoutDocsDir, layoutSubdirs, legacySubdirs, extraSubdirs, language, kernelVersion);
		} catch (Throwable t) { // if something goes wrong we should log it but continue
			String message = "Serious error restoring or rebuilding paclet data: " + t;
			logger.warning(message);
			restoreErrors.add(message);
		}
	}

	/**
	 * Supports creating a copy of a PMC
	 * @param toClone PMC to clone
	 */
	private PacletMultiCollection(PacletMultiCollection toClone) {
		// The copy shares these collection objects with the original, and only the field a clone
		// method replaces gets a fresh collection. restoreErrors starts as a new empty list, so
		// the original's errors are not carried over.
		userPC = toClone.userPC;
		layoutDocsPCs = toClone.layoutDocsPCs;
		layoutPC = toClone.layoutPC;
		legacyPC = toClone.legacyPC;
		extraPC = toClone.extraPC;
		language = toClone.language;
		wasRebuilt = false;
		
	}
	
	public void add(IPaclet p)
	{
		userPC.add(p);
	}
	
	public void addDoc(IPaclet p)
	{
	}
	
	public void addExtra(IPaclet p)
	{
		extraPC.add(p);
	}
	
	public int remove(IPaclet p)
	{
		// The removable collections are tried in order, stopping at the first that held the
		// paclet. Only if none did does it report whether the key belongs to a layout or doc
		// collection.
		boolean wasRemoved = userPC.remove(p);
		if (!wasRemoved) wasRemoved = legacyPC.remove(p);
		if (!wasRemoved) wasRemoved = extraPC.remove(p);
		if (wasRemoved) return SUCCESSFULLY_REMOVED;
		// layout Paclets can't be removed
		String key = Utils.constructPacletKey(p);
		if (layoutPC.get(key) != null)
		{
			return CANNOT_BE_REMOVED_LAYOUT;
		}
		// or doc Paclets
		for (int i = 0; i < layoutDocsPCs.length; i++)
		{
			if (layoutDocsPCs[i].get(key) != null)
			{
				return CANNOT_BE_REMOVED_LAYOUT;
			}
		}
		return NOT_PRESENT;
	}

	/**
	 * Collects the Paclets matching a doc resource into unsortedPs.
	 * @param unsortedPs list that receives the results
	 * @param allowInstalledToFailHere if true, only the layout and doc collections are searched
	 */
	public void findForDocResource(List unsortedPs, String linkBase, String hyperlinkPrefix, String localizedPageName, 
			String language, boolean noLanguageSymbolsOk, String mathematicaVersion, String systemID, boolean allowInstalledToFailHere)
	{
		// Docs and layout are always searched, and the installed collections (user, legacy, extra)
		// only when allowInstalledToFailHere is false. Results are appended in that order.
		for (int i = 0; i < layoutDocsPCs.length; i++) { 
			layoutDocsPCs[i].findForDocResource(unsortedPs, linkBase, hyperlinkPrefix, localizedPageName, language, noLanguageSymbolsOk, mathematicaVersion, systemID);
		}
		layoutPC.findForDocResource(unsortedPs, linkBase, hyperlinkPrefix, localizedPageName, language, noLanguageSymbolsOk, mathematicaVersion, systemID);
		if (!allowInstalledToFailHere) {
			userPC.findForDocResource(unsortedPs, linkBase, hyperlinkPrefix, localizedPageName, language, noLanguageSymbolsOk, mathematicaVersion, systemID);
			legacyPC.findForDocResource(unsortedPs, linkBase, hyperlinkPrefix, localizedPageName, language, noLanguageSymbolsOk, mathematicaVersion, systemID);
			extraPC.findForDocResource(unsortedPs, linkBase, hyperlinkPrefix, localizedPageName, language, noLanguageSymbolsOk, mathematicaVersion, systemID);
		}
	}
	
	/**
	 * Collects the matching Paclets into unsortedPs.
	 * @param unsortedPs list that receives the results
	 * @param flags bit flags for collections to be skipped
	 */
	public void findMatching(List unsortedPs, String pacletName, String version, String context, 
			String mmaVersion, String systemID, String extName, String extAttr, 
			String creator, String publisher, Boolean internal, String location,
			int flags)
	{
		if ((flags & SKIP_DOCS) == 0) {
			for (int i = 0; i < layoutDocsPCs.length; i++)
			{ 
				layoutDocsPCs[i].findMatching(unsortedPs, pacletName, version, context, mmaVersion, systemID, extName, extAttr, creator, publisher, internal, location);
			}
		}
		
		// Only the exact value ONLY_EXTRA skips the user, layout and legacy collections, because
		// it is compared with == rather than tested as a bit. With ONLY_EXTRA (5), 5 & SKIP_DOCS
		// is 1, so docs are skipped, and 5 & SKIP_EXTRA is 0, so extraPC is still searched.
		if (flags != ONLY_EXTRA)
		{
			userPC.findMatching(unsortedPs, pacletName, version, context, mmaVersion, systemID, extName, extAttr, creator, publisher, internal, location);
			layoutPC.findMatching(unsortedPs, pacletName, version, context, mmaVersion, systemID, extName, extAttr, creator, publisher, internal, location);
			legacyPC.findMatching(unsortedPs, pacletName, version, context, mmaVersion, systemID, extName, extAttr, creator, publisher, internal, location);
		}
		
		if ((flags & SKIP_EXTRA) == 0) {
			extraPC.findMatching(unsortedPs, pacletName, version, context, mmaVersion, systemID, extName, extAttr, creator, publisher, internal, location);
		}
	}

	/**
	 * Gets the paclet by its paclet key.
	 * 
	 * @param key
	 * @return
	 */
	public IPaclet get(String key)
	{
		// Lookup order is user, layout, legacy, extra, then the doc collections in language order.
		// The first hit wins, so a user paclet shadows a layout one with the same key.
		IPaclet p = userPC.get(key);
		if (p == null) {
			p = layoutPC.get(key);
		}
		if (p == null) {
			p = legacyPC.get(key);
		}
		if (p == null) {
			p = extraPC.get(key);
		}
		// the docs caches might contain it
		for (int i = 0; p == null && i < layoutDocsPCs.length; i++)
		{
			p = layoutDocsPCs[i].get(key);
		}
		return p; 
	}

	/**
	 * Gets the paclet by its qualified name.
	 * 
	 * @param qualifiedName
	 * @return
	 */
	synchronized public IPaclet getQualifiedName(String qualifiedName)
	{
		// This uses the same precedence as get(key).
		IPaclet p = userPC.getQualifiedName(qualifiedName);
		if (p == null) {
			p = layoutPC.getQualifiedName(qualifiedName);
		}
		if (p == null) {
			p = legacyPC.getQualifiedName(qualifiedName);
		}
		if (p == null) {
			p = extraPC.getQualifiedName(qualifiedName);
		}
		for (int i = 0; p == null && i < layoutDocsPCs.length; i++)
		{
			p = layoutDocsPCs[i].getQualifiedName(qualifiedName);
		}
		return p; 
	}
	
	/**
	 * Provides classic access to this data that returns all the PacletInfo data
	 * as Mathematica Expressions. It merges all the different underlying PCs together
	 * for this.
	 * <p>This can be useful if you want to persist this data on the Mathematica side.
	 * @param includeDocs whether to also include the data of the doc collections
	 * @return all the PacletInfo MExpressions
	 */
	public Expr[] getExpressions(boolean includeDocs)
	{
		// The capacity is only a sizing hint, and the list grows as needed.
		ArrayList expressions = new ArrayList(includeDocs ? 10000 : 500);
		userPC.getExpressions(expressions);
		layoutPC.getExpressions(expressions);
		legacyPC.getExpressions(expressions);
		extraPC.getExpressions(expressions);
		if (includeDocs) {
			for (int i = 0; i < layoutDocsPCs.length; i++) {
				layoutDocsPCs[i].getExpressions(expressions);
			}
		}
		return (Expr[])expressions.toArray(new Expr[expressions.size()]);
	}
	
	/**
	 * Whether we have a transient Paclet, i.e., a Paclet that can be used
	 * by Mathematica but is not installed
	 * @param key the PacletInfo key
	 * @return true if this Paclet is in extraPC
	 */
	public boolean isTransient(String key)
	{
		return extraPC.get(key) != null;
	}

	
	/**
	 * Returns a clone of this PMC, the only difference being it has a new legacyPC
	 * @param legacySubDirs
	 * @return PMC w/ updated legacyPC
	 */
	public PacletMultiCollection cloneAndRebuildLegacy(File[] legacySubDirs) {
		PacletMultiCollection pmc = new PacletMultiCollection(this);
		pmc.legacyPC = new MemoryPacletCollection();
		// The rebuilt collection's errors are not added to the clone's restoreErrors.
		pmc.legacyPC.rebuild(legacySubDirs, new ArrayList(0));
		return pmc;
	}
	
	/**
	 * Returns a clone of this PMC, the only difference being it has a new extraPC
	 * @param extraSubdirs new extra paclets to add to the new PacletMultiCollection
	 * @return PMC w/ updated extraPC
	 */
	public PacletMultiCollection cloneAndRebuildExtra(File[] extraSubdirs) {
		PacletMultiCollection pmc = new PacletMultiCollection(this);
		pmc.extraPC = new MemoryPacletCollection();
		pmc.extraPC.rebuild(extraSubdirs, new ArrayList(0));
		return pmc;
	}
	
	public ArrayList getUserPaclets(String mmaVersion, String systemID)
	{
		ArrayList r = new ArrayList();
		userPC.findMatching(r, null, null, null, mmaVersion, systemID, null, null, null, null, Boolean.FALSE, null);
		legacyPC.findMatching(r, null, null, null, mmaVersion, systemID, null, null, null, null, Boolean.FALSE, null);
		extraPC.findMatching(r, null, null, null, mmaVersion, systemID, null, null, null, null, Boolean.FALSE, null);
		// any of these results that match a layout Paclet should be removed
		ArrayList temp = new ArrayList();
		// This drops every user, legacy or extra result whose name also matches a layout paclet
		// for the same mmaVersion and systemID. The iterator's remove keeps the loop valid, and temp
		// only needs clearing after a hit because it stays empty otherwise.
		for (Iterator ri = r.iterator(); ri.hasNext(); )
		{
			IPaclet p = (IPaclet)ri.next();
			layoutPC.findMatching(temp, p.getName(), null, null, mmaVersion, systemID, null, null, null, null, Boolean.FALSE, null);
			if (temp.size() > 0)
			{
				ri.remove();
				temp.clear();
			}
		}
		return r;
	}
	
	private void restore(File userPaclets, File userSystemDocsDir, File layoutDocsDir, File[] layoutSubdirs, File[] legacySubdirs, File[] extraSubdirs,
			String language, String kernelVersion)
	{
		long start = System.currentTimeMillis();
		logger.info("Restoring Paclet data from disk.");
		restoreErrors.clear();

		// first handle the PacletDocumentation.  Load all the ones for known/matching languages.
		ArrayList pacletDocPCs = new ArrayList(2);
		String[] docLanguages;
		// Doc collections are searched in this array order: the requested language first, then
		// English as the fallback. English alone needs only one entry, and language must be
		// non-null.
		if (language.equals("English")) docLanguages = new String[] { "English" };
		else docLanguages = new String[] { language, "English" };
		
		for (int i = 0; i < docLanguages.length; i++)
		{
			File docFile = new File(layoutDocsDir, docLanguages[i]);
			if (!docFile.exists()) continue;
			// The file checked is PacletInfo.db, but the collection is opened from the same
			// directory with the base name PacletInfo, without the suffix. A failure to open one
			// doc collection is logged and skipped, and the others are kept.
			File pacletInfoDB = new File(docFile, "PacletInfo.db");
			if (pacletInfoDB.exists()) {
				try {
					logger.info("Reading doc paclet data from " + pacletInfoDB);
					LayoutDocsPacletCollection docPC = new LayoutDocsPacletCollection(new File(docFile, "PacletInfo"));
					pacletDocPCs.add(docPC);
				} catch (Throwable t) {
					logger.warning("Error reading jdbm file from "+docFile+". Exception was: "+t);
				}
			} else {
				logger.warning("Dir "+docFile+" has no PacletInfo.db file; it will be skipped.");
			}
		}
		layoutDocsPCs = (LayoutDocsPacletCollection[])pacletDocPCs.toArray(new LayoutDocsPacletCollection[pacletDocPCs.size()]);
		logger.info("Rebuilding userPC from PacletInfo.m files");
		// SystemDocumentation is excluded from the userPC
		ArrayList excludeFiles = new ArrayList(1);
		// The SystemDocumentation directory under userPaclets is kept out of the user collection.
		excludeFiles.add(new File(userPaclets, "SystemDocumentation"));
		userPC = new MemoryPacletCollection();
		userPC.rebuild(new File[]{userPaclets}, excludeFiles);
		restoreErrors.addAll(userPC.getRebuildErrors());
		wasRebuilt = true;
		logger.info("Finished rebuilding userPC");
		// rebuild the layoutPC
		logger.info("Rebuilding layoutPC from PacletInfo.m files");
		layoutPC = new MemoryPacletCollection();
		layoutPC.rebuild(layoutSubdirs, new ArrayList(0));
		restoreErrors.addAll(layoutPC.getRebuildErrors());
		wasRebuilt = true;
		logger.info("Finished rebuilding layoutPC");

		// rebuild legacyPC
		legacyPC = new MemoryPacletCollection();
		legacyPC.rebuild(legacySubdirs, new ArrayList(0));
		restoreErrors.addAll(legacyPC.getRebuildErrors());
		// rebuild extraPC
		extraPC = new MemoryPacletCollection();
		extraPC.rebuild(extraSubdirs, new ArrayList(0));
		restoreErrors.addAll(extraPC.getRebuildErrors());
		
		logger.info("Finished deserializing or rebuilding local Paclets. Elapsed millis: "+(System.currentTimeMillis() - start));
	}

	public boolean wasRebuilt()
	{
		return wasRebuilt;
	}

	public ArrayList getRestoreErrors()
	{
		return restoreErrors;
	}
}
