/*
 * Tests Utils helpers: numeric version comparison, sorting paclets by version and keeping the
 * latest, matching kernel version specs, system IDs and languages, and converting resource names,
 * contexts, qualified names and paclet keys. The paclet helper parses a PacletInfo text holding
 * only Name and Version, with location /loc/ plus the name.
 */
package com.fenvetra.paclet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

/**
 * Version and name rules.
 */
public class UtilsTest {

    private static IPaclet paclet(String name, String version) throws Exception {
        return PacletFactory.createPaclets(new StringReader(
                "Paclet[Name -> \"" + name + "\", Version -> \"" + version + "\"]"), "/loc/" + name)[0];
    }

    @Test
    public void comparesAndSortsVersions() throws Exception {
        // Version parts compare as numbers, so 10 beats 9 and "1.10" is newer than "1.9"; missing
        // parts count as zero, so "2" equals "2.0.0".
        assertEquals(1, Utils.compareVersions("1.10", "1.9"));
        assertEquals(-1, Utils.compareVersions("1.9", "1.10"));
        assertEquals(0, Utils.compareVersions("2", "2.0.0"));

        IPaclet a1 = paclet("A", "1.2"), a2 = paclet("A", "1.10"), b = paclet("B", "0.1");
        List list = new ArrayList(Arrays.asList(a1, b, a2));
        // The expected order puts A 1.10 before A 1.2, then B.
        Utils.sortPacletsByVersion(list);
        assertEquals(Arrays.asList(a2, a1, b), list);
        // One paclet per name survives: A 1.10 and B.
        Collection latest = Utils.keepOnlyLatestVersion(Arrays.asList(a1, a2, b));
        assertEquals(2, latest.size());
        assertTrue(latest.contains(a2) && latest.contains(b));
    }

    @Test
    public void kernelVersionSpecs() {
        // A null spec matches anything; "8+" means 8 or later; "9.*" matches versions whose first
        // part is 9; "9.0" matches "9"; a comma list matches if any element does; "eight+" does
        // not match 8.1.
        assertTrue(Utils.kernelVersionMatches("13.0.0", null));
        assertTrue(Utils.kernelVersionMatches("13.0.0", "8+"));
        assertTrue(Utils.kernelVersionMatches("8", "8.0+"));
        assertFalse(Utils.kernelVersionMatches("7.9", "8+"));
        assertTrue(Utils.kernelVersionMatches("9.1.2", "9.*"));
        assertTrue(Utils.kernelVersionMatches("9", "9.0"));
        assertFalse(Utils.kernelVersionMatches("10.1", "9.*"));
        assertTrue(Utils.kernelVersionMatches("10.1", "7, 10.*"));
        assertFalse(Utils.kernelVersionMatches("8.1", "7, 10.*"));
        assertFalse(Utils.kernelVersionMatches("8.1", "eight+"));
    }

    @Test
    public void systemIDsAndLanguages() {
        // An empty list matches any system; case is ignored, so "linux-X86-64" matches; the
        // language "All" or null matches any language.
        assertTrue(Utils.systemIDMatches("Linux-x86-64", new String[0]));
        assertTrue(Utils.systemIDMatches("linux-X86-64", new String[]{"Windows", "Linux-x86-64"}));
        assertFalse(Utils.systemIDMatches("MacOSX-ARM64", new String[]{"Windows", "Linux-x86-64"}));
        assertTrue(Utils.languageMatches("Japanese", "All"));
        assertTrue(Utils.languageMatches("Japanese", null));
        assertFalse(Utils.languageMatches("Japanese", "English"));
    }

    @Test
    public void resourceNamesContextsAndKeys() throws Exception {
        // Short prefixes expand: ref/ to ReferencePages/Symbols/, ref/message/ to
        // ReferencePages/Messages/, ref/widgets/ to ReferencePages/Widgets/, guide/ to Guides/,
        // howto/ to HowTos/; long names and single words stay as they are.
        assertEquals("ReferencePages/Symbols/foo", Utils.convertResourceNameToLongForm("ref/foo"));
        assertEquals("ReferencePages/Messages/Z/bar", Utils.convertResourceNameToLongForm("ref/message/Z/bar"));
        assertEquals("ReferencePages/Widgets/w", Utils.convertResourceNameToLongForm("ref/widgets/w"));
        assertEquals("Guides/a/b", Utils.convertResourceNameToLongForm("guide/a/b"));
        assertEquals("HowTos/h", Utils.convertResourceNameToLongForm("howto/h"));
        assertEquals("Tutorials/x", Utils.convertResourceNameToLongForm("Tutorials/x"));
        assertEquals("single", Utils.convertResourceNameToLongForm("single"));

        // Each backquote becomes a slash and the last one becomes .m: A`B` gives A/B.m.
        assertEquals("A/B.m", Utils.contextToPath("A`B`"));

        // A space in the name becomes + and is restored on the way back; a hyphen in the name
        // survives the round trip, though hyphens also separate the parts.
        assertEquals("My+Pkg-Q-1.0", Utils.pacletNameToQualifiedName("My Pkg", "Q", "1.0"));
        assertEquals("My Pkg", Utils.qualifiedNameToPacletName("My+Pkg-Q-1.0"));
        assertEquals("My-Pkg", Utils.qualifiedNameToPacletName(Utils.pacletNameToQualifiedName("My-Pkg", "Q", "1.0")));

        IPaclet p = paclet("K", "1.0");
        // The key is the qualified name, "<>", then the location, and it splits back into those
        // two parts.
        String key = Utils.constructPacletKey(p);
        assertEquals("K-1.0<>/loc/K", key);
        assertEquals("K-1.0", Utils.qualifiedNameFromPacletKey(key));
        assertEquals("/loc/K", Utils.locationFromPacletKey(key));
    }
}
