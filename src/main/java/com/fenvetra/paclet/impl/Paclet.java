package com.fenvetra.paclet.impl;

import com.fenvetra.jlink.Expr;
import com.fenvetra.paclet.IPaclet;
import com.fenvetra.paclet.IPacletInfo;
import com.fenvetra.paclet.PacletException;
import com.fenvetra.paclet.PacletPacker;
import com.fenvetra.paclet.Utils;
import com.fenvetra.paclet.client2.FileUtils;
import com.fenvetra.paclet.extension.DocumentationExtension;
import com.fenvetra.paclet.extension.Extension;
import com.fenvetra.paclet.extension.KernelExtension;
import com.fenvetra.paclet.extension.LinkableExtension;
import com.fenvetra.paclet.extension.ResourceExtension;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * A Paclet object represents a paclet and provides access to
 * its contents and sub parts.
 * <p>
 * A paclet is a library that can contain any number of
 * resources that can be accessed from a Mathematica session.
 * <p>
 * The contents of a paclet may be packed into an archive file,
 * or may be in an unpacked directory structure.
 * <p>
 * A Paclet is constructed either from a paclet archive file, or
 * from a PacletInfo object and its location.
 * <p>
 * Documentation resources are only looked up in paclets that are
 * not packed.
 */
public class Paclet implements IPaclet {
  // Instance variables.
  protected IPacletInfo pacletInfo;
  protected String location;
  protected boolean isPacked; // Packed means a zip file of the paclet exists.
  protected boolean isRemote;

  private volatile int hashValue = 0;

  private static final String[] StringArrayType = new String[0];
  private static final List EMPTY_EXTENSION_LIST = new ArrayList(0);

  /** Version code of Paclet's current serialized form */
  private static final int SERIALIZATION_VERSION_CODE = 2;
  private static final long serialVersionUID = 7526472295622776147L;

  /**
   * Builds an uninitialized Paclet. This constructor is provided for the use of
   * methods that wish to read in the Paclet from a persistent form.
   */
  public Paclet() {}

  /**
   * Constructs a Paclet object by reading the paclet archive file whose name is
   * in the passed in String.
   *
   * @param pacletFileName The name of the paclet archive file to load.
   * @throws PacletException Thrown if there is a problem using the paclet file.
   */
  public Paclet(String pacletFileName) throws PacletException {
    this(new File(pacletFileName));
  } // Paclet ctor

  /**
   * Constructs a Paclet object by reading the paclet archive file specified by
   * the passed in File object.
   *
   * @param file The paclet archive file to load.
   * @throws PacletException Thrown if there is a problem using the paclet file.
   */
  public Paclet(File file) throws PacletException {
    try {
      // Set before the existence check; any failure below, including a missing file, is wrapped in
      // a PacletException naming the file.
      isPacked = true;
      if (!file.exists())
        throw new FileNotFoundException("Paclet archive file does not exist: "
                                        + file.getAbsolutePath());
      pacletInfo = PacletPacker.getPacletInfo(file);
      try {
        // Falls back to the absolute path when the canonical path cannot be resolved.
        location = file.getCanonicalPath();
      } catch (IOException e) {
        location = file.getAbsolutePath();
      }
      isRemote = false; // A paclet can't be remote if specified in this way.
    } catch (Exception e) {
      throw new PacletException("Error using paclet from file "
                                + file.getAbsolutePath() + ".", e);
    }
  } // Paclet ctor

  /**
   * Constructs an initialized, unpacked paclet object from a given PacletInfo
   * object and the location of the root of the entire Paclet.
   *
   * @param pacletInfo The PacletInfo object representing the Paclet.
   * @param location The location of the root of the Paclet; locations starting
   * with "http:" or "file:" are treated as remote.
   */
  public Paclet(IPacletInfo pacletInfo, String location) {
    this.pacletInfo = pacletInfo;
    this.location = location;
    isPacked = false;
    // The prefix check is case-insensitive, so "HTTP:" also counts as remote. A null location
    // throws NullPointerException.
    isRemote = location.toLowerCase().startsWith("http:")
               || location.toLowerCase().startsWith("file:");
  } // Paclet ctor

  public String getName() {
    return getPacletInfo().getName();
  }

  public String getVersion() {
    return getPacletInfo().getVersion();
  }

  public int getBuildNumber() {
    return getPacletInfo().getBuildNumber();
  }

  public String getDescription() {
    return getPacletInfo().getDescription();
  }

  public IPacletInfo getPacletInfo() {
    return pacletInfo;
  }

  public boolean isPacked() {
    return isPacked;
  }

  public String getRoot() {
    return getPacletInfo().getRoot();
  }

  public String getLocation() {
    return location;
  }

  public void setLocation(String location) {
    this.location = location;
    hashValue = 0;
  }

  public boolean isRemote() {
    return isRemote;
  }

  public boolean hasContext(String context) {
    Extension[] extensions = getExtensions();
    for (int i = 0; i < extensions.length; i++) {
      if (extensions[i] instanceof KernelExtension) {
        if (((KernelExtension) extensions[i]).hasContext(context))
          return true;
      }
    }
    return false; // Nope we didn't find a KernelExtension that provides what we want.
  }

  /**
   * A null argument acts as a wildcard. The paclet-level version and system checks run first, so a
   * mismatch there skips all extensions.
   */
  public List getExtension(String typeName, String mathematicaVersion,
                           String systemID, String language) {
    // Test simple matching of passed in mathVersion and systemID against the Paclet
    // itself and return empty list if no match.
    if (((mathematicaVersion != null) && !Utils.kernelVersionMatches(
        mathematicaVersion, getPacletInfo().getMathematicaVersion()))
        || ((systemID != null)
        && !Utils.systemIDMatches(systemID, getPacletInfo().getSystemIDs())))
      return EMPTY_EXTENSION_LIST;
    // If we've gotten this far know we are going to test extensions and
    // collect up the ones that match.
    List resultExtensions = new ArrayList(1);
    Extension[] extensions = getExtensions();
    for (int i = 0; i < extensions.length; i++) {
      Extension ext = extensions[i];
      if (((typeName == null) || typeName.equals(ext.getName()))
          && ((mathematicaVersion == null) || Utils.kernelVersionMatches(
          mathematicaVersion, ext.getMathematicaVersion()))
          && ((systemID == null) || Utils.systemIDMatches(systemID, ext
              .getSystemIDs()))
          && ((language == null) || Utils.languageMatches(language, ext
              .getLanguage())))
        resultExtensions.add(ext);
    }
    return resultExtensions;
  }

  /**
   * Tells whether the passed in paclet is the same paclet as this one.
   *
   * @param otherPaclet The Paclet that is to be compared to this one.
   * @return returns true if this paclet and the passed in paclet have the
   * same qualified name.
   */
  public boolean isEquivalent(IPaclet otherPaclet) {
    // Only qualified names are compared; location, packing and remoteness are ignored, unlike
    // equals.
    return getPacletInfo().getQualifiedName().equals(otherPaclet.getPacletInfo()
        .getQualifiedName());
  }

  /**
   * This method deletes the contents of the paclet associated with this Paclet
   * as represented on the local file system.
   */
  public void deleteContents() throws PacletException {
    // Can't delete directly if the paclet is packed or remote.
    if (isPacked() || isRemote()) throw new PacletException(PacletException.PACLET_NOT_INSTALLED, getName());

    // If we are System Docs group, just delete the docs for this paclet.
    if (Utils.isSystemDocsGroup(getPacletInfo()))
    {
      // Every doc file is attempted even after a failure;
      // COULD_NOT_BE_DELETED_SYSTEMDOCS is raised only once all deletions have been tried.
      boolean success = true;
      Extension[] extensions = getPacletInfo().getExtensions();
      for (int i = 0; i < extensions.length; i++)
      {
        if (extensions[i] instanceof DocumentationExtension)
        {
          DocumentationExtension docExt = (DocumentationExtension) extensions[i];
          String root = docExt.getRoot();
          String language = docExt.getLanguage();
          assert(language != null);
          String[] docNames = docExt.getResourceNames();
          for (int j = 0; j < docNames.length; j++)
          {
            String docExtPath = docExt.getResourcePath(docNames[j]);
            File docFile = new File(new File(new File(new File(
                  getLocation(), getRoot()), root), language), docExtPath);
            // Delete the file.
            if (!FileUtils.deleteFile(docFile))  success = false;
          }
        }
      }
      if (!success) throw new PacletException(PacletException.COULD_NOT_BE_DELETED_SYSTEMDOCS, getName());
    } else // We are non-system.
    {
      File dir = new File(getLocation());
      // A location that no longer exists is treated as already deleted, with no error.
      if (dir.exists()) // We only worry about deleting if dir actually exists.
      {
        // First delete the PacletInfo file.
        File infoFile = new File(dir, "PacletInfo.m");
        // PacletInfo.m is removed before the directory; if that fails, the directory is left
        // untouched.
        if (infoFile.exists() && (!FileUtils.deleteFile(infoFile))) throw new PacletException(
            PacletException.COULD_NOT_BE_DELETED, dir.getAbsolutePath()); //We throw the exception if delete didn't work.
        // Now just try to delete the whole directory.
        if (!FileUtils.deleteFile(dir)) throw new PacletException(
            PacletException.COULD_NOT_BE_DELETED, dir.getAbsolutePath());
      }
    }

  } // deleteContents

  /**
   * Builds an expression representing this paclet.
   *
   * @return Returns the Paclet expression:
   * PacletManager`Package`makePaclet[ name, version, qualifiedName, location]
   */
  public Expr toExpressionForm() {
    Expr pacletHead = new Expr(Expr.SYMBOL, "PacletManager`Package`makePaclet");
    Expr nameExpr = new Expr(getName());
    Expr versionExpr = new Expr(getVersion());
    Expr qualifiedNameExpr = new Expr(getPacletInfo().getQualifiedName());
    Expr locationExpr = new Expr(getLocation());
    // The argument order, name, version, qualified name and location, is what makePaclet receives.
    return new Expr(pacletHead, new Expr[]{nameExpr, versionExpr,
        qualifiedNameExpr, locationExpr});
  }


  public String toString() {
    return pacletInfo.getQualifiedName() + " [location: " + location + "]";
  }

  public List getDocResource(String linkBase, String context,
                             String docResourceName, String language,
                             boolean useDefaultIfMissing) {
    // At most one of linkBase and context may be given.
    assert linkBase == null || context == null;
    // Paclets in archive format are not supported.
    List resources = new ArrayList(3);
    if (isPacked()) return resources;
    // If a context is given, it must match this paclet's name, one of its
    // contexts, or one of its link bases.
    boolean contextMatchesPaclet = false;
    if (context != null) {
      // Get the name part of the context.
      String contextMinusBackTick = context.substring(0, context.length() - 1);
      if (contextMinusBackTick.equals(getName()) || hasContext(context)
          || hasLinkBase(contextMinusBackTick))
        contextMatchesPaclet = true;
      else
        return resources;
    }
    // System docs paclets only contribute resources they actually have.
    boolean isSystemDocs = "WolframMathematica".equals(linkBase)
                           || getName().startsWith("SystemDocs_");
    // doInclude holds when this paclet's name is the requested linkBase or the context matched it;
    // extensions without a linkBase only count in that case.
    boolean doInclude = (((linkBase != null) && linkBase.equals(this.getName()))
        || contextMatchesPaclet);
    // language must not be null, because it is dereferenced here and in the loop below.
    boolean useEnglishDefault = language.equals("English");
    boolean foundDefaultLang = false;
    Extension[] extensions = getExtensions();
    for (int i = 0; i < extensions.length; i++)
    {
      if (extensions[i] instanceof LinkableExtension) // Only one's that may have doc
      {
        LinkableExtension linkableExtension = (LinkableExtension) extensions[i];
        if ((!foundDefaultLang) && language.equals(linkableExtension.getLanguage()))
          foundDefaultLang = true;
        // If the paclet has a linkBase that's not ours we definitely don't want
        // it. If it has a null linkBase we only use it if the paclet is one that
        // we want to contribute anyway.
        boolean linkBaseMatches = ((linkBase == null)
                                   || ((linkableExtension.getLinkBase() == null) && doInclude)
                                   || linkBase.equals(linkableExtension
            .getLinkBase()));
        // Don't let documentation in a different language get into the path unless
        // it has no language and English is requested.
        String devLanguage = linkableExtension.getLanguage();
        // An extension with language "All" matches any requested language; one with no language
        // only matches English.
        boolean doLanguagesMatch = ((useEnglishDefault && (devLanguage == null))
            || language.equals(devLanguage) || "All".equals(devLanguage));
        // In system docs paclets a resource only counts when the extension actually has the named
        // document.
        if ((linkBaseMatches || contextMatchesPaclet) && doLanguagesMatch
            && (!isSystemDocs || ((DocumentationExtension) linkableExtension)
            .hasNamedDocResource(docResourceName, useDefaultIfMissing)))
        {

          String extRoot = linkableExtension.getRoot();
          String resPath = linkableExtension.getResourcePath(docResourceName);
          // A matching language goes in a language subdirectory; an extension
          // without a language is used directly for English.
          if (language.equals(devLanguage) || "All".equals(devLanguage))
            resources.add(extRoot + "/" + language + "/" + resPath);
          else if (((devLanguage == null) || "All".equals(devLanguage))
                   && useEnglishDefault) resources.add(extRoot + "/" + resPath);
        }
      }
    }
    // Append the paclet's default Documentation locations.
    // Default locations are only added when this paclet is named by the linkBase or matched by the
    // context. When English is requested and an extension is also English, both the plain and the
    // language entries are added.
    if (doInclude && useEnglishDefault)
    {
      resources.add("Documentation/" + docResourceName + ".nb");
    }
    if (doInclude && foundDefaultLang)
    {
        resources.add("Documentation/" + language + "/"
                      + docResourceName + ".nb");
    }
    // If this is a remote paclet convert the resource names to URL objects.
    // Otherwise convert it to a file object.
    if (resources.size() > 0)
    {
      // Each string is replaced in place by a URL or a File, so the returned list holds URL or
      // File objects, never strings. Paths that do not form a valid URL are removed rather than
      // failing the whole lookup.
      ListIterator iter = resources.listIterator();
      while (iter.hasNext())
      {
        String docPath = (String) iter.next();
        if (isRemote())
        {
          try
          {
            iter.set(new URL(getLocation() + "/Paclets/" +
                             getPacletInfo().getQualifiedName() + "/" +
                             getRoot() + "/" + docPath));
          } catch (MalformedURLException e) {
            // Just don't add it on... What else can we do?
            iter.remove();
            continue;
          }
        } else
        {
          // We have to prepend the paclet location and root.
          File dir = new File(getLocation(), getRoot());
          // Local paths resolve as location/root/docPath.
          iter.set(new File(dir, docPath));
        }
      }
    }
    return resources;
  } // getDocResource

  /**
   * The first ResourceExtension that names the resource and matches version, system and language
   * wins. The result is location/root/extensionRoot/resPath, for example "loc/R/Res/a.txt".
   */
  public String getResource(String resourceName, String mathematicaVersion,
                            String systemID, String language) {
    Extension[] extensions = getExtensions();
    for (int i = 0; i < extensions.length; i++) {
      if (extensions[i] instanceof ResourceExtension) {
        ResourceExtension resExtension = (ResourceExtension) extensions[i];
        String devMathVersion = resExtension.getMathematicaVersion();
        String[] devSystemIDs = resExtension.getSystemIDs();
        String devLanguage = resExtension.getLanguage();
        String resPath = resExtension.getResourcePath(resourceName);
        if (resPath != null
            && Utils.kernelVersionMatches(mathematicaVersion, devMathVersion)
            && Utils.systemIDMatches(systemID, devSystemIDs)
            && Utils.languageMatches(language, devLanguage)) {
          File relativeDir = new File(getLocation(), getRoot());
          // The resPath is relative to the extension root, which is relative to
          // the root of this particular paclet.
          String pathToResExt = resExtension.getRoot() + "/" + resPath;
          File resourceFile = new File(relativeDir, pathToResExt);
          try {
            return resourceFile.getCanonicalPath();
          } catch (IOException e) {
            return resourceFile.getAbsolutePath();
          }
        }
      }
    }
    return null; // Nope we didn't find a ResourceExtension that provides what we want.
  }

  /**
   * Each entry is a two-element list of the extension root and the context's path within it, one
   * per KernelExtension providing the context.
   */
  public List getContextPath(String context) {
    List contextList = new ArrayList(1);
    Extension[] extensions = getExtensions();
    for (int i = 0; i < extensions.length; i++) {
      if (extensions[i] instanceof KernelExtension) {
        KernelExtension kernelExt = (KernelExtension) extensions[i];
        if (kernelExt.hasContext(context)) {
          String root = kernelExt.getRoot();
          String path = kernelExt.getContextPath(context);
          List pathList = new ArrayList(2);
          pathList.add(root);
          pathList.add(path);
          contextList.add(pathList);
        }
      }
    }
    return contextList;
  }

  public void writeExternal(ObjectOutput out) throws IOException {
    // Write out the version of the serial form.
    out.writeByte(SERIALIZATION_VERSION_CODE);
    out.writeBoolean(isPacked);
    out.writeBoolean(isRemote);
    // writeUTF limits the encoded location to 65535 bytes and throws UTFDataFormatException above
    // that.
    out.writeUTF(location);
    pacletInfo.writeExternal(out);
  }

  public void readExternal(ObjectInput in)
      throws ClassNotFoundException, IOException {
    // The fields must be read in exactly the order writeExternal writes them: version byte,
    // isPacked, isRemote, location, then the PacletInfo body.
    int version = in.readByte();
    // Only one version of the serialized form is recognized.
    if (version == SERIALIZATION_VERSION_CODE) {
      isPacked = in.readBoolean();
      isRemote = in.readBoolean();
      location = in.readUTF();
      // A fresh PacletInfo is always created, so any previous info is discarded.
      pacletInfo = new PacletInfo();
      pacletInfo.readExternal(in);
    } else
      throw new InvalidClassException(
          "A Paclet object was stored in a format that is not compatible with this version of the PacletManager.");
  }

  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof Paclet)) return false;
    Paclet lp = (Paclet) other;
    // Equal paclets always have equal hash codes because both methods use the same four fields, so
    // a hash mismatch rejects early without comparing strings.
    if (hashCode() != lp.hashCode()) return false;
    return ((isPacked == lp.isPacked) && (isRemote == lp.isRemote)
            && location.equals(lp.location) && pacletInfo.equals(lp.pacletInfo));
  }

  /**
   * The cached value uses 0 as "not yet computed", so a field mix that comes out to exactly 0 is
   * recomputed on every call. Example with isPacked true and isRemote false: 17 becomes 37*17+1 =
   * 630, then 37*630+0 = 23310, before the location and info hashes are mixed in.
   */
  public int hashCode() {
    if (hashValue == 0) {
      int result = 17;
      result = 37 * result + (isPacked ? 1 : 0);
      result = 37 * result + (isRemote ? 1 : 0);
      result = 37 * result + location.hashCode();
      result = 37 * result + pacletInfo.hashCode();
      hashValue = result;
    }
    return hashValue;
  }

  private Extension[] getExtensions() {
    return getPacletInfo().getExtensions();
  } // getExtensions

  // Returns true if this paclet's name equals the given linkBase, or if it
  // has a DocumentationExtension with that linkBase.
  protected boolean hasLinkBase(String linkBase) {
    // Check if this paclet has the same name as our linkBase. Fast check.
    if (getName().equals(linkBase)) return true;
    // Go get all extensions and check.
    Extension[] extensions = getExtensions();
    for (int i = 0; i < extensions.length; i++) {
      // Only DocumentationExtensions are checked here, not every LinkableExtension.
      if (extensions[i] instanceof DocumentationExtension) {
        if (linkBase.equals(((DocumentationExtension) extensions[i])
            .getLinkBase())) return true;
      }
    }
    // If we got this far, no match.
    return false;

  } // hasLinkBase

}
