/*
 * Keeps a set of paclet directories and the current kernel, system and language settings, builds a
 * PacletMultiCollection from them, and answers queries against it. The constructor stores the
 * settings, sets up java.util.logging from a logging.properties file beside the code source, turns
 * path strings into File objects and then calls restorePaclets. addPacletDirectory and
 * removePacletDirectory change extraPacletsDirs and swap in a rebuilt collection, so callers
 * should read it through getPacletCollection rather than keep an old reference. resolveDocResource
 * and createMessageURI look up candidate paclets through findPacletsForDocResource and use
 * pickExistingDocResource to keep only files that exist on disk.
 */
package com.fenvetra.paclet.client2;

import com.fenvetra.jlink.Expr;
import com.fenvetra.paclet.IPaclet;
import com.fenvetra.paclet.PacletException;
import com.fenvetra.paclet.Utils;
import com.fenvetra.paclet.client2.collection.PacletMultiCollection;
import com.fenvetra.paclet.extension.DocumentationExtension;
import com.fenvetra.paclet.extension.Extension;
import com.fenvetra.paclet.extension.KernelExtension;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class PacletManager
{
    /**
     * Replaced as a whole by restorePaclets, addPacletDirectory and removePacletDirectory; every
     * query reads it again through getPacletCollection.
     */
    private PacletMultiCollection paclets;
    /**
     * Full version string, for example "13.1" with patch level "0" gives "13.1.0"; used as the
     * kernel filter in getContexts and findPacletsForDocResource and passed to the collection.
     */
    private String                kernelVersion;
    private String                kernelVersionWithoutPatchLevel;
    private String                systemID;
    /**
     * Default language for getMainLink and restorePaclets; resolveDocResource and createMessageURI
     * take their own language argument, which hides this field.
     */
    private String                language;
    private boolean               isProtectedMode;
    private String                mathematicaInstallationDirectory;
    private File                  sharedPacletsDir;
    private File                  userPacletsDir;
    private File                  userSystemDocsDir;
    private File                  sharedSystemDocsDir;
    private File                  layoutDocsDir;
    private File[]                systemPacletsDirs;
    private File[]                applicationDirs;
    /**
     * Raw List of File objects. Membership uses File.equals, which compares path strings, so
     * addPacletDirectory and removePacletDirectory normalize a path before checking it.
     */
    private List                  extraPacletsDirs;
    public  static final String   pacletManagerVersion = "2.2.0";
    public  static final String   PACLETMANAGER_CONTEXT         = "PacletManager`";
    public  static final String   PACLETMANAGER_PACKAGE_CONTEXT = "PacletManager`Package`";
    private static Logger           logger   = Logger.getLogger( "com.fenvetra.paclet.client2.PacletManager" );

    public PacletManager( String kernelVersionWithoutPatchLevel,
                          String kernelVersionPatchLevel,
                          String systemID,
                          String language,
                          boolean isProtectedMode,
                          String mathematicaInstallationDirectory,
                          String sharedPacletsDirectory,
                          String userPacletsDirectory,
                          String extraPacletsLayoutDocsDirectory,
                          String[] systemPacletsDirectories,
                          String[] applicationDirectories,
                          String[] extraPacletsDirectories
                        )
    {
        // Joins the two version parts with a dot, for example "12.3" and "1" give "12.3.1".
        kernelVersion                        = kernelVersionWithoutPatchLevel + "." + kernelVersionPatchLevel;
        this.kernelVersionWithoutPatchLevel  = kernelVersionWithoutPatchLevel;
        this.systemID                        = systemID;
        this.language                        = language;
        this.isProtectedMode                 = isProtectedMode;
        this.mathematicaInstallationDirectory = FileUtils.safeCanonicalPath(new File(mathematicaInstallationDirectory));

        sharedPacletsDir     = new File( sharedPacletsDirectory);
        userPacletsDir       = new File( userPacletsDirectory);
        // Each SystemDocumentation folder sits directly under its paclets root; only the user one
        // is handed to the collection in restorePaclets.
        sharedSystemDocsDir  = new File( sharedPacletsDirectory, "SystemDocumentation");
        userSystemDocsDir    = new File( userPacletsDirectory,   "SystemDocumentation");
        // Setup the log manager.
        // Find the logging properties file in the folder holding this class's code source.
        String thisJavaPackagePath = getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
        try {
            // URL.getPath keeps percent escapes such as %20 for a space, and decoding restores the
            // real characters so File can find the folder; if decoding fails, the encoded path is
            // kept.
            thisJavaPackagePath = URLDecoder.decode(thisJavaPackagePath, "UTF-8");
        } catch(UnsupportedEncodingException e)
        {
        }

        // The code source location is the jar or class folder, so its parent is the folder
        // expected to hold logging.properties.
        File javaPackageFolder = new File( thisJavaPackagePath).getParentFile();
        // The property has to be set before readConfiguration, because that call reads the file
        // named by java.util.logging.config.file.
        System.setProperty( "java.util.logging.config.file", new File( javaPackageFolder, "logging.properties").getAbsolutePath());
        try {
            // A missing or unreadable file raises IOException, which is printed to standard
            // output; construction goes on without the file's settings.
            LogManager.getLogManager().readConfiguration();
        } catch(IOException e) {
            System.out.println( "exception reading config: " + e);
        }
        logger.info( "Creating PacletManager object");


        layoutDocsDir         = new File(extraPacletsLayoutDocsDirectory);


        // Each array has the same length and order as its input; a null input array throws
        // NullPointerException here.
        systemPacletsDirs = new File[systemPacletsDirectories.length];
        for (int i = 0; i < systemPacletsDirectories.length; i++ ) {
            systemPacletsDirs[i] = new File(systemPacletsDirectories[i]);
        }

        applicationDirs = new File[applicationDirectories.length];
        for (int i = 0; i < applicationDirectories.length; i++ ) {
            applicationDirs[i] = new File(applicationDirectories[i]);
        }

        // Kept as a growable list rather than an array because addPacletDirectory and
        // removePacletDirectory change it after construction.
        extraPacletsDirs = new ArrayList(extraPacletsDirectories.length);
        for (int i = 0; i < extraPacletsDirectories.length; i++ ) {
            extraPacletsDirs.add(new File(extraPacletsDirectories[i]));
        }

        // Has to run last, since restorePaclets reads every directory field set above, as well as
        // language and kernelVersion.
        restorePaclets();
    }
    
    public PacletMultiCollection getPacletCollection()
    {
        return paclets;
    }

    /**
     * includeRemote is passed straight to the collection, which decides whether remote paclets are
     * included in the expressions.
     */
    public Expr[] getPacletExpressions(boolean includeRemote)
    {
        return getPacletCollection().getExpressions(includeRemote);
    }

    public String addPacletDirectory(String pacletDirectory, String documentationDestination)
    {
        // The directory is normalized with MUtils.toCanonicalPath first, so the contains check
        // compares the same string form that an earlier call stored.
        pacletDirectory = MUtils.toCanonicalPath(pacletDirectory, documentationDestination);

        File pacletDir = new File(pacletDirectory);
        // A directory that is already listed leaves the collection unchanged and returns null; a
        // new one returns its normalized path.
        if (!extraPacletsDirs.contains(pacletDir)) {
            extraPacletsDirs.add(pacletDir);

            // The collection is given the complete extra list, not just the new entry, and the
            // clone it returns replaces the field.
            paclets = getPacletCollection().cloneAndRebuildExtra(
                (File[]) extraPacletsDirs.toArray(new File[extraPacletsDirs.size()]));
            return pacletDirectory;
        }
        return null;
    }

    public String removePacletDirectory(String pacletDirectory, String documentationDestination)
    {
        pacletDirectory = MUtils.toCanonicalPath(pacletDirectory, documentationDestination);

        File pacletDir = new File(pacletDirectory);
        // Mirrors addPacletDirectory: an unknown directory returns null without a rebuild, and a
        // known one is removed, the collection is rebuilt, and the normalized path is returned.
        if (extraPacletsDirs.contains(pacletDir)) {
            extraPacletsDirs.remove(pacletDir);

            paclets = getPacletCollection().cloneAndRebuildExtra(
                (File[]) extraPacletsDirs.toArray(new File[extraPacletsDirs.size()]));
            return pacletDirectory;
        }
        return null;
    }

    public static String getJavaVersion() {
	return System.getProperty( "java.version");
    }

    private static String checkExistence(File baseDir, String pacletName, String filename)
    {
        File file = new File(baseDir, pacletName + "/" + filename);
        if (file.exists() && !file.isDirectory()) {
            return file.getAbsolutePath();
        } else {
            return null;
        }
    }

    /**
     * Results are sorted by version through Utils. Each filter is named after the slot of
     * PacletCollection.findMatching that it fills; extensionURL is the location filter. The
     * internal filter: null means no filter, "True" means internal paclets only, and any other
     * string means non-internal paclets only.
     */
    public IPaclet[] findPaclets(String name,
                                 String version,
                                 String extensionURL,
                                 String systemID,
                                 String mmaVersion,
                                 String extName,
                                 String pacletContext,
                                 String creator,
                                 String publisher,
                                 String referencedVersion,  // unused
                                 String referencedName,     // unused
                                 String internal,
                                 boolean includeRemote)
    {
        ArrayList foundPaclets = new ArrayList();
        // Normalized with FileUtils.safeCanonicalPath so it can be compared with the locations the
        // collection holds; null means no location filter.
        if(extensionURL != null)
            extensionURL = FileUtils.safeCanonicalPath(new File( extensionURL));

        // Stays null when no internal filter is given; "True" gives TRUE, and any other string,
        // "False" or "" included, gives FALSE.
        Boolean internalBoolean = null;
        if (internal == null) {
            // no value
        } else {
            internalBoolean = internal.equals("True") ? Boolean.TRUE : Boolean.FALSE;
        }

        // In the collection's order: name, version, context, kernel version, system ID, extension
        // name, extension attribute (none), creator, publisher, internal flag, location.
        getPacletCollection().findMatching(foundPaclets, 
                                           name, 
                                           version, 
                                           pacletContext,
                                           mmaVersion, 
                                           systemID,
                                           extName, 
                                           null,
                                           creator,
                                           publisher,
                                           internalBoolean,
                                           extensionURL, 
                                           includeRemote ? PacletMultiCollection.SKIP_DOCS : PacletMultiCollection.ALL_COLLECTIONS);
        // The search above uses PacletMultiCollection.SKIP_DOCS when includeRemote is true and
        // ALL_COLLECTIONS otherwise; the matches are then ordered by Utils.sortPacletsByVersion.
        Utils.sortPacletsByVersion(foundPaclets);
        // Returns an empty array, not null, when nothing matches.
        return (IPaclet[]) foundPaclets.toArray(new IPaclet[foundPaclets.size()]);
    }

    public Expr[] findPacletExpressions(String name,
                                        String version,
                                        String extensionURL,
                                        String systemID,
                                        String mmaVersion,
                                        String extName,
                                        String pacletContext,
                                        String creator,
                                        String publisher,
                                        String referencedVersion,
                                        String referencedName,
                                        String internal,
                                        boolean includeRemote)
    {
        // Runs the same search with the same arguments in the same order, then converts each
        // paclet with toExpressionForm, so the result keeps the version order and length of
        // findPaclets.
        IPaclet[] paclets = findPaclets( name,
                                         version,
                                         extensionURL,
                                         systemID,
                                         mmaVersion,
                                         extName,
                                         pacletContext,
                                         creator,
                                         publisher,
                                         referencedVersion,
                                         referencedName,
                                         internal,
                                         includeRemote );
        Expr[] foundPacletExprs = new Expr[paclets.length];
        for (int i = 0; i < paclets.length; i++) {
            foundPacletExprs[i] = paclets[i].toExpressionForm();
        }
        return foundPacletExprs;
        
    }

    public IPaclet lookupPaclet(String namePaclet, String pacletPath)
    {
        // The key joins the name with the normalized path, so two spellings of the same folder
        // resolve to one entry; get returns null when no paclet has that key.
        String key = Utils.constructPacletKey( namePaclet, FileUtils.safeCanonicalPath(new File(pacletPath)));
        return getPacletCollection().get(key);
    }

    public Expr lookupPacletExpression(String namePaclet, String pacletPath)
    {
        IPaclet paclet = lookupPaclet(namePaclet, pacletPath);
        // A paclet that is not found gives null, not an empty expression.
        return (paclet == null)? null : paclet.toExpressionForm();
    }

    /**
     * Tries, in this order, the paclet name in the current language, the name in English, and then
     * each DocumentationExtension link base in the current language and in English. The first one
     * backed by an existing file gives "paclet:" plus that name. For example, with language
     * "French" and name "Foo", the order is Foo/French, Foo/English, then the link bases. Returns
     * null if nothing exists.
     */
    public String getMainLink(IPaclet paclet)
    {
        String name = paclet.getName();
        if (pickExistingDocResource(paclet.getDocResource(name, null, "", language, false)) != null) {
            return "paclet:" + name;
        }
        // The English retry is skipped when the language is already English, since it would repeat
        // the lookup above.
        if (! "English".equals(language) &&
            pickExistingDocResource(paclet.getDocResource(name, null, "", "English", false)) != null) {
            return "paclet:" + name;
        }

        // Extensions are checked in the order the paclet info gives them, and the first
        // documentation extension with an existing resource wins.
        Extension[] exts = paclet.getPacletInfo().getExtensions();
        for (int i = 0; i < exts.length; i++) {
            if (exts[i] instanceof DocumentationExtension) {
                DocumentationExtension docExt = (DocumentationExtension) exts[i];

                if (docExt.getLinkBase() != null &&
                    pickExistingDocResource(paclet.getDocResource(docExt.getLinkBase(), null, "", language, false)) != null) {
                    return "paclet:" + docExt.getLinkBase();
                }
                if (! "English".equals(language) &&
                    docExt.getLinkBase() != null &&
                    pickExistingDocResource(paclet.getDocResource(docExt.getLinkBase(), null, "", "English", false)) != null) {
                    return "paclet:" + docExt.getLinkBase();
                }  
            }
        }
        return null;
    }

    public String[] getContexts(IPaclet paclet)
    {
        ArrayList contexts = new ArrayList();
    
        // Only kernel extensions that match the running kernelVersion, systemID and language are
        // returned. Their contexts are joined in extension order and duplicates are kept; each
        // entry is cast to KernelExtension.
        List list = paclet.getExtension("Kernel", kernelVersion, systemID, language);
        for (Iterator i = list.iterator(); i.hasNext(); ) {
            KernelExtension kernelExt = (KernelExtension) i.next();
            String[] packageContexts = kernelExt.getContexts();
            for (int j = 0; j < packageContexts.length; j++) {
                contexts.add(packageContexts[j]);
            }
        }
        return (String[]) contexts.toArray(new String[contexts.size()]);
    }

    /**
     * Resolves a documentation link to a canonical file path, or null. At most one of linkBase and
     * context should be non-null; the assert checks this only when assertions are enabled.
     * Fallback order: the given language, then the context-derived link base, then English.
     */
    public String resolveDocResource(String linkBase,
                                     String resourceNameGlob,
                                     String context,
                                     String language,
                                     boolean strict,
                                     boolean includeRemote)
        throws PacletException,
               IOException
    {
        assert(linkBase == null || context == null);

        // An empty link base moves each argument one place, so the glob becomes the link base and
        // "" becomes the glob. For example, ("", "MyPkg") is retried as ("MyPkg", "").
        if( "".equals(linkBase) ) {
            return resolveDocResource( resourceNameGlob,
                                       "", 
                                       context, 
                                       language, 
                                       strict, 
                                       includeRemote);
        }
        // A context lookup targets a symbol page, so "Sym" becomes "ref/Sym". The reassigned glob
        // is also what the context fallback below receives.
        if (context != null) {
            resourceNameGlob = "ref/" + resourceNameGlob;
        }
        // Lookups use the long resource form from Utils.convertResourceNameToLongForm, while the
        // short glob is kept for the recursive fallbacks below.
        String expandedResourceName = Utils.convertResourceNameToLongForm(resourceNameGlob);
        
        System.out.println("linkBase, expandedResourceName");
        System.out.println(linkBase);
        System.out.println(expandedResourceName);

        // Candidates come sorted by version, so "first" below means first in that order.
        List list = findPacletsForDocResource( linkBase, 
                                               context, 
                                               expandedResourceName,
                                               language,
                                               strict,
                                               includeRemote);
        System.out.println("length matching: " + list.size() ); 

        // A remote paclet that installs on doc request takes precedence over the first local paclet.
        IPaclet firstLocalPaclet = null;
        boolean foundRemoteResourceThatServerProvides = false;
        // A single pass over the candidates finds the first local paclet and checks whether any
        // remote paclet is marked to install on a documentation request.
        for (Iterator i = list.listIterator(); i.hasNext(); ) {
            IPaclet paclet = (IPaclet) i.next();
            if (paclet.isRemote()) {
                if (paclet.getPacletInfo().isInstallFromDocRequest()) {
                    foundRemoteResourceThatServerProvides = true;
                }
            } else {
                if ( firstLocalPaclet == null) {
                    firstLocalPaclet = paclet;
                    
                }
            }
        }

        // When no such remote paclet is present, the first local paclet is checked here. The loop
        // below checks every local paclet again in list order, this one included, and also tries
        // the SystemDocs path rewrite.
        if ( firstLocalPaclet != null && !foundRemoteResourceThatServerProvides) {
            List docs = firstLocalPaclet.getDocResource(linkBase, context, expandedResourceName, language, strict);
            String existingDocResource = pickExistingDocResource(docs);
            if (existingDocResource != null) {
                return existingDocResource;
            }
        }
        for (int i = 0; i < list.size(); i++) {
            IPaclet paclet = (IPaclet)list.get(i);
            if (! paclet.isRemote()) {
                List docs = paclet.getDocResource(linkBase, context, expandedResourceName, language, strict);
                String existingDocResource = pickExistingDocResource(docs);
                if (existingDocResource != null) {
                    return existingDocResource;
                }
                
                // A name such as "SystemDocs_A_B_C_D" splits into more than four parts, giving
                // baseName "A" and dirName "B"; shorter names or other prefixes skip the rewrite.
                String[] nameParts = paclet.getName().split("_");
                if (nameParts.length > 4 && nameParts[0].equals("SystemDocs")) {
                    String baseName = nameParts[1];
                    String dirName  = nameParts[2];
                    // Docs under ReferencePages, Guides or Tutorials are left as they are; any
                    // other dirName has its documentation moved to a Documentation/baseName folder
                    // below it.
                    if (!dirName.equals("ReferencePages") && !dirName.equals("Guides") && !dirName.equals("Tutorials")) {
                        for (ListIterator j = docs.listIterator(); j.hasNext(); ) {
                            File sd = (File) j.next();
                            // replaceFirst treats dirName as a regular expression and the
                            // replacement as a template in which two backslashes become one. The
                            // doubled separator therefore gives a single backslash on Windows, and
                            // on Unix the resulting "//" is collapsed by File. For example,
                            // ".../B/x.nb" becomes ".../B/Documentation/A/x.nb". Only the first
                            // occurrence of dirName in the whole absolute path is replaced.
                            String newStr = sd.getAbsolutePath().replaceFirst( dirName,
                                dirName + File.separator + File.separator + "Documentation"
                                        + File.separator + File.separator + baseName );
                            // Replaces each entry of the docs list in place, so
                            // pickExistingDocResource sees the rewritten paths.
                            j.set(new File(newStr));
                        }
                        String sysDocResource = pickExistingDocResource(docs);
                        if (sysDocResource != null) {
                            return sysDocResource;
                        }
                    }
                }
            }
        }
        // Drops the last character of context, so "MyPkg`" becomes link base "MyPkg", and retries
        // with the "ref/"-prefixed glob. context must be non-empty here, or substring throws.
        if (context != null) {
            return resolveDocResource( context.substring(0, context.length() - 1),
                                       resourceNameGlob, 
                                       null,  
                                       language, 
                                       strict, 
                                       includeRemote);
        }
        // context is always null by this point, because a non-null context has already returned
        // above; a null language would throw here.
        if (! language.equals("English")) {
            return resolveDocResource( linkBase, 
                                       resourceNameGlob, 
                                       context, 
                                       "English", 
                                       strict, 
                                       includeRemote);
        }
        return null;
    }

    /**
     * Adds the running kernelVersion and systemID as filters on top of the caller's criteria, and
     * sorts the result by version so callers can prefer earlier entries.
     */
    private List findPacletsForDocResource( String linkBase,
                                            String contextName,
                                            String resourceName,
                                            String locale,
                                            boolean strict,
                                            boolean includeRemote)
    {
        ArrayList list = new ArrayList(5);
        getPacletCollection().findForDocResource( list, linkBase,  contextName, resourceName, locale, strict, kernelVersion, systemID, includeRemote);
        Utils.sortPacletsByVersion(list);
        return list;
    }

    public String createMessageURI(String context,
                                   String symbolName,
                                   String tag,
                                   String language)
    {
        String resourceType = null;
        // A missing or System` context searches the main documentation base under the link base
        // "WolframMathematica" and is then dropped. For example, ("System`", "Plot") is looked up
        // with context null.
        if (context == null || context.equals("System`")) {
            resourceType = "WolframMathematica";
            context = null;
        }

        String result;
        if (tag.equals("usage")) {
            result = pickExistingURI( resourceType, context, "ref/" + symbolName, language);
            if ((result == null) && (context != null)) {
                // Turns the context into a path, for example context "MyPkg`Sub`" and symbol "f"
                // give "ref/MyPkg/Sub/f".
                result = pickExistingURI( resourceType, context, "ref/" + context.replace('`', '/') + symbolName, language);
            }
        } else if ( ((context != null) && context.equals("Compatibility`") ||
                     ((resourceType != null) && resourceType.equals("Compatibility"))) &&
                    (tag.equals("obspkg") || tag.equals("newpkg"))) {
            // For obspkg or newpkg messages in Compatibility`, tries the upgrading guide first,
            // for example "Guides/Foo/FooUpgradingInformation", and then "Tutorials/Foo".
            result = pickExistingURI( "Compatibility", null, "Guides/" + symbolName + "/" + symbolName + "UpgradingInformation", language);
            if (result == null) {
                result = pickExistingURI( "Compatibility", null, "Tutorials/" + symbolName, language);
            }
        } else {
            // Message pages are tried from the most specific to the most general. For symbol "f"
            // and tag "argx" the order is ref/message/f/argx, then the context-path form, then
            // ref/message/General/argx in the same base, then in the main base, and finally f's
            // usage page.
            result = pickExistingURI( resourceType, context, "ref/message/" + symbolName + "/" + tag, language);
            if (result != null) {
                return result;
            }
            // look more 
            if (context != null) {
                result = pickExistingURI( resourceType, context, "ref/message/" + context.replace('`', '/') + symbolName + "/" + tag, language);
                if (result != null) {
                    return result;
                }
            }
            // look even more 
            result = pickExistingURI( resourceType, context, "ref/message/General/" + tag, language);
            if (result != null) {
                return result;
            } 

            result = pickExistingURI( "WolframMathematica", null, "ref/message/General/" + tag, language);
            if (result != null) {
                return result;
            } 

            // fall back to the symbol's usage page
            if (! symbolName.equals("General")) {
                result = createMessageURI( context, symbolName, "usage", language); 
                if (result != null) {
                    return result;
                }
            }

            // give up
        }
        // Every branch that finds nothing ends up here, and a non-English language, null included,
        // retries the whole search once in English.
        if (result != null) {
            return result;
        } else if (! "English".equals(language)) {
            return createMessageURI(context, symbolName, tag, "English");
        } else {
            return null;
        }
    }

    /**
     * Like resolveDocResource, but returns a paclet: URI instead of a file path, never strict and
     * never remote. The URI keeps the short resource name, while lookups use the long form.
     */
    private String pickExistingURI(String linkBase,
                                   String context,
                                   String docResourceFilename,
                                   String language)
    {
        String longDocResourceFilename = Utils.convertResourceNameToLongForm(docResourceFilename);
        List list = findPacletsForDocResource( linkBase,
                                               context,
                                               longDocResourceFilename,
                                               language,
                                               false,
                                               false);
        for (Iterator i = list.listIterator(); i.hasNext(); ) {
            IPaclet paclet = (IPaclet) i.next();
            if (! paclet.isRemote()) {
                List docs = paclet.getDocResource( linkBase,
                                                   context,
                                                   longDocResourceFilename,
                                                   language, false);
                String fn = pickExistingDocResource(docs);
                if (fn != null) {
                    // With no link base given, the URI prefix is the first documentation link base
                    // that actually holds the resource, or else the paclet name. If neither holds
                    // it, continue moves to the next paclet and skips the SystemDocs rewrite.
                    if (linkBase == null) {
                        Extension[] exts = paclet.getPacletInfo().getExtensions();
                        for (int e = 0; e < exts.length; e++) {
                            if (exts[e] instanceof DocumentationExtension) {
                                DocumentationExtension docExt = (DocumentationExtension) (exts[e]);
                                if (docExt.getLinkBase() != null &&
                                    pickExistingDocResource(paclet.getDocResource(docExt.getLinkBase(), null, longDocResourceFilename, language, false)) != null) {
                                    return "paclet:" + docExt.getLinkBase() + "/" + docResourceFilename;
                                }
                            }
                        }
                        if (pickExistingDocResource(paclet.getDocResource(paclet.getName(), null, longDocResourceFilename, language, false)) != null) {
                            return "paclet:" + paclet.getName() + "/" + docResourceFilename;
                        }  
                        continue;
                    } else {
                        // The main base takes no prefix, so "ref/f" gives "paclet:ref/f", while
                        // base "MyPkg" gives "paclet:MyPkg/ref/f".
                        if (linkBase.equals("WolframMathematica")) {
                            return "paclet:" + docResourceFilename;
                        } else {
                            return "paclet:" + linkBase + "/" + docResourceFilename;
                        }
                    }
                }
                // Same SystemDocs rewrite as in resolveDocResource, but the inserted folder is the
                // language instead of baseName, Notes is also excluded, and the URI uses dirName
                // as its link base.
                String[] nameParts = paclet.getName().split("_");
                if (nameParts.length > 4 && nameParts[0].equals("SystemDocs")) {
                    String dirName  = nameParts[2];
                    if (!dirName.equals("ReferencePages") && !dirName.equals("Guides") && !dirName.equals("Tutorials") && !dirName.equals("Notes")) {
                        for (ListIterator j = docs.listIterator(); j.hasNext(); ) {
                            File sd = (File) j.next();
                            String newStr = sd.getAbsolutePath().replaceFirst( dirName, 
                                                                               dirName + File.separator + File.separator + "Documentation"
                                                                                       + File.separator + File.separator + language );
                            j.set(new File(newStr));
                        }
                        String sysDocResource = pickExistingDocResource(docs);
                        if (sysDocResource != null) {
                            return "paclet:" + dirName + "/" + docResourceFilename;
                        }
                    }
                }
            }
        }
        return null;
    }

    public String[] getRestoreErrors()
    {
        // Copies the collection's restore errors into an array, which is empty when there were
        // none.
        return (String[]) getPacletCollection().getRestoreErrors().toArray(new String[0]);
    }
    
    /**
     * Builds a new collection from the current directory fields, so directories added through
     * addPacletDirectory are kept, because they live in extraPacletsDirs.
     */
    public void restorePaclets()
    {
        paclets = new PacletMultiCollection( userPacletsDir,
                                             userSystemDocsDir,
                                             layoutDocsDir,
                                             systemPacletsDirs,
                                             applicationDirs,
                                             (File[]) extraPacletsDirs.toArray(new File[extraPacletsDirs.size()]),
                                             language,
                                             kernelVersion );
    }
    
    /**
     * Returns the normalized path of the first entry that exists, in list order. File entries and
     * file: URLs are checked, and other URL protocols or object types are passed over. An empty
     * list, or one with no existing entry, gives null.
     */
    private String pickExistingDocResource(List docs)
    {
        Iterator i = docs.iterator();
        while( i.hasNext()) {
            Object obj = i.next();
            if( obj instanceof File) {
                File f = (File)obj;
                if( f.exists() ) {
                    return FileUtils.safeCanonicalPath(f);
                }
            } else if( obj instanceof URL) {
                URL url = (URL)obj;
                if( url.getProtocol().toLowerCase().equals("file")) {
                    File f = new File(url.getPath());
                    if( f.exists() ) {
                        return FileUtils.safeCanonicalPath(f);
                    }
                }
            }
        }
        return null;
    }

    private static int stringHash(String s)
    {
        int h = 0;
        char sArray[] = s.toLowerCase().toCharArray();
        for (char c : sArray){ h = 31*h + c; }
        return Math.abs(h);
    }
}
