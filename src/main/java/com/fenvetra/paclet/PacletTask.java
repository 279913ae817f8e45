package com.fenvetra.paclet;

import java.io.File;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;

/**
 * Provides a task for the Ant tool for packing, unpacking and listing
 * desktop-format paclets.
 */
public class PacletTask extends Task
{
    private static final int PACK = 0;
    private static final int UNPACK = 1;
    private static final int LIST = 2;

    private int operation;
    private File dest;
    private Vector source;
    private Vector filesets;
    private boolean verbose;
    private boolean trace;

    public PacletTask()
    {
        reset();
    }

    /**
     * Selects the operation: "unpack", "list", or anything else for pack.
     */
    public void setOperation(String operationName)
    {
        // Matching ignores case, and any other value, including a misspelling, selects pack.
        if ( operationName.equalsIgnoreCase("unpack") )
        {
            operation = UNPACK;
        }
        else
        if ( operationName.equalsIgnoreCase("list") )
        {
                operation = LIST;
        }
        else
        {
            operation = PACK;
        }
    }

    /**
     * @description attribute="Specifies one or more files to add to the paclet
     *              (when packing), individual files to unpack (when unpacking),
     *              or the paclet file name whose contents are to be listed
     *              (when listing)."
     */
    public void setSrc(File src)
    {
        // Each call appends another source rather than replacing the previous one.
        source.add(src);
    }

    /**
     * @description element="Specifies a set of base directory and pattern
     *              definitions for adding, unpacking, or listing."
     */
    public void addFileset(FileSet set) {
        filesets.addElement(set);
    }

    /**
     * @description attribute="directory in which to place the unpacked files or,
     *              when packing, the created paclet file."
     */
    public void setDest(File dest)
    {
        this.dest = dest;
    }

    /**
     * @description attribute="set to true to put the task in verbose mode."
     */
    public void setVerbose(boolean verbose)
    {
        this.verbose = verbose;
    }

    /**
     * @description attribute="set to true for lots of detailed trace output
     *              echoed to the console."
     */
    public void setTrace(boolean trace)
    {
        this.trace = trace;
    }

    /**
     * Executes an individual task.
     * 
     * @throws BuildException
     */
    public void execute() throws BuildException
    {
        PacletPacker pp = new PacletPacker();
        pp.setVerbose(verbose);
        pp.setTrace(trace);
        // A null dest is passed through, and PacletPacker then uses the current directory.
        pp.setDestination(dest);

        for (int i = 0; i < source.size(); i++)
        {
            // A src attribute is added with an empty child path. A directory therefore goes in
            // whole under its own name, or is flattened if it holds PacletInfo.m.
            pp.addSourceLocation( (File) source.elementAt(i) );
            if (trace)
            {
                System.out.println("PacletTask adding dir or file from src attribute: " + source.elementAt(i));
            }
        }

        for (int k = 0; k < filesets.size(); k++)
        {
            FileSet fileSet = (FileSet) filesets.elementAt(k);
            File baseDir = fileSet.getDir(getProject());
            if (trace)
            {
                System.out.println("PacletTask adding baseDir from a fileset: " + baseDir);
            }
            DirectoryScanner ds = fileSet.getDirectoryScanner(getProject());
            String[] files = ds.getIncludedFiles();
            for (int l = 0; l < files.length; l++)
            {
                // Fileset files keep their path relative to the fileset directory. Only included
                // files are listed, so directories appear in the paclet only as parents of files.
                pp.addSourceLocation(baseDir, files[l]);
                if (trace)
                {
                    System.out.println("PacletTask adding file from a fileset:    " + files[l]);
                }
            }

        }

        try
        {
            // Unpack and list fail unless src and filesets together supply exactly one location.
            switch (operation)
            {
                case PACK:
                pp.pack();
                break;
                case UNPACK:
                pp.unpack();
                break;
                case LIST:
                pp.list();
                break;
            }
        }
        catch (Exception e)
        {
            // Every failure, including PacletInfoException, is reported as a BuildException
            // carrying this task's location.
            throw new BuildException(e, getLocation());
        }
        finally
        {
            // Resetting in finally means a later execute on the same instance starts from
            // defaults, even after a failure.
            reset();
        }
    }

    private void reset()
    {
        operation = PACK;
        dest = null;
        source = new Vector();
        filesets = new Vector();
        verbose = false;
        trace = false;
    }

}
