/*
 * Runs PacletManager against real folders that are rebuilt for every test. The user folder holds
 * several PacletInfo.m files, including one that fails to parse, and there are also system,
 * application, extra and layout folders. Each test builds its own manager through manager() and
 * checks searching, lookup, documentation resolution, the add and remove rules of the collections,
 * and serialization. names() and set() turn results into sorted name sets so that assertions
 * ignore order.
 */
package com.fenvetra.paclet.client2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fenvetra.paclet.IPaclet;
import com.fenvetra.paclet.PacletFactory;
import com.fenvetra.paclet.TestFiles;
import com.fenvetra.paclet.Utils;
import com.fenvetra.paclet.client2.collection.LayoutDocsPacletCollection;
import com.fenvetra.paclet.client2.collection.MemoryPacletCollection;
import com.fenvetra.paclet.client2.collection.PacletMultiCollection;
import com.fenvetra.paclet.impl.Paclet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The PacletManager, its collections and documentation lookups.
 */
public class PacletManagerTest {

    /**
     * JUnit creates a new root before each test and deletes it afterwards, so folders made in
     * makeFolders never carry over from one test to the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Empty folder list, passed where a constructor needs a list but the test wants no folders.
     */
    private static final String[] NONE = new String[0];
    /**
     * Filled by makeFolders before every test; extra is deliberately not passed to manager(), so
     * its paclet stays unknown until a test adds the folder.
     */
    private File user, system, apps, extra, layout, demo;

    @Before
    public void makeFolders() throws Exception {
        user = tmp.newFolder("user");
        demo = new File(user, "Demo");
        // Demo is the only paclet with a creator and publisher, a Kernel extension with a context,
        // and English documentation resources; the two notebooks below give those resources files
        // to resolve to.
        TestFiles.write(demo, "PacletInfo.m", "Paclet[Name -> \"Demo\", Version -> \"1.0\", Creator -> \"Alice\"," +
                " Publisher -> \"Pub\", Extensions -> {{\"Kernel\", Context -> \"Demo`\"}," +
                " {\"Documentation\", Language -> \"English\", Resources -> {\"Guides/Demo\", \"ReferencePages/Symbols/Fn\"}}}]");
        TestFiles.write(demo, "Documentation/English/Guides/Demo.nb", "guide");
        TestFiles.write(demo, "Documentation/English/ReferencePages/Symbols/Fn.nb", "ref");
        // The Windows system ID lets a Linux-x86-64 search leave Other out.
        TestFiles.write(user, "Other/PacletInfo.m",
                "Paclet[Name -> \"Other\", Version -> \"2.0\", Creator -> \"Bob\", SystemID -> \"Windows-x86-64\"]");
        // Requiring version 14+ lets a search for 13.0 leave Future out.
        TestFiles.write(user, "Future/PacletInfo.m", "Paclet[Name -> \"Future\", Version -> \"1.0\", MathematicaVersion -> \"14+\"]");
        // Internal -> True is what the last filter argument of findPaclets matches.
        TestFiles.write(user, "Hidden/PacletInfo.m", "Paclet[Name -> \"Hidden\", Version -> \"1.0\", Internal -> True]");
        // The closing bracket is missing, so this paclet fails to load and becomes the single
        // restore error that managerFindsLooksUpAndTracksFolders expects.
        TestFiles.write(user, "Broken/PacletInfo.m", "Paclet[Name -> \"Broken\"");
        system = tmp.newFolder("system");
        TestFiles.paclet(system, "Sys", "1.0", null);
        apps = tmp.newFolder("apps");
        TestFiles.paclet(apps, "App", "1.0", null);
        extra = tmp.newFolder("extra");
        TestFiles.paclet(extra, "Extra", "1.0", null);
        // Left empty here; only layoutDocsIndexIsWrittenAndSearched writes an index into it.
        layout = tmp.newFolder("layout");
    }

    /**
     * Version 13.0 on Linux-x86-64 in English; user fills two of the folder arguments, layout is
     * the layout folder, system and apps are one-element lists and the last list is empty.
     */
    private PacletManager manager() {
        return new PacletManager("13.0", "0", "Linux-x86-64", "English", false, tmp.getRoot().getPath(),
                user.getPath(), user.getPath(), layout.getPath(),
                new String[]{system.getPath()}, new String[]{apps.getPath()}, NONE);
    }

    /**
     * A non-IPaclet element makes the cast throw; a name that appears twice counts once.
     */
    private static TreeSet names(Object[] paclets) {
        TreeSet names = new TreeSet();
        for (int i = 0; i < paclets.length; i++) {
            names.add(((IPaclet) paclets[i]).getName());
        }
        return names;
    }

    private static TreeSet set(String... names) {
        return new TreeSet(Arrays.asList(names));
    }

    @Test
    public void managerFindsLooksUpAndTracksFolders() throws Exception {
        PacletManager pm = manager();
        // The first argument is a name regex; among the six loadable names only Demo matches De.*.
        IPaclet[] found = pm.findPaclets("De.*", null, null, null, null, null, null, null, null, null, null, null, false);
        assertEquals(1, found.length);
        // The location is spelled with /../, yet lookup returns the very object findPaclets gave,
        // so the caller need not canonicalize it.
        IPaclet paclet = pm.lookupPaclet("Demo-1.0", demo.getPath() + "/../Demo");
        assertSame(found[0], paclet);
        assertArrayEquals(new String[]{"Demo`"}, pm.getContexts(paclet));
        assertEquals("paclet:Demo", pm.getMainLink(paclet));
        // Six expressions: Demo, Other, Future and Hidden from user, Sys from system and App from
        // apps; Broken failed to load and Extra is not added yet.
        assertEquals(6, pm.getPacletExpressions(false).length);
        // The expression carries name, version, qualified name and canonical location, in that
        // order.
        assertEquals("PacletManager`Package`makePaclet[\"Demo\", \"1.0\", \"Demo-1.0\", \"" + demo.getCanonicalPath() + "\"]",
                pm.findPacletExpressions("Demo", null, null, null, null, null, null, null, null, null, null, null, false)[0].toString());

        String[] errors = pm.getRestoreErrors();
        assertEquals(1, errors.length);
        assertTrue(errors[0].contains("Broken"));

        // A bare folder name is resolved against the second argument as its base, and the first
        // add returns the canonical path.
        assertEquals(extra.getCanonicalPath(), pm.addPacletDirectory(extra.getName(), tmp.getRoot().getPath()));
        // Adding the same folder again, this time by its full path, returns null.
        assertNull(pm.addPacletDirectory(extra.getPath(), "."));
        assertTrue(names(pm.findPaclets(null, null, null, null, null, null, null, null, null, null, null, null, false)).contains("Extra"));
        // After a restore the added folder's paclet is still present but flagged transient; its
        // key is built from the qualified name plus the canonical paclet folder.
        pm.restorePaclets();
        assertTrue(pm.getPacletCollection().isTransient(Utils.constructPacletKey("Extra-1.0", new File(extra, "Extra").getCanonicalPath())));
        // Removal returns the canonical path once; the second removal finds nothing and returns
        // null.
        assertEquals(extra.getCanonicalPath(), pm.removePacletDirectory(extra.getPath(), "."));
        assertFalse(names(pm.findPaclets(null, null, null, null, null, null, null, null, null, null, null, null, false)).contains("Extra"));
        assertNull(pm.removePacletDirectory(extra.getPath(), "."));
    }

    @Test
    public void findPacletsFiltersByItsParameterNames() throws Exception {
        PacletManager pm = manager();
        // The eighth argument is the creator, taken either as an exact name or as a regex such as
        // B.*, which matches Bob.
        assertEquals(set("Demo"), names(pm.findPaclets(null, null, null, null, null, null, null, "Alice", null, null, null, null, false)));
        assertEquals(set("Other"), names(pm.findPaclets(null, null, null, null, null, null, null, "B.*", null, null, null, null, false)));
        assertEquals(set("Demo"), names(pm.findPaclets(null, null, null, null, null, null, null, null, "Pub", null, null, null, false)));
        // The twelfth argument compares the Internal flag as text: True finds only Hidden, and
        // False leaves it out.
        assertEquals(set("Hidden"), names(pm.findPaclets(null, null, null, null, null, null, null, null, null, null, null, "True", false)));
        assertFalse(names(pm.findPaclets(null, null, null, null, null, null, null, null, null, null, null, "False", false)).contains("Hidden"));
        // The fourth argument is a system ID (Other is built for Windows); the fifth is a product
        // version, which Future's 14+ requirement does not meet.
        assertFalse(names(pm.findPaclets(null, null, null, "Linux-x86-64", null, null, null, null, null, null, null, null, false)).contains("Other"));
        assertFalse(names(pm.findPaclets(null, null, null, null, "13.0", null, null, null, null, null, null, null, false)).contains("Future"));
        // The sixth argument matches extension kinds and the seventh a context; only Demo declares
        // either.
        assertEquals(set("Demo"), names(pm.findPaclets(null, null, null, null, null, "Kernel", null, null, null, null, null, null, false)));
        assertEquals(set("Demo"), names(pm.findPaclets(null, null, null, null, null, null, "Demo`", null, null, null, null, null, false)));
        assertEquals(set("Demo"), names(pm.findPaclets(null, null, demo.getPath(), null, null, null, null, null, null, null, null, null, false)));
        // Non-null filters combine, here version and creator together.
        assertEquals(set("Demo"), names(pm.findPaclets(null, "1.0", null, null, null, null, null, "Alice", null, null, null, null, false)));
    }

    @Test
    public void resolvesDocumentationLinksAndMessagePages() throws Exception {
        PacletManager pm = manager();
        String ref = new File(demo, "Documentation/English/ReferencePages/Symbols/Fn.nb").getCanonicalPath();
        // The arguments are link base, resource, context and language; ref/Fn maps to
        // ReferencePages/Symbols/Fn.nb.
        assertEquals(ref, pm.resolveDocResource("Demo", "ref/Fn", null, "English", false, false));
        // With no link base, the context Demo` reaches the same page.
        assertEquals(ref, pm.resolveDocResource(null, "Fn", "Demo`", "English", false, false));
        // No Japanese pages exist, so the English page is returned.
        assertEquals(ref, pm.resolveDocResource("Demo", "ref/Fn", null, "Japanese", false, false));
        assertNull(pm.resolveDocResource("Demo", "ref/Missing", null, "English", false, false));

        // Both usage and argx point to the symbol page until a notebook for that message exists.
        assertEquals("paclet:Demo/ref/Fn", pm.createMessageURI("Demo`", "Fn", "usage", "English"));
        assertEquals("paclet:Demo/ref/Fn", pm.createMessageURI("Demo`", "Fn", "argx", "Japanese"));
        TestFiles.write(demo, "Documentation/English/ReferencePages/Messages/Fn/argx.nb", "msg");
        // Writing Messages/Fn/argx.nb switches argx to the message-specific URI; an unknown
        // context gives null.
        assertEquals("paclet:Demo/ref/message/Fn/argx", pm.createMessageURI("Demo`", "Fn", "argx", "English"));
        assertNull(pm.createMessageURI("Nope`", "Fn", "usage", "English"));

        // Built with the same arguments as manager() but with empty system and application lists,
        // it resolves whole links: a paclet: URI, a bare context-qualified symbol, and paclet:Demo
        // alone, which lands on the guide.
        DocLinkResolver resolver = new DocLinkResolver("13.0", "0", "Linux-x86-64", "English", false, tmp.getRoot().getPath(),
                user.getPath(), user.getPath(), layout.getPath(), NONE, NONE, NONE);
        assertEquals(ref, resolver.resolveDocResource("paclet:Demo/ref/Fn"));
        assertEquals(ref, resolver.resolveDocResource("Demo`Fn"));
        assertEquals(new File(demo, "Documentation/English/Guides/Demo.nb").getCanonicalPath(),
                resolver.resolveDocResource("paclet:Demo"));
    }

    @Test
    public void layoutDocsIndexIsWrittenAndSearched() throws Exception {
        // The LinkBase differs from the paclet name, so the lookups below can only succeed through
        // LinkBase.
        Paclet docs = (Paclet) PacletFactory.createPaclets(new StringReader(
                "Paclet[Name -> \"SystemDocs_English_Layout\", Version -> \"1.0\", Extensions -> {{\"Documentation\"," +
                " LinkBase -> \"LayoutBase\", Language -> \"English\", Resources -> {\"ReferencePages/Symbols/Sym\"}}}]"), "")[0];
        File english = new File(layout, "English");
        english.mkdirs();
        // The index and the page are written before manager() is called; the index declares only
        // Sym, and no file exists for ref/Other.
        LayoutDocsPacletCollection.writeDocsDBFile(new Paclet[]{docs}, new File(english, "PacletInfo").getPath());
        File page = TestFiles.write(english, "Documentation/English/ReferencePages/Symbols/Sym.nb", "sym");

        PacletManager pm = manager();
        assertEquals(page.getCanonicalPath(), pm.resolveDocResource("LayoutBase", "ref/Sym", null, "English", false, false));
        assertNull(pm.resolveDocResource("LayoutBase", "ref/Other", null, "English", false, false));
        IPaclet stored = pm.getPacletCollection().getQualifiedName("SystemDocs_English_Layout-1.0");
        // The stored paclet is located at the English folder that holds the index, and removing it
        // returns the layout refusal code.
        assertEquals(english.getCanonicalPath(), stored.getLocation());
        assertEquals(PacletMultiCollection.CANNOT_BE_REMOVED_LAYOUT, pm.getPacletCollection().remove(stored));
    }

    @Test
    public void multiCollectionAddsRemovesAndRebuilds() throws Exception {
        PacletManager pm = manager();
        PacletMultiCollection pmc = pm.getPacletCollection();
        // Loose lives in its own folder, outside every folder the manager knows.
        IPaclet added = PacletFactory.createPaclets(TestFiles.paclet(tmp.newFolder("loose"), "Loose", "1.0", null))[0];
        String key = Utils.constructPacletKey(added);
        // A plain add is not transient; remove succeeds once and then reports NOT_PRESENT.
        pmc.add(added);
        assertSame(added, pmc.get(key));
        assertFalse(pmc.isTransient(key));
        assertEquals(PacletMultiCollection.SUCCESSFULLY_REMOVED, pmc.remove(added));
        assertEquals(PacletMultiCollection.NOT_PRESENT, pmc.remove(added));
        IPaclet sys = pmc.getQualifiedName("Sys-1.0");
        // Sys comes from the system folder and cannot be removed.
        assertEquals(PacletMultiCollection.CANNOT_BE_REMOVED_LAYOUT, pmc.remove(sys));

        // For 13.0.0 on Linux-x86-64 only App and Demo count as user paclets here.
        assertEquals(set("App", "Demo"), names(pmc.getUserPaclets("13.0.0", "Linux-x86-64").toArray()));
        // addExtra marks Loose transient and makes it a user paclet as well.
        pmc.addExtra(added);
        assertTrue(pmc.isTransient(key));
        assertEquals(set("App", "Demo", "Loose"), names(pmc.getUserPaclets("13.0.0", "Linux-x86-64").toArray()));
        // A second Sys is placed in user and the manager restored; the new collection has neither
        // Loose nor Sys among its user paclets.
        TestFiles.paclet(user, "Sys", "1.0", null);
        pm.restorePaclets();
        assertEquals(set("App", "Demo"), names(pm.getPacletCollection().getUserPaclets("13.0.0", "Linux-x86-64").toArray()));

        // The legacy rebuild from extra has Extra but not App, while pmc still has App.
        PacletMultiCollection legacy = pmc.cloneAndRebuildLegacy(new File[]{extra});
        assertNull(legacy.getQualifiedName("App-1.0"));
        assertTrue(legacy.getQualifiedName("Extra-1.0") != null && pmc.getQualifiedName("App-1.0") != null);
        // In the extra-folder rebuild from apps, App is transient, while Loose, added through
        // addExtra on pmc, is not.
        PacletMultiCollection extras = pmc.cloneAndRebuildExtra(new File[]{apps});
        assertFalse(extras.isTransient(key));
        assertTrue(extras.isTransient(Utils.constructPacletKey(pmc.getQualifiedName("App-1.0"))));
    }

    @Test
    public void memoryCollectionSerializesAndRestores() throws Exception {
        MemoryPacletCollection mpc = new MemoryPacletCollection();
        List paclets = new ArrayList();
        // All-null filters with 0 gather every paclet of the manager's collection.
        manager().getPacletCollection().findMatching(paclets, null, null, null, null, null, null, null, null, null, null, null, 0);
        for (Iterator i = paclets.iterator(); i.hasNext(); ) {
            mpc.add((IPaclet) i.next());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        // The stream is closed before its bytes are read, so the data is complete when restore
        // runs.
        mpc.serialize(out);
        out.close();
        MemoryPacletCollection back = new MemoryPacletCollection();
        back.restore(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        for (Iterator i = paclets.iterator(); i.hasNext(); ) {
            IPaclet p = (IPaclet) i.next();
            // Each paclet read back is equal to the original under its own key.
            assertEquals(p, back.get(Utils.constructPacletKey(p)));
        }
        List demo = new ArrayList();
        // Here the second and fourth arguments are the name Demo and the context Demo`, which find
        // exactly one paclet.
        back.findMatching(demo, "Demo", null, "Demo`", null, null, null, null, null, null, null, null);
        assertEquals(1, demo.size());
    }
}
