/*
 * Tests packing a paclet folder into a .paclet archive, listing it and unpacking it, both through
 * the PacletPacker builder and through the Ant PacletTask. Before each test, makePaclet writes a
 * Demo 1.0.2 paclet with Kernel/init.m under the temporary root and keeps it in source, and the
 * tests pack that folder. Archives and unpack targets go into further folders under the same root.
 * Entry lists are sorted before they are compared, so the test does not depend on the order that
 * contents() returns, and read loads a file as UTF-8 to check unpacked contents.
 */
package com.fenvetra.paclet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenvetra.paclet.impl.Paclet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Packing, listing and unpacking .paclet files, by the library and by the Ant task.
 */
public class PacletPackerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set anew by makePaclet before each test.
     */
    private File source;

    @Before
    public void makePaclet() throws IOException {
        source = TestFiles.paclet(tmp.getRoot(), "Demo", "1.0.2", "{\"Kernel\", Context -> \"Demo`\"}");
        TestFiles.write(source, "Kernel/init.m", "BeginPackage[\"Demo`\"]");
    }

    @Test
    public void packListAndUnpack() throws Exception {
        File out = tmp.newFolder("out");
        // pack names the archive after the qualified name and puts it in the destination:
        // Demo-1.0.2.paclet.
        File packed = new PacletPacker().addSourceLocation(source).setDestination(out).pack();
        assertEquals(new File(out, "Demo-1.0.2.paclet"), packed);

        // Every entry lies under a top folder named by the qualified name, and folder entries end
        // with "/".
        List entries = Arrays.asList(new PacletPacker().addSourceLocation(packed).contents());
        assertEquals(Arrays.asList("Demo-1.0.2/", "Demo-1.0.2/Kernel/", "Demo-1.0.2/Kernel/init.m",
                "Demo-1.0.2/PacletInfo.m"), sorted(entries));
        assertEquals("Demo", PacletPacker.getPacletInfo(packed).getName());

        // A Paclet made from the archive file reports itself as packed, at the archive's canonical
        // path.
        Paclet paclet = new Paclet(packed);
        assertTrue(paclet.isPacked());
        assertEquals(packed.getCanonicalPath(), paclet.getLocation());
        assertEquals("1.0.2", PacletFactory.createPaclets(packed)[0].getVersion());

        File dest = tmp.newFolder("unpacked");
        // unpack returns the folder it made, named by the qualified name, under the destination.
        File first = new PacletPacker().addSourceLocation(packed).setDestination(dest).unpack();
        assertEquals(new File(dest, "Demo-1.0.2"), first);
        assertEquals("BeginPackage[\"Demo`\"]", read(new File(first, "Kernel/init.m")));
    }

    @Test
    public void packLeavesOutHiddenAndCVSEntriesAndMarksExecutables() throws Exception {
        // A dot file, a CVS folder and a plain file named CVS inside Kernel are all written here,
        // and the expected list below contains none of them.
        TestFiles.write(source, ".hidden", "x");
        TestFiles.write(source, "CVS/Entries", "x");
        TestFiles.write(source, "Kernel/CVS", "x");
        File tool = TestFiles.write(source, "bin/tool", "#!/bin/sh");
        // The flag is set before packing, so the packer sees it.
        tool.setExecutable(true);
        File packed = new PacletPacker().addSourceLocation(source).setDestination(tmp.getRoot()).pack();

        assertEquals(Arrays.asList("Demo-1.0.2/", "Demo-1.0.2/Kernel/", "Demo-1.0.2/Kernel/init.m",
                "Demo-1.0.2/PacletInfo.m", "Demo-1.0.2/bin/", "Demo-1.0.2/bin/tool"),
                sorted(Arrays.asList(new PacletPacker().addSourceLocation(packed).contents())));
        JarFile jar = new JarFile(packed);
        // The executable file's entry carries the bytes of "PMx" as its zip extra field, and a
        // plain file's entry carries none; after unpacking, that same pair is executable and not
        // executable.
        assertArrayEquals("PMx".getBytes(), jar.getJarEntry("Demo-1.0.2/bin/tool").getExtra());
        assertNull(jar.getJarEntry("Demo-1.0.2/Kernel/init.m").getExtra());
        jar.close();

        File dest = tmp.newFolder("unpacked");
        new PacletPacker().addSourceLocation(packed).setDestination(dest).unpack();
        assertTrue(new File(dest, "Demo-1.0.2/bin/tool").canExecute());
        assertFalse(new File(dest, "Demo-1.0.2/Kernel/init.m").canExecute());
    }

    @Test
    public void unpackRefusesEntriesOutsideTheDestination() throws Exception {
        // An archive built by hand whose only entry, "../escaped.txt", would resolve to the parent
        // of the destination.
        File evil = new File(tmp.getRoot(), "evil.paclet");
        JarOutputStream jo = new JarOutputStream(new FileOutputStream(evil));
        jo.putNextEntry(new ZipEntry("../escaped.txt"));
        jo.write('x');
        jo.close();
        File dest = tmp.newFolder("dest");
        try {
            new PacletPacker().addSourceLocation(evil).setDestination(dest).unpack();
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("outside of the destination"));
        }
        // The refusal comes before anything is written, so escaped.txt must not exist above the
        // destination.
        assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());

        try {
            // Unpacking accepts exactly one archive; a second source gives this message.
            new PacletPacker().addSourceLocation(evil).addSourceLocation(source).unpack();
            fail();
        } catch (IOException e) {
            assertEquals("More than one .paclet file specified", e.getMessage());
        }
        try {
            // A folder with no PacletInfo.m cannot be packed and gives NOT_FOUND.
            new PacletPacker().addSourceLocation(tmp.newFolder("noinfo")).pack();
            fail();
        } catch (PacletInfoException e) {
            assertEquals(PacletInfoException.NOT_FOUND, e.getCode());
        }
    }

    @Test
    public void antTaskPacksFilesetAndUnpacksSrc() throws Exception {
        Project project = new Project();
        project.init();
        File out = tmp.newFolder("ant");

        // The operation is passed as a string; "UNPACK" below in upper case must work like
        // "unpack".
        PacletTask pack = task(project, "pack");
        FileSet files = new FileSet();
        files.setProject(project);
        files.setDir(source);
        // pack reads its input from a FileSet rooted at the paclet folder, not from a src file.
        pack.addFileset(files);
        pack.setDest(out);
        pack.setVerbose(true);
        pack.execute();
        File packed = new File(out, "Demo-1.0.2.paclet");
        assertEquals("Demo", PacletPacker.getPacletInfo(packed).getName());

        PacletTask unpack = task(project, "UNPACK");
        unpack.setSrc(packed);
        unpack.setDest(out);
        unpack.setTrace(true);
        unpack.execute();
        assertEquals("BeginPackage[\"Demo`\"]", read(new File(out, "Demo-1.0.2/Kernel/init.m")));

        PacletTask list = task(project, "list");
        list.setSrc(packed);
        // Nothing is asserted here; listing must simply not throw.
        list.execute();

        try {
            // With no src the task throws a BuildException whose cause carries the library's
            // message.
            task(project, "list").execute();
            fail();
        } catch (BuildException e) {
            assertEquals("No .paclet file specified", e.getCause().getMessage());
        }
    }

    /**
     * Each call makes a new task tied to the project, with only its operation set.
     */
    private static PacletTask task(Project project, String operation) {
        PacletTask task = new PacletTask();
        task.setProject(project);
        task.setOperation(operation);
        return task;
    }

    /**
     * Copies into an array and sorts the strings in natural order, since entry order is not relied
     * on.
     */
    private static List sorted(List list) {
        Object[] a = list.toArray();
        Arrays.sort(a);
        return Arrays.asList(a);
    }

    static String read(File f) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
    }
}
