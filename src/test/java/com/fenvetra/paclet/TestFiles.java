package com.fenvetra.paclet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes the small paclet folders the tests work on.
 */
public class TestFiles {

    /**
     * Writes text to dir/path, making the folders on the way.
     */
    public static File write(File dir, String path, String text) throws IOException {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
        try {
            w.write(text);
        } finally {
            w.close();
        }
        return f;
    }

    /**
     * Writes parent/name/PacletInfo.m for a paclet with the given extensions text and returns
     * the paclet folder.
     */
    public static File paclet(File parent, String name, String version, String extensions) throws IOException {
        File dir = new File(parent, name);
        write(dir, "PacletInfo.m", "Paclet[Name -> \"" + name + "\", Version -> \"" + version + "\"" +
                (extensions == null ? "" : ", Extensions -> {" + extensions + "}") + "]");
        return dir;
    }
}
