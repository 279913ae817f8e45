package com.fenvetra.paclet.client2;

import java.io.File;
import java.io.IOException;

public class MUtils {
	
	// Resolves path against curDir by temporarily changing user.dir, then restores it. Java 11 and
	// later no longer read user.dir again, so a relative path is also joined to curDir directly.
	public static synchronized String toCanonicalPath(String path, String curDir) {
		String oldWDir = System.getProperty("user.dir");
		try {
			System.setProperty("user.dir", curDir);
		} catch (Exception e) {
		}
		File f = new File(path);
		if (!f.isAbsolute() && curDir != null) {
			f = new File(curDir, path);
		}
		try {
			return f.getCanonicalPath();
		} catch (IOException e) {
			return f.getAbsolutePath();
		} finally {
			try {
				System.setProperty("user.dir", oldWDir);
			} catch (Exception e) {
			}
		}
	}
}
