package com.fenvetra.paclet;

import com.fenvetra.paclet.client2.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Stack;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Utility class for creating, unpacking and listing desktop-format paclets.
 */

public class PacletPacker
{
    private static double versionNumber = 0.1;

    private static final int PACK = 0;
    private static final int UNPACK = 1;
    private static final int LIST = 2;
    
    private boolean verbose;
    private boolean trace;

    Vector locations;

    /**
     * When packing directories, this hashset prevents the same directory entry
     * from being added twice.
     */
    HashSet addedDirs;

    /**
     * Some paclet tasks can create files (unpack, for example).  This defaults
     * to the current directory.
     */
    File dest;

    private static final String[] StringArrayType = new String[0];
    
    private static final String endCVS = File.separator + "CVS";
    private static final String midCVS = File.separator + "CVS" + File.separator;

    ///////////////////////////////////////////////////////////////////////
    // public interface
    ///////////////////////////////////////////////////////////////////////

    /**
     * Creates a PacletPacker with all values set to their defaults.
     */
    public PacletPacker()
    {
        reset();
    }


    /**
     * Enables or disables verbose mode.  When active, information about the progress of
     * the task is logged to the Java console.
     * @param verbose <code>true</code> if the task should log information about how it is progressing
     * @return This PacletPacker instance.
     */
    public PacletPacker setVerbose(boolean verbose)
    {
        this.verbose = verbose;
        return this;
    }

    /**
     * @return The value of the verbose flag.
     */
    public boolean isVerbose()
    {
        return verbose;
    }


    /**
     * Enables or disables trace mode.  When active, detailed information about the progress of
     * the task is logged to the Java console.
     * @param trace <code>true</code> if the task should log detailed information about how it is progressing
     * @return This PacletPacker instance.
     */
    public PacletPacker setTrace( boolean trace )
    {
        this.trace = trace;
        return this;
    }

    /**
     * @return The value of the trace flag.
     */
    public boolean isTrace()
    {
        return trace;
    }

    
    /**
     * Adds a file or directory to the list of sources to be packed or unpacked.
     * @param pathToFileOrDirectory A path to the file or directory to be processed.
     * @return This PacletPacker instance.
     */
    public PacletPacker addSourceLocation( String pathToFileOrDirectory )
    {
        return addSourceLocation( new File(pathToFileOrDirectory), "" );
    }

   /**
    * Adds a file or directory to the list of sources to be packed or unpacked.
    * @param baseLoc A File representing the file or directory to be processed.
    * @return This PacletPacker instance.
    */
    public PacletPacker addSourceLocation( File baseLoc )
    {
        addSourceLocation( baseLoc, "" );
        return this;
    }

    /**
     * Adds a src location to the list of sources to be packed or unpacked.
     * @param baseLoc The base source location is either a direcory or a .paclet file relative to which,
     * if the baseLoc is a directory, files under that directory may be found.
     * @param childPath If this is <code>null</code> or an empty string, then if the baseLoc is a directory,
     * the directory itself will be added, not its contents.
     * @return This PacletPacker instance.
     */
    public PacletPacker addSourceLocation( File baseLoc, String childPath )
    {
        // Normalizing null here lets the rest of the class call childPath.equals without a null
        // check.
        if ( childPath == null )
        {
            childPath = "";
        }
        locations.add( new BaseChildPair(baseLoc, childPath) );
        return this;
    }

    /**
     * Adds a src location to the list of sources to be packed or unpacked.
     * @param basePath The base source location is either a direcory or a .paclet file relative to which,
     * if the basePath is a directory, files under that directory may be found.
     * @param childPath If this is <code>null</code> or an empty string, then if the baseLoc is a directory,
     * the directory itself will be added, not its contents.
     * @return This PacletPacker instance.
     */
    public PacletPacker addSourceLocation( String basePath, String childPath )
    {
        return addSourceLocation( new File(basePath), childPath );
    }

    /**
     * @return The current list of source location.
     */
    public Vector getSourceLocations()
    {
        return locations;
    }

    /**
     * Sets the destination directory for packed or unpacked paclet files.
     * @param dest A file path representing a directory in which
     * unpacked files should be placed.  It defaults to be the current
     * directory.  In the case of addSourceLocation with a .paclet file,
     * the dest directory is the directory into which that .paclet file
     * should be unpacked.
     * @return This PacletPacker instance.
     */
    public PacletPacker setDestination(String dest)
    {
        return setDestination( new File(dest) );
    }


    /**
     * Sets the destination directory for packed or unpacked paclet files.
     * @param dest A File representing a directory in which
     * unpacked files should be placed.  It defaults to be the current
     * directory.  In the case of addSourceLocation with a .paclet file,
     * the dest directory is the directory into which that .paclet file
     * should be unpacked.
     * @return This PacletPacker instance.
     */
    public PacletPacker setDestination(File dest)
    {
        this.dest = dest;
        return this;
    }

    /**
     * Performs a packing operation, the effect of which is determined by the
     * values of the fields in the PacletPacker.
     * When the pack method is invoked, all previously added source locations
     * are packed into a paclet named after the paclet's qualified name with
     * the suffix .paclet.
     * This is the highest-level packaging API available in the PacletPacker
     * @return The file that was created during the packing operation.
     * @throws FileNotFoundException
     * @throws IOException
     * @throws PacletInfoException
     */
    public File pack()
    throws FileNotFoundException, IOException, PacletInfoException
    {
        trace("Entering pack()");

        // ensure that paclets are included exactly once
        removeDuplicateSources();

        BaseChildPair bcp = null;
        IPacletInfo pi = null;
        File pacletInfoDir = null;

      // The first location that yields a PacletInfo.m decides the paclet name. When several
      // locations contain one, the order of the addSourceLocation calls matters.
      srcLocLoop:
        //////////////////////////////////////////////////////////////
        // Locate a PacletInfo.m file and create a PacletInfo object
        // from it. This is what determines the name of the paclet
        //////////////////////////////////////////////////////////////
        for ( int i=0; i<locations.size(); i++ )
        {
            bcp = (BaseChildPair) locations.elementAt(i);
            trace("Source location: " + bcp.baseLoc);
            if ( bcp.baseLoc.isDirectory() )
            {
                if ( bcp.childPath.equals("") )
                {
                    File[] files = bcp.baseLoc.listFiles();
                    for ( int j=0; j<files.length; j++ )
                    {
                        File candidate = files[j];
                        if ( candidate.isFile() && candidate.getName().equals("PacletInfo.m") )
                        {
                            trace("Found PacletInfo.m file: " + candidate);
                            IPacletInfo[] pis = PacletFactory.createPacletInfos( candidate );
                            assert pis.length == 1;
                            pi = pis[0];
                            pacletInfoDir = bcp.baseLoc;
                            break srcLocLoop;
                        }
                    }
                }
                else // childPath is not the empty string
                {
                    File candidate = new File(bcp.baseLoc, bcp.childPath);
                    if ( candidate.exists() && candidate.isFile() )
                    {
                        // A child path only counts when it names PacletInfo.m directly in the base
                        // directory. "sub/PacletInfo.m" has a parent and is ignored.
                        File p = new File(bcp.childPath);                       
                        if ( p.getParent() == null && candidate.getName().equals("PacletInfo.m") )
                        {
                            trace("Found PacletInfo.m file: " + candidate);
                            IPacletInfo[] pis = PacletFactory.createPacletInfos( candidate );
                            assert pis.length == 1;
                            pi = pis[0];
                            pacletInfoDir = bcp.baseLoc;
                            break srcLocLoop;
                        }
                    }
                }
            }
            else // not a directory, then should be an PacletInfo.m file
            {
                // A location given as the PacletInfo.m file itself leaves pacletInfoDir null. In
                // that case no source directory is later flattened into the paclet root.
                if ( bcp.baseLoc.exists() && bcp.baseLoc.getName().equals("PacletInfo.m") )
                {
                    IPacletInfo[] pis = PacletFactory.createPacletInfos( bcp.baseLoc );
                    assert pis.length == 1;
                    pi = pis[0];
                    break srcLocLoop;
                }
            }
        } // srcLocLoop
        // No output file has been created yet when this is thrown.
        if ( pi == null )
        {
            throw new PacletInfoException( PacletInfoException.NOT_FOUND, "any locations being packed");
        }
        
        if ( pacletInfoDir != null )
            trace("PacletInfo.m directory: " + pacletInfoDir);

        /////////////////////////////////////////////////////////////////////////
        // Open paclet file
        /////////////////////////////////////////////////////////////////////////

        String pacletName = pi.getQualifiedName();
        // Every entry goes under a top-level directory named after the qualified name. A name "X"
        // gives the prefix "X/", and the file is written as "X.paclet" in dest.
        String pacletPrefix = pacletName + "/";

        // The default is stored in the field, so later calls on this instance keep using ".".
        if ( dest == null )
        {
            setDestination(".");
        }

        File packedPaclet = new File( dest, pacletName + ".paclet" );
        JarOutputStream jo = new JarOutputStream(new FileOutputStream(packedPaclet));

        boolean success = false;
        log( "Creating paclet file: " + packedPaclet );
        // The first entry is the bare prefix directory. It is also recorded in addedDirs, so
        // addParentDirs stops there.
        try
        {
            //////////////////////////////////////////////////////////////
            // Add base directory to the zip file
            //////////////////////////////////////////////////////////////
            // this should create an entry for the paclet base directory
            zipDir(null, jo, pacletPrefix, false);
            
            //////////////////////////////////////////////////////////////
            // For each source location, add to the paclet file
            //////////////////////////////////////////////////////////////
            for ( int i=0; i<locations.size(); i++ )
            {
                bcp = (BaseChildPair) locations.elementAt(i);

                // if the child path is empty, the source location is the thing to add
                if ( bcp.childPath.equals("") )
                {
                    // when source is PacletInfo.m location, don't add that directory.
                    if ( bcp.baseLoc.equals(pacletInfoDir) )
                    {
                        // The contents of the PacletInfo.m directory go straight under the prefix.
                        // This places PacletInfo.m at "X/PacletInfo.m", the single level that
                        // getPacletInfo looks for.
                        File[] files  = bcp.baseLoc.listFiles();
                        for ( int j=0; j<files.length; j++ )
                        {
                            File f = files[j];
                            zipFile( f, jo, pacletPrefix + f.getName() );
                        }
                    }
                    else
                    {
                        // Any other location keeps its own name as a subdirectory. A location
                        // whose name starts with a dot, such as ".", is dropped by defaultExclude.
                        zipFile( bcp.baseLoc, jo, pacletPrefix + bcp.baseLoc.getName() );
                    }
                }
                else // otherwise, just the child path of the base location
                {
                    File f = new File( bcp.baseLoc, bcp.childPath );
                    String entryName;
                    // The child path keeps its relative directories. Outside the PacletInfo.m
                    // directory it is also nested under the base directory's name, e.g. base "lib"
                    // with child "a/b.jar" becomes "X/lib/a/b.jar".
                    if ( bcp.baseLoc.equals(pacletInfoDir) )
                    {
                        entryName = pathToEntryName( bcp.childPath );
                    }
                    else
                    {
                        entryName = bcp.baseLoc.getName() + "/" + pathToEntryName(bcp.childPath);
                    }
                    // Parent directory entries must precede the file entry.
                    addParentDirs( jo, pacletPrefix + entryName );
                    zipFile( f, jo, pacletPrefix + entryName );
                }
            }
            success = true;
            return packedPaclet;
        }
        finally
        {
            // The stream is closed before the delete, so the partial file is no longer held open.
            // Any failure, including a duplicate entry name from overlapping sources, removes the
            // output file.
            jo.flush();
            jo.close();
            if ( ! success )
            {
                // remove the partially created packedPaclet file.
                packedPaclet.delete();
            }
        }
    }


    /**
     * Unpacks a paclet.
     * Only one paclet file may be unpacked at any one time.
     * This is the highest-level unpacking API available in the
     * PacletPacker.
     * @return The file or directory created for the first entry of the
     * paclet file, or <code>null</code> if it has no entries.
     * @throws IOException
     * @throws PacletInfoException
     */
    public File unpack()
    throws IOException, PacletInfoException
    {
        // Exactly one location is accepted, and it is resolved as base plus child path.
        if ( locations.size() == 0 )
        {
            throw new IOException("No .paclet file specified");
        }
        if ( locations.size() > 1 )
        {
            throw new IOException("More than one .paclet file specified");
        }

        BaseChildPair bcp = (BaseChildPair) locations.elementAt(0);
        File paclet = new File(bcp.baseLoc, bcp.childPath);
        if ( ! paclet.exists() )
        {
            throw new FileNotFoundException("Paclet file " + paclet.getAbsolutePath() + " not found.");
        }

        if ( dest == null )
        {
            setDestination(".");
        }

        log("Unpacking " + paclet.getName() + " into dir " + dest.getAbsolutePath());

        File firstFile = null;

        JarFile pf = new JarFile(paclet);
        Enumeration entries = pf.entries();
        try
        {
            while ( entries.hasMoreElements() )
            {
                JarEntry je = (JarEntry) entries.nextElement();
                File f = unzipEntry( pf, je );
                // firstFile is the first entry in jar order. For paclets made by pack, that is the
                // top-level "X/" directory.
                if ( firstFile == null )
                {
                    firstFile = f;
                }
            }
        }
        finally
        {
            // The jar is closed even when an entry fails, but files already extracted stay in
            // place.
            pf.close();
        }
        return firstFile;
    }

    /**
     * A list of all the files contained in the paclet, with entry names in forward slash format
     */
    public String[] contents()
    throws IOException, PacletInfoException
    {
        // The same single-location rule as unpack applies here.
        if ( locations.size() == 0 )
        {
            throw new IOException("No .paclet file specified");
        }
        if ( locations.size() > 1 )
        {
            throw new IOException("More than one .paclet file specified");
        }

        BaseChildPair bcp = (BaseChildPair) locations.elementAt(0);
        File paclet = new File(bcp.baseLoc, bcp.childPath);
        if ( ! paclet.exists() )
        {
            throw new FileNotFoundException("Paclet file " + FileUtils.safeCanonicalPath(paclet) + " not found.");
        }
        JarFile pf = new JarFile(paclet);
        Enumeration entries = pf.entries();
        ArrayList list = new ArrayList();
        try
        {
            while ( entries.hasMoreElements() )
            {
                JarEntry je = (JarEntry) entries.nextElement();
                // Names are returned as stored, in entry order, including directory entries with
                // their trailing slash.
                list.add(je.getName());
            }
        }
        finally
        {
            pf.close();
        }
        // The empty typed array only fixes the runtime type of the result. It can be shared
        // because a zero-length array cannot be changed.
        return (String[]) list.toArray(StringArrayType);
    }
    
    /**
     * Print a list of all the contents of the paclet file
     * @throws PacletInfoException
     */
    public void list()
    throws IOException, PacletInfoException
    {
        String[] contents = contents();
        for ( int i=0; i<contents.length; i++ )
        {
            System.out.println(contents[i]);
        }
    }


    /**
     * Resets the fields to their defaults.
     */
    public void reset()
    {
        locations = new Vector();
        // Clearing addedDirs matters for the next pack, since directories recorded for an earlier
        // jar would make addParentDirs skip their entries.
        addedDirs = new HashSet();
        dest = null;
        verbose = false;
    }

    /**
     * Returns a PacletInfo object from a packed paclet file.
     * 
     * The file must contain only one paclet declaration
     * @throws PacletInfoException 
     */
    public static IPacletInfo getPacletInfo( String pathToPacletInfoFile )
    throws IOException, PacletInfoException
    {
        return getPacletInfo( new File( pathToPacletInfoFile ) );
    }

    
    /**
     * Returns a PacletInfo object from a packed paclet file.
     * 
     * The file must contain only one paclet declaration
     * @throws PacletInfoException 
     */
    public static IPacletInfo getPacletInfo( File packedPacletFile )
    throws IOException, PacletInfoException
    {
        JarFile src = new JarFile( packedPacletFile );
        Enumeration entries = src.entries();
        JarEntry packedPacletInfoMEntry = null;
        while ( entries.hasMoreElements() )
        {
            JarEntry je = (JarEntry) entries.nextElement();
            String name = je.getName();
            // Accepts only a PacletInfo.m exactly one directory deep. "Name/PacletInfo.m" matches,
            // but "PacletInfo.m" and "Name/sub/PacletInfo.m" do not, because the first slash must
            // be the one just before the file name. The first matching entry in jar order wins.
            if ( name.endsWith("/PacletInfo.m")  &&  name.indexOf("/") == (name.length() - "/PacletInfo.m".length()) )
            {
                packedPacletInfoMEntry = je;
                break;
            }
        }
        if ( packedPacletInfoMEntry == null )
        {
            src.close();
            throw new PacletInfoException(PacletInfoException.NOT_FOUND, packedPacletFile.getAbsolutePath() );
        }
        
        BufferedReader pir = new BufferedReader(new InputStreamReader(src.getInputStream(packedPacletInfoMEntry),"UTF-8"));
        try
        {
            IPacletInfo[] pis = PacletFactory.createPacletInfos( pir, packedPacletFile.getAbsolutePath() );
            assert(pis.length == 1);
            return pis[0];
        }
        finally
        {
            pir.close();
            src.close();
        }
    }
    
    ///////////////////////////////////////////////////////////////////////
    // private implementation
    ///////////////////////////////////////////////////////////////////////
    
    protected void zipFile( File f, ZipOutputStream jo, String zipPath )
    throws IOException
    {
        // Hidden and CVS paths are dropped here, which also prunes whole directory trees before
        // any recursion.
        if ( defaultExclude(f) )
        {
            return;
        }
        if ( f.isDirectory() )
        {
            zipDir(f, jo, zipPath, true);
        }
        else
        {
            log("Adding entry: " + zipPath);
            ZipEntry ze = new ZipEntry(zipPath);
            if ( f.canExecute() )
            {
                // Executable files carry this three-byte extra field. unzipEntry restores the
                // executable bit only when it finds exactly these bytes.
                byte[] extra = new byte[3];
                extra[0] = 'P';
                extra[1] = 'M';
                extra[2] = 'x';
                ze.setExtra(extra);
            }
            jo.putNextEntry(ze);
            
            InputStream fs = new BufferedInputStream( new FileInputStream(f) );
            try
            {
                int size = 0;
                byte[] data = new byte[8192];
                
                while(true)
                {
                    // Each pass writes the previous chunk before reading the next, so the first
                    // pass writes nothing. The loop ends when read returns -1, after the last
                    // chunk has been written.
                    if ( size != 0 )
                    {
                        jo.write(data, 0, size);
                    }
                    size = fs.read(data, 0, data.length);
                    if ( size == -1 )
                    {
                        break;
                    }
                }
            }
            finally
            {
                fs.close();
            }
            jo.closeEntry();
        }
    }

    /**
     * Writes a directory entry for zipPath and, when included is true, recurses into the contents
     * of f. With included false only the entry is written, f is not read and may be null. pack and
     * addParentDirs use this to create entries that have no matching source directory.
     */
    protected void zipDir
    (
        File f,
        ZipOutputStream jo,
        String zipPath,
        boolean included
    )
    throws IOException
    {
        // A trailing slash is what marks a zip entry as a directory.
        if ( ! zipPath.endsWith("/") )
        {
            zipPath += "/";
        }
 
        // A missing source directory is skipped without writing an entry.
        if ( included  &&  ! f.exists() )
        {
            return;
        }
       
        log("Adding directory: " + zipPath);
        // Recording the entry lets addParentDirs skip directories already written. A second entry
        // with the same name would make putNextEntry throw.
        addedDirs.add(zipPath);
        jo.putNextEntry( new ZipEntry(zipPath) );
        jo.closeEntry();
        if ( included )
        {
            File[] files = f.listFiles();
            for (int i = 0; i < files.length; i++) {
                File fle = files[i];
                zipFile( fle, jo, zipPath + fle.getName() );
            }
        }
    }

    protected File unzipEntry(JarFile pf, JarEntry je)
    throws IOException
    {
        String zipEntryName = je.getName();
        log("Unpacking " + zipEntryName);

        String s = zipEntryName.replace('/', File.separatorChar);
        if ( je.isDirectory() )
        {
            // Both branches resolve through destFile, so nothing is created outside dest.
            File f = destFile(s);
            f.mkdirs();
            return f;
        }
        else
        {
            File f = destFile(s);
            File p = f.getParentFile();
            // Parent directories are created even when the jar has no entry for them.
            if ( ! p.exists() )
            {
                p.mkdirs();
            }

            // An existing file at the same path is overwritten.
            OutputStream os = new BufferedOutputStream( new FileOutputStream(f) );
            InputStream is = pf.getInputStream(je);
            try
            {
                int n = 0;
                byte[] buffer = new byte[8192];
                while ((n = is.read(buffer)) > 0)
                {
                    os.write(buffer, 0, n);
                }
            }
            finally
            {
                is.close();
                os.close();
            }
            
            // Only the exact marker written by zipFile counts. setExecutable(true, false) grants
            // execute to all users, not just the owner.
            byte[] extra = je.getExtra();
            if
            (
                extra != null  &&
                extra.length == 3  &&
                extra[0] == 'P'  &&  extra[1] == 'M'  &&  extra[2] == 'x'
            )
            {
                f.setExecutable(true, false);
            }
            return f;
        }
    }
    
    /**
     * Resolves an entry path against the destination directory, rejecting
     * paths that would end up outside of it.
     */
    private File destFile( String entryPath )
    throws IOException
    {
        File f = new File(dest, entryPath);
        // With no destination set, new File(null, entryPath) resolves against the working
        // directory, so "." is the base compared against.
        String base = (dest != null ? dest : new File(".")).getCanonicalPath();
        String path = f.getCanonicalPath();
        // A root directory's canonical path already ends in the separator, so the separator is not
        // doubled.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        // Canonical paths resolve ".." and symbolic links before the check, so an entry such as
        // "../x" that lands beside dest is refused. Comparing against base plus a separator stops
        // a sibling such as "/out2/x" from passing for dest "/out". The equals test admits an
        // entry that resolves to dest itself.
        if ( ! path.equals(base) && ! path.startsWith(prefix) )
        {
            throw new IOException("Paclet entry " + entryPath + " is outside of the destination directory");
        }
        return f;
    }

    /** 
     * Drops source locations that were added more than once.
     */
    private void removeDuplicateSources()
    throws IOException
    {
        Vector clean = new Vector( locations.size() );
        for ( int i=0; i<locations.size(); i++ )
        {
            // a source location can be added twice if the same base directory
            // is represented two different ways, for
            // example: dir/PkgDir and dir/../dir/PkgDir
            // So we compare the canonical names of the base locations
            // together with the child paths.
            
            BaseChildPair toBeAdded = (BaseChildPair) locations.elementAt(i);
            String canonicalName = FileUtils.safeCanonicalPath(toBeAdded.baseLoc);
            // Base locations compare by canonical path, but child paths compare by exact string,
            // so "a/b" and "a/./b" stay separate. The first occurrence is kept and the original
            // order is preserved.
            boolean add = true;
            for ( int j=0; j<clean.size(); j++)
            {
                BaseChildPair alreadyAdded = (BaseChildPair) clean.elementAt(j);
                if (
                        FileUtils.safeCanonicalPath(alreadyAdded.baseLoc).equals(canonicalName)
                        &&
                        alreadyAdded.childPath.equals(toBeAdded.childPath)
                   )
                {
                    add = false;
                    break;
                }
            }
            if ( add )
            {
                clean.add(toBeAdded);
            }
            else
            {
                log("File was already included: " + new File(toBeAdded.baseLoc, toBeAdded.childPath) );
            }
        }
        locations = clean;
    }

    /**
     * Whenever a zip entry is added to the output jar file, all of its parent
     * directories must come first.  This adds the parent dirs if necessary.
     */
    protected final void addParentDirs( ZipOutputStream jo, String dirName )
    throws IOException
    {
        Stack missingDirsStack = new Stack();
        
        int pos = dirName.length();
        trace("Adding parentDirs for: " + dirName);
        // Walks the slashes from right to left. For "Name/a/b/c.txt" it collects "Name/a/b/", then
        // "Name/a/", and stops at "Name/" once that is found in addedDirs.
        while ( (pos = dirName.lastIndexOf('/', pos - 1)) != -1 )
        {
            String d = dirName.substring(0, pos+1);
            if ( addedDirs.contains(d) )
            {
                break;
            }
            missingDirsStack.push(d);
        }
        // The stack reverses the collected order, so "Name/a/" is written before "Name/a/b/" and
        // each directory entry precedes its children.
        while ( ! missingDirsStack.isEmpty() )
        {
            String d = (String) missingDirsStack.pop();
            trace("    dir: " + d);
            zipDir(null, jo, d, false);
        }
    }


    /**
     * Returns true for hidden files and for CVS directories and their contents.
     */
    protected boolean defaultExclude(File f)
    {
        String fp = f.getPath();
        // Any name beginning with a dot counts as hidden, on every platform.
        if ( f.getName().startsWith(".") )
        {
            trace("DefaultExcludes excluding: "+ fp);
            return true;
        }
        // endCVS matches a path whose last element is exactly CVS, whether a file or a directory.
        // midCVS matches anything beneath such a directory. "xCVS" matches neither, because the
        // separator must come right before it.
        if ( fp.endsWith(endCVS)  ||  fp.indexOf(midCVS ) != -1 )
        {
            trace("DefaultExcludes excluding: " + fp);
            return true;
        }
        return false;
    }

    protected String pathToEntryName( String filePath )
    {
        return filePath.replace(File.separatorChar, '/');
    }

    
    protected void log(String msg)
    {
        // Trace mode also turns on verbose output.
        if ( verbose || trace )
        {
            System.out.println( msg );
        }
    }
    
    protected void trace(String msg)
    {
        if ( trace )
        {
            System.out.println( msg );
        }
    }





    //////////////////////////////////////////////
    // inner class private helper class
    //////////////////////////////////////////////
    
    private class BaseChildPair
    {
        /**
         * childPath is never null, since every addSourceLocation path converts null to "".
         */
        public File baseLoc;
        public String childPath;
        
        public BaseChildPair(File baseLoc, String childPath)
        {
            this.baseLoc = baseLoc;
            this.childPath = childPath;
        }
    }
    

}
