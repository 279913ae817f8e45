/*
 * Plays the part of the host kernel, which calls PacletManager through the link library and is
 * not rebuilt here. Run after the build:
 *   java -cp "target/lib/*:target/classes" examples/PacletManagerExample.java examples/paclets
 */
import com.fenvetra.jlink.Expr;
import com.fenvetra.paclet.IPaclet;
import com.fenvetra.paclet.client2.DocLinkResolver;
import com.fenvetra.paclet.client2.PacletManager;

import java.io.File;
import java.util.Arrays;

public class PacletManagerExample {

    public static void main(String[] args) throws Exception {
        // The first argument, or examples/paclets when none is given, is made absolute because the
        // same path goes to the manager and is later joined with "/Demo" for lookupPaclet.
        String userPaclets = new File(args.length > 0 ? args[0] : "examples/paclets").getAbsolutePath();
        // This second folder is only registered further down by addPacletDirectory, so the queries
        // before that call run without it.
        String morePaclets = new File(args.length > 1 ? args[1] : "examples/more-paclets").getAbsolutePath();
        // One empty array serves for each of the last three array parameters of both constructors.
        String[] none = new String[0];

        // The userPaclets path is passed twice among the location arguments; the DocLinkResolver
        // below gets the same twelve arguments, so both see the same paclets.
        PacletManager pm = new PacletManager("13.0", "0", "Linux-x86-64", "English", false,
                ".", userPaclets, userPaclets, "", none, none, none);

        // Only the first argument, the name "Demo", is set; every other argument is null or false.
        Expr[] found = pm.findPacletExpressions("Demo", null, null, null, null, null, null,
                null, null, null, null, null, false);
        System.out.println("findPacletExpressions: " + Arrays.toString(found));

        // Name and version joined by a hyphen form the qualified name "Demo-1.0.2", looked up at
        // the Demo folder under userPaclets.
        IPaclet demo = pm.lookupPaclet("Demo-1.0.2", userPaclets + "/Demo");
        System.out.println("lookupPaclet: " + demo);
        System.out.println("getContexts: " + Arrays.toString(pm.getContexts(demo)));
        System.out.println("getMainLink: " + pm.getMainLink(demo));
        System.out.println("resolveDocResource: "
                + pm.resolveDocResource("Demo", "ref/DemoFunction", null, "English", false, false));
        System.out.println("createMessageURI: " + pm.createMessageURI("Demo`", "DemoFunction", "usage", "English"));

        // findPaclets, with every criterion null, then prints what is known once both folders are
        // in.
        System.out.println("addPacletDirectory: " + pm.addPacletDirectory(morePaclets, "."));
        IPaclet[] all = pm.findPaclets(null, null, null, null, null, null, null,
                null, null, null, null, null, false);
        System.out.println("findPaclets: " + Arrays.toString(all));
        System.out.println("getRestoreErrors: " + Arrays.toString(pm.getRestoreErrors()));

        // Built on its own with the same arguments, it takes one whole paclet: URI instead of the
        // separate name and resource arguments that resolveDocResource took above.
        DocLinkResolver resolver = new DocLinkResolver("13.0", "0", "Linux-x86-64", "English", false,
                ".", userPaclets, userPaclets, "", none, none, none);
        System.out.println("DocLinkResolver: " + resolver.resolveDocResource("paclet:Demo/ref/DemoFunction"));
    }
}
