/*
 * Tests reading PacletInfo.m text through PacletFactory, printing it back in long and short form,
 * externalizing it, and the exception codes and messages for bad input. The parse helper reads
 * text and asserts that exactly one info came back, and code turns a failed parse into its
 * exception code. Round trips compare toString output after re-parsing, so that text serves as the
 * measure of equality. The visit helpers drive an MExprParser whose filter hands each finished
 * normal expression to a visitor, so tests can read a visitor's pacletInfos and exc fields
 * directly.
 */
package com.fenvetra.paclet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.visitors.MExprFilter;
import com.fenvetra.mexpr.visitors.MExprVisitor;
import com.fenvetra.mexprparser.MExprParser;
import com.fenvetra.paclet.extension.DemonstrationExtension;
import com.fenvetra.paclet.extension.DocumentationExtension;
import com.fenvetra.paclet.extension.Extension;
import com.fenvetra.paclet.extension.FrontEndExtension;
import com.fenvetra.paclet.extension.GenericExtension;
import com.fenvetra.paclet.extension.KernelExtension;
import com.fenvetra.paclet.extension.ResourceExtension;
import com.fenvetra.paclet.extension.TextResourceExtension;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reading, writing and storing PacletInfo.m metadata.
 */
public class PacletInfoTest {

    /**
     * JUnit gives each test a fresh root and deletes it afterwards, so paclet folders written by
     * one test are never seen by another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A paclet that uses every key and every extension type. */
    static final String FULL =
        "(* every key (* nested *) *)\n" +
        "Paclet[Name -> \"Full\", Version -> \"2.1\", BuildNumber -> 7, Qualifier -> \"Linux\",\n" +
        "  Creator -> \"C. Reator\", URL -> \"http://example.org\", Publisher -> \"Pub\", Support -> \"help\",\n" +
        "  Description -> \"All keys\", ID -> \"full-id\", Category -> {\"Data\", \"Tools\"},\n" +
        "  MathematicaVersion -> \"9+\", SystemID -> {\"Linux-x86-64\", \"Windows-x86-64\"},\n" +
        "  BackwardCompatible -> \"1.0\", Root -> \".\", Thumbnail -> \"t.png\", Copyright -> \"C\", License -> \"L\",\n" +
        "  Internal -> True, Loading -> Automatic, InstallFromDocRequest -> True,\n" +
        "  Extensions -> {\n" +
        "    {\"Kernel\", Root -> \"K\", MathematicaVersion -> \"10+\", SystemID -> \"Linux-x86-64\", Language -> \"English\",\n" +
        "      Context -> {\"Full`\", {\"Full`Sub`\", \"Sub.m\"}}, Symbols -> {\"Full`f\", Full`g}},\n" +
        "    {\"Documentation\", LinkBase -> \"FullDocs\", Language -> \"Japanese\", Root -> \"Docs\", MainPage -> \"Guides/Full\",\n" +
        "      Resources -> {\"Guides/Full\", {\"Tutorials/T\", \"tut/#.nb\"}}},\n" +
        "    {\"Resource\", MathematicaVersion -> \"9+\", SystemID -> {\"A\", \"B\"}, Language -> \"All\", Root -> \"Res\",\n" +
        "      Resources -> {\"data.txt\", {\"img\", \"images/#.png\"}}},\n" +
        "    {\"Demonstration\", LinkBase -> \"Demos\", Root -> \"D\", MathematicaVersion -> \"8+\", SystemID -> \"X\",\n" +
        "      Language -> \"French\", Resources -> {\"d1\", {\"d2\", \"p/#\"}}},\n" +
        "    {\"FrontEnd\", Prepend -> True, Root -> \"FE\", Language -> \"English\"},\n" +
        "    {\"TextResource\", Alias -> {\"X\", \"2.0\"}, Resources -> {\"words\"}},\n" +
        "    {\"Custom\", MathematicaVersion -> \"11+\", SystemID -> {\"S1\", \"S2\"}, Language -> \"Japanese\", Root -> \"C\",\n" +
        "      Resources -> {\"r1\", {\"r2\", \"x/#\"}}}}]\n";

    /**
     * "test.m" is the file name the factory is given for text read this way. The length check
     * makes any input that yields zero or several infos fail right here.
     */
    static IPacletInfo parse(String text) throws Exception {
        IPacletInfo[] pis = PacletFactory.createPacletInfos(new StringReader(text), "test.m");
        assertEquals(1, pis.length);
        return pis[0];
    }

    /**
     * Any exception that is not a PacletException, and any text that parses without error, becomes
     * an AssertionError, so a wrong case fails the test and names its input instead of returning a
     * code.
     */
    static int code(String text) {
        try {
            parse(text);
        } catch (PacletException e) {
            return e.getCode();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Reached only when parse returned normally.
        throw new AssertionError("no exception for " + text);
    }

    @Test
    public void readsPacletInfoFromFolderFileAndReader() throws Exception {
        // The extensions text is spliced into Extensions -> {...} of the PacletInfo.m that
        // TestFiles writes.
        File dir = TestFiles.paclet(tmp.getRoot(), "Demo", "1.0.2",
                "{\"Kernel\", Context -> \"Demo`\"}, {\"Documentation\", Language -> \"English\", Resources -> {\"Guides/Demo\"}}");
        IPaclet[] paclets = PacletFactory.createPaclets(dir);
        assertEquals(1, paclets.length);
        // The factory reports the folder's canonical path, so the expected value is canonicalized
        // as well.
        assertEquals(dir.getCanonicalPath(), paclets[0].getLocation());

        // Reads the PacletInfo.m file itself rather than its folder.
        IPacletInfo pi = PacletFactory.createPacletInfos(new File(dir, "PacletInfo.m"))[0];
        assertEquals("Demo", pi.getName());
        assertEquals("1.0.2", pi.getVersion());
        Extension[] exts = pi.getExtensions();
        assertEquals(2, exts.length);
        // A single string given as Context comes back as a one-element array.
        assertArrayEquals(new String[]{"Demo`"}, ((KernelExtension) exts[0]).getContexts());
        assertEquals("English", ((DocumentationExtension) exts[1]).getLanguage());
        // Printing, re-parsing and printing again must give identical text.
        assertEquals(pi.toString(), parse(pi.toString()).toString());
    }

    @Test
    public void everyKeyAndExtensionIsRead() throws Exception {
        IPacletInfo pi = parse(FULL);
        // Name, Qualifier and Version are joined by hyphens: "Full", "Linux" and "2.1" give
        // "Full-Linux-2.1".
        assertEquals("Full-Linux-2.1", pi.getQualifiedName());
        assertEquals(7, pi.getBuildNumber());
        assertEquals("All keys", pi.getDescription());
        assertArrayEquals(new String[]{"Data", "Tools"}, pi.getCategories());
        assertArrayEquals(new String[]{"Linux-x86-64", "Windows-x86-64"}, pi.getSystemIDs());
        // Loading -> Automatic in FULL maps to this constant.
        assertEquals(IPacletInfo.LOADINGSTATE_AUTOMATIC, pi.getLoadingState());
        assertTrue(pi.isInternal() && pi.isInstallFromDocRequest());
        // kinds follows the order of FULL's Extensions list, so the loop checks that each
        // extension keeps its position and that the unknown name "Custom" is read as a
        // GenericExtension.
        Class[] kinds = {KernelExtension.class, DocumentationExtension.class, ResourceExtension.class,
                DemonstrationExtension.class, FrontEndExtension.class, TextResourceExtension.class, GenericExtension.class};
        Extension[] exts = pi.getExtensions();
        for (int i = 0; i < kinds.length; i++) {
            assertEquals(kinds[i], exts[i].getClass());
        }
        // The pair form {"Full`Sub`", "Sub.m"} in Context gives that context its own file.
        assertEquals("Sub.m", ((KernelExtension) exts[0]).getContextPath("Full`Sub`"));
        // Symbols accepts strings and bare symbols alike: Full`g, written without quotes, comes
        // back as the string "Full`g".
        assertArrayEquals(new String[]{"Full`f", "Full`g"}, ((KernelExtension) exts[0]).getSymbols());
        // A resource given as {name, pattern} has # replaced by its name: "Tutorials/T" with
        // "tut/#.nb" gives "tut/Tutorials/T.nb".
        assertEquals("tut/Tutorials/T.nb", exts[1].getResourcePath("Tutorials/T"));
        assertTrue(((FrontEndExtension) exts[4]).isPrepend());
        TextResourceExtension tr = (TextResourceExtension) exts[5];
        // FULL gives the TextResource extension no Root, so "TextResources" is the root it reports
        // without one.
        assertEquals("TextResources", tr.getRoot());
        // Alias -> {"X", "2.0"} splits into the alias "X" and the alias version "2.0", which the
        // externalization test checks.
        assertEquals("X", tr.getAlias());
        assertEquals("Custom", exts[6].getName());
    }

    @Test
    public void formattedTextReadsBackInLongAndShortForm() throws Exception {
        IPacletInfo pi = parse(FULL);
        // The long form is the reference text for every comparison that follows.
        String text = pi.toString();
        assertEquals(text, parse(text).toString());

        StringBuffer shortForm = new StringBuffer();
        // Passing true asks for the short form, in which keys are abbreviated and spacing dropped,
        // so Category is written as C->{"Data","Tools"}.
        pi.toFormattedString(shortForm, 0, true);
        assertTrue(shortForm.toString().contains("C->{\"Data\",\"Tools\"}"));
        assertEquals(text, parse(shortForm.toString()).toString());

        File file = tmp.newFile("PacletInfo.m");
        // A written file, read back by the factory, must give the same long text.
        pi.writeToFile(file, false);
        assertEquals(text, PacletFactory.createPacletInfos(file)[0].toString());

        // A paclet with a one-element Symbols list is printed in long form (i == 0) and short form
        // (i == 1), and the single symbol must survive each.
        IPacletInfo one = parse("Paclet[Name -> \"One\", Version -> \"1\", Extensions -> {{\"Kernel\", Context -> \"One`\", Symbols -> {\"One`f\"}}}]");
        for (int i = 0; i < 2; i++) {
            StringBuffer oneText = new StringBuffer();
            one.toFormattedString(oneText, 0, i == 1);
            assertArrayEquals(new String[]{"One`f"}, ((KernelExtension) parse(oneText.toString()).getExtensions()[0]).getSymbols());
        }
    }

    @Test
    public void externalizedInfoRestoresEveryExtension() throws Exception {
        IPacletInfo pi = parse(FULL);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        // Only the PacletInfo's own writeExternal output goes into the stream, and readExternal
        // reads it into an empty object made with the no-argument constructor.
        pi.writeExternal(out);
        out.close();
        IPacletInfo back = new com.fenvetra.paclet.impl.PacletInfo();
        back.readExternal(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(pi.toString(), back.toString());
        // The alias and its version are checked directly as well as through the printed text.
        assertEquals("X", ((TextResourceExtension) back.getExtensions()[5]).getAlias());
        assertEquals("2.0", ((TextResourceExtension) back.getExtensions()[5]).getAliasVersion());
    }

    @Test
    public void badFilesGiveTheirCodes() throws Exception {
        // head opens a valid paclet up to the Extensions list, so each case below adds one
        // extension and the closing brackets.
        String head = "Paclet[Name -> \"P\", Version -> \"1.0\", Extensions -> {";
        // Each row pairs input text with its expected code. "1..0" and "1+2" are both rejected
        // versions; a missing closing bracket gives PARSING_ERROR; a bare string "Kernel" in place
        // of an extension list gives MALFORMED_EXTENSION. For each extension type, Root -> 5 (a
        // number where a string belongs), a bare symbol x in place of a rule, and a numeric
        // resource each give that type's own code.
        Object[][] cases = {
            {"Paclet[Version -> \"1.0\"]", PacletInfoException.NO_NAME},
            {"Paclet[Name -> \"P\"]", PacletInfoException.NO_VERSION_NUMBER},
            {"Paclet[Name -> \"P\", Version -> \"1..0\"]", PacletInfoException.BAD_VERSION_NUMBER},
            {"Paclet[Name -> \"P\", Version -> \"1+2\"]", PacletInfoException.BAD_VERSION_NUMBER},
            {"Paclet[Name -> \"P\", Version -> \"1.0\", f[x]]", PacletInfoException.BAD_EXPRESSION},
            {"PacletGroup[Paclet[Name -> \"P\", Version -> \"1.0\"]]", PacletInfoException.NO_PACLET_INFO_DATA},
            {"Other[Name -> \"P\"]", PacletInfoException.BAD_HEAD},
            {"Paclet[Name -> \"P\", Version -> \"1.0\"", PacletInfoException.PARSING_ERROR},
            {head + "\"Kernel\"}]", PacletInfoException.MALFORMED_EXTENSION},
            {head + "{\"Documentation\", Root -> 5}}]", PacletInfoException.MALFORMED_DOC_EXT},
            {head + "{\"Documentation\", x}}]", PacletInfoException.MALFORMED_DOC_EXT_RULE},
            {head + "{\"Documentation\", Resources -> {5}}}]", PacletInfoException.MALFORMED_DOC_RESOURCE},
            {head + "{\"Resource\", Root -> 5}}]", PacletInfoException.MALFORMED_RES_EXT},
            {head + "{\"Resource\", x}}]", PacletInfoException.MALFORMED_RES_EXT_RULE},
            {head + "{\"Kernel\", Root -> 5}}]", PacletInfoException.MALFORMED_KERN_EXT},
            {head + "{\"Kernel\", x}}]", PacletInfoException.MALFORMED_KERN_EXT_RULE},
            {head + "{\"Kernel\", Context -> 5}}]", PacletInfoException.MALFORMED_KERN_EXT_CONTEXT},
            {head + "{\"Kernel\", Symbols -> 5}}]", PacletInfoException.MALFORMED_KERN_EXT_SYMBOL},
            {head + "{\"Custom\", Root -> 5}}]", PacletInfoException.MALFORMED_GEN_EXT},
            {head + "{\"Custom\", x}}]", PacletInfoException.MALFORMED_GEN_EXT_RULE},
            {head + "{\"Demonstration\", Root -> 5}}]", PacletInfoException.MALFORMED_DEMO_EXT},
            {head + "{\"Demonstration\", x}}]", PacletInfoException.MALFORMED_DEMO_EXT_RULE},
            {head + "{\"Demonstration\", Resources -> {5}}}]", PacletInfoException.MALFORMED_DEMO_RESOURCE},
        };
        for (int i = 0; i < cases.length; i++) {
            // The input text is the assertion message, so a failing row names itself.
            assertEquals((String) cases[i][0], ((Integer) cases[i][1]).intValue(), code((String) cases[i][0]));
        }
        // A three-part version is accepted, in contrast to "1..0" above.
        assertEquals("1.0.2", parse("Paclet[Name -> \"P\", Version -> \"1.0.2\"]").getVersion());

        // This visitor from the impl package is fed the group directly. The second member has a
        // numeric Name, and the visitor must store an exception in exc, since one thrown out of
        // the parser would fail the test.
        com.fenvetra.paclet.impl.PacletInfoVisitor group = new com.fenvetra.paclet.impl.PacletInfoVisitor("g.m");
        visit("PacletGroup[Paclet[Name -> \"P\", Version -> \"1.0\"], Paclet[Name -> 5, Version -> \"1.0\"]]", group);
        assertTrue(group.exc != null);
    }

    @Test
    public void syntaxErrorNamesFileLineAndColumn() throws Exception {
        File file = TestFiles.write(tmp.getRoot(), "PacletInfo.m", "Paclet[\n  Name -> \"P\",\n  Version -> ]");
        try {
            PacletFactory.createPacletInfos(file);
            fail();
        } catch (PacletInfoException e) {
            assertEquals(PacletInfoException.PARSING_ERROR, e.getCode());
            assertEquals("Parsing error in PacletInfo.m file " + file.getAbsolutePath() +
                    " at character position 37 (line 3, column 14).", e.getMessage());
        }
        try {
            // An empty folder has no PacletInfo.m, so createPaclets throws NOT_FOUND.
            PacletFactory.createPaclets(tmp.newFolder("empty"));
            fail();
        } catch (PacletInfoException e) {
            assertEquals(PacletInfoException.NOT_FOUND, e.getCode());
        }
    }

    @Test
    public void exceptionMessagesFollowTheCode() {
        // Each message is built from the code. NO_NAME ignores its empty argument,
        // MALFORMED_KERN_EXT appends the file name, and the trailing period of "Foo." does not
        // appear after "Foo" in the PACLET_NOT_INSTALLED sentence.
        assertEquals("Paclet Name is missing.", new PacletInfoException(PacletInfoException.NO_NAME, "").getMessage());
        assertEquals("Error in Kernel extension in PacletInfo.m file f.m",
                new PacletInfoException(PacletInfoException.MALFORMED_KERN_EXT, "f.m").getMessage());
        assertEquals("Cannot remove paclet named Foo because it has not been installed.",
                new PacletException(PacletException.PACLET_NOT_INSTALLED, "Foo.").getMessage());
        assertEquals("System documentation paclet named X is malformed.",
                new PacletInfoException(PacletException.MALFORMED_SYSTEMDOCS_PACLET, "X").getMessage());
        assertTrue(new PacletException(PacletException.INSTALLING_DUPLICATE, "Foo.").getMessage()
                .startsWith("Attempting to install a duplicate of the already-installed paclet named Foo. This"));
        // A message-only constructor, or a code with no text of its own such as 99, gives the text
        // unchanged.
        assertEquals("raw text", new PacletException("raw text").getMessage());
        assertEquals("raw text", new PacletException(99, "raw text").getMessage());
    }

    /** Hands each top-level expression to the top-level visitor, as a caller of it does. */
    static PacletInfoVisitor visit(String text) throws Exception {
        // The unqualified PacletInfoVisitor here is the class from this package, given the name
        // "test.m".
        PacletInfoVisitor visitor = new PacletInfoVisitor("test.m");
        visit(text, visitor);
        return visitor;
    }

    /** The same for any visitor, such as the one that reads a PacletGroup. */
    static void visit(String text, final MExprVisitor visitor) throws Exception {
        // endNode passes each completed normal expression to the visitor and returns it unchanged,
        // so visiting does not alter what the parser builds.
        MExprParser parser = new MExprParser();
        parser.setMExprFilter(new MExprFilter() {
            public void startNode(MExpr head) {
            }

            public MExpr endNode(MNormal expr) {
                expr.accept(visitor);
                return expr;
            }
        });
        // The parse result is not used; tests read what they need from the visitor.
        parser.generate(new StringReader(text));
    }

    @Test
    public void topLevelVisitorReadsNameVersionQualifier() throws Exception {
        // The qualifier sits between name and version, giving "A-Q-1.0", and the unknown rule
        // Other -> 1 does not stop the read.
        PacletInfoVisitor v = visit("Paclet[Name -> \"A\", Version -> \"1.0\", Qualifier -> \"Q\", Other -> 1]");
        v.pacletInfos[0].validate();
        assertEquals("A-Q-1.0", v.pacletInfos[0].getQualifiedName());

        // The association form, with string keys, is read as well, and no exception is recorded.
        v = visit("PacletObject[<|\"Name\" -> \"B\", \"Version\" -> \"2.0\"|>]");
        assertNull(v.exc);
        assertEquals("B", v.pacletInfos[0].getName());
        assertEquals("2.0", v.pacletInfos[0].getVersion());

        // Under the visitor an unknown head records BAD_EXPRESSION, where createPacletInfos gave
        // BAD_HEAD above, and it produces no info.
        assertEquals(PacletInfoException.BAD_EXPRESSION, visit("Other[Name -> \"C\"]").exc.getCode());
        assertEquals(0, visit("Other[Name -> \"C\"]").pacletInfos.length);
        // An association inside Paclet[...] is also BAD_EXPRESSION.
        assertEquals(PacletInfoException.BAD_EXPRESSION, visit("Paclet[Name -> \"C\", <|x|>]").exc.getCode());
        try {
            // The visitor does not report the missing Version; pacletInfos[0] exists, and only
            // validate throws NO_VERSION_NUMBER.
            visit("Paclet[Name -> \"C\"]").pacletInfos[0].validate();
            fail();
        } catch (PacletInfoException e) {
            assertEquals(PacletInfoException.NO_VERSION_NUMBER, e.getCode());
        }
    }
}
