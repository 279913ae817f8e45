/*
 * Tests of a paclet's queries — extensions chosen by name, kernel version, system and language,
 * resources, contexts and documentation — and of its expression form, externalization, paclet site
 * files and deleteContents, plus how FileUtils.copy fails. Paclet folders are written with
 * TestFiles into a fresh temporary folder and read back with the paclet helper, which takes the
 * first paclet PacletFactory creates there.
 */
package com.fenvetra.paclet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenvetra.paclet.client2.FileUtils;
import com.fenvetra.paclet.extension.Extension;
import com.fenvetra.paclet.impl.Paclet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Querying, storing and deleting a paclet.
 */
public class PacletTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The cast to the impl class gives access to getExtension and the other queries used below.
     */
    private Paclet paclet(File dir) throws Exception {
        return (Paclet) PacletFactory.createPaclets(dir)[0];
    }

    @Test
    public void queriesExtensionsResourcesContextsAndDocs() throws Exception {
        // Two Kernel extensions, one for Linux with version 10+ and one for Windows with root
        // "Win", then an English Resource under Res and a Japanese Documentation extension.
        File dir = TestFiles.paclet(tmp.getRoot(), "Q", "1.0",
                "{\"Kernel\", Context -> {{\"Q`\", \"Q.m\"}}, SystemID -> \"Linux-x86-64\", MathematicaVersion -> \"10+\"}," +
                "{\"Kernel\", Root -> \"Win\", Context -> \"Q`\", SystemID -> \"Windows-x86-64\"}," +
                "{\"Resource\", Root -> \"Res\", Language -> \"English\", Resources -> {{\"icon\", \"img/#.png\"}}}," +
                "{\"Documentation\", Language -> \"Japanese\", Resources -> {\"Guides/Q\"}}");
        Paclet p = paclet(dir);

        // For Kernel, 11.0 and Linux, only the first Kernel matches, since the second is for
        // Windows; it gives no Root, so it reports "Kernel".
        List kernel = p.getExtension("Kernel", "11.0", "Linux-x86-64", null);
        assertEquals(1, kernel.size());
        assertEquals("Kernel", ((Extension) kernel.get(0)).getRoot());
        // Version 9.0 fails the 10+ spec; with all criteria null all four extensions pass, yet 5.0
        // excludes even those that declare no MathematicaVersion.
        assertEquals(0, p.getExtension("Kernel", "9.0", "Linux-x86-64", null).size());
        assertEquals(4, p.getExtension(null, null, null, null).size());
        assertEquals(0, p.getExtension(null, "5.0", null, null).size());

        // The pattern img/#.png under root Res gives Res/img/icon.png, as a canonical path;
        // Japanese fails the language, and an unknown name gives null.
        assertEquals(new File(dir, "Res/img/icon.png").getCanonicalPath(),
                p.getResource("icon", "11.0", "Linux-x86-64", "English"));
        assertNull(p.getResource("icon", "11.0", "Linux-x86-64", "Japanese"));
        assertNull(p.getResource("other", "11.0", "Linux-x86-64", "English"));

        assertTrue(p.hasContext("Q`"));
        assertFalse(p.hasContext("R`"));
        // Each Kernel extension that declares Q` adds a [root, file] pair: the first gives
        // "Kernel" and "Q.m", and the second, whose plain-string context names no file, gives
        // "Win" and null.
        assertEquals(Arrays.asList(Arrays.asList("Kernel", "Q.m"), Arrays.asList("Win", null)), p.getContextPath("Q`"));

        // Matching the paclet name and Japanese gives the notebook under Documentation/Japanese;
        // another paclet name, or the context R` that this paclet lacks, gives an empty list.
        List docs = p.getDocResource("Q", null, "Guides/Q", "Japanese", false);
        assertEquals(new File(dir, "./Documentation/Japanese/Guides/Q.nb"), docs.get(0));
        assertEquals(0, p.getDocResource("Other", null, "Guides/Q", "Japanese", false).size());
        assertEquals(0, p.getDocResource(null, "R`", "Guides/Q", "Japanese", false).size());

        // With an empty name, getResourcePath gives the first declared resource filled with its
        // own name: "First" with "demos/#.nbp" gives "demos/First.nbp".
        Extension[] firsts = PacletInfoTest.parse("Paclet[Name -> \"F\", Version -> \"1\", Extensions -> {" +
                "{\"Demonstration\", Resources -> {{\"First\", \"demos/#.nbp\"}}}, {\"Documentation\", Resources -> {{\"Guides/G\", \"g/#.nb\"}}}}]").getExtensions();
        assertEquals("demos/First.nbp", firsts[0].getResourcePath(""));
        assertEquals("g/Guides/G.nb", firsts[1].getResourcePath(""));
    }

    @Test
    public void expressionFormNamesThePaclet() throws Exception {
        Paclet p = paclet(TestFiles.paclet(tmp.getRoot(), "E", "2.0", null));
        // The expression form holds the name, version, qualified name and location, in that order.
        assertEquals("PacletManager`Package`makePaclet[\"E\", \"2.0\", \"E-2.0\", \"" + p.getLocation() + "\"]",
                p.toExpressionForm().toString());
    }

    @Test
    public void externalizedPacletAndSiteFileRestore() throws Exception {
        // A paclet read from text with an http location is remote.
        Paclet p = (Paclet) PacletFactory.createPaclets(new StringReader(PacletInfoTest.FULL), "http://site")[0];
        assertTrue(p.isRemote());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        p.writeExternal(out);
        out.close();
        Paclet back = new Paclet();
        back.readExternal(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // The restored paclet equals the original, and after setLocation it equals a new Paclet
        // built from the same info at the new location.
        assertEquals(p, back);
        assertEquals(p.getPacletInfo().toString(), back.getPacletInfo().toString());
        back.setLocation("http://other");
        assertEquals(new Paclet(p.getPacletInfo(), "http://other"), back);

        Paclet other = paclet(TestFiles.paclet(tmp.getRoot(), "Other", "3.0", null));
        File site = new File(tmp.getRoot(), "PacletSite.bin");
        // The site file holds the infos of both paclets; reading it back gives infos, not paclets,
        // in the order written.
        Utils.writePacletSiteBinFile(new Paclet[]{p, other}, site.getPath());
        FileInputStream in = new FileInputStream(site);
        IPacletInfo[] infos = Utils.readPacletSiteBinFile(in);
        assertEquals(2, infos.length);
        assertEquals(p.getPacletInfo().toString(), infos[0].toString());
        assertEquals("Other-3.0", infos[1].getQualifiedName());
    }

    @Test
    public void deleteContentsRemovesOnlyUnpackedPaclets() throws Exception {
        File dir = TestFiles.paclet(tmp.getRoot(), "Gone", "1.0", null);
        TestFiles.write(dir, "Kernel/init.m", "x");
        Paclet p = paclet(dir);
        // For an unpacked paclet, the whole folder is removed.
        p.deleteContents();
        assertFalse(dir.exists());

        File src = TestFiles.paclet(tmp.getRoot(), "Packed", "1.0", null);
        File packed = new PacletPacker().addSourceLocation(src).setDestination(tmp.getRoot()).pack();
        try {
            // A packed archive gives PACLET_NOT_INSTALLED and stays in place.
            new Paclet(packed).deleteContents();
            fail();
        } catch (PacletException e) {
            assertEquals(PacletException.PACLET_NOT_INSTALLED, e.getCode());
        }
        assertTrue(packed.exists());

        // For this SystemDocs_Demo paclet, deleteContents removes the documentation notebook but
        // keeps PacletInfo.m.
        File docs = TestFiles.paclet(tmp.getRoot(), "SystemDocs_Demo", "1.0",
                "{\"Documentation\", Language -> \"English\", Resources -> {\"Guides/G\"}}");
        File guide = TestFiles.write(docs, "Documentation/English/Guides/G.nb", "x");
        paclet(docs).deleteContents();
        assertFalse(guide.exists());
        assertTrue(new File(docs, "PacletInfo.m").exists());
    }

    @Test
    public void failedCopyKeepsAndMakesNoSource() throws Exception {
        File src = TestFiles.write(tmp.getRoot(), "src.txt", "data");
        try {
            // Copying onto an existing folder with these flags fails, and the source must still be
            // there afterwards.
            FileUtils.copy(src, tmp.newFolder("dir"), false, true);
            fail();
        } catch (IOException e) {
            assertTrue(src.exists());
        }
        File missing = new File(tmp.getRoot(), "missing.txt");
        try {
            // A missing source fails the copy, which must not create it.
            FileUtils.copy(missing, new File(tmp.getRoot(), "out.txt"));
            fail();
        } catch (IOException e) {
            assertFalse(missing.exists());
        }
    }
}
