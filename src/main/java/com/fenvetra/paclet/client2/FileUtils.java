package com.fenvetra.paclet.client2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class FileUtils {

	// Some utility functions related to FileSystem operations
	
	private static final char altSeparatorChar = File.separatorChar == '/' ? '\\' : '/'; 

	public static String safeCanonicalPath(File f) {
		String out = null;
		try {
			out = f.getCanonicalPath();
		} catch (IOException e) {
			out = f.getAbsolutePath();
		}
		return out;
	}
  
	static public void writeInputFormString(Writer os, String pathname) throws IOException {
		os.write('"');
		os.write(pathname.replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\""));
		os.write('"');
	}
	
	public static String[] splitPath(String pathname) {
		return new String[]{dirname(pathname), new File(pathname).getName()};
	}
	
	public static String dirname(String pathname) {
		String dirPath = dirname(new File(pathname));
		if (pathname.indexOf(altSeparatorChar) >= 0 && pathname.indexOf(File.separatorChar) < 0 ) {
			dirPath = dirPath.replace(File.separatorChar, altSeparatorChar);
		}
		return dirPath;
	}
	
	public static String dirname(File pathname) {
		String dirPath = pathname.getParent(); // get internally resolved dirname
		if (dirPath == null) {
			dirPath = ".";
		}
		if (pathname.getPath().indexOf(File.separatorChar) < 0 && pathname.getPath().indexOf(altSeparatorChar) >= 0 && dirPath.indexOf(File.separatorChar) >= 0) {
			// we got a relative path that should retain alternate separators instead of using system specific ones.
			dirPath = dirPath.replace(File.separatorChar, altSeparatorChar);
		}
		return dirPath;
	}
	
	public static void copy(File src, File dst) throws IOException {
		copy(src, dst, false, false);
	}
	
	public static void copy(String src, String dst, boolean doLocking, boolean doDelete) throws IOException {
		copy(new File(src), new File(dst), doLocking, doDelete);
	}
	
	public static void copy(File src, File dst, boolean doLocking, boolean doDelete) throws IOException {

		long origLastModified = src.lastModified(); // set same modified time on the new file as old
		if (src.isDirectory()) { // src is a directory.
			String[] children = src.list();
			for (int i=0; children != null && i<children.length; i++) {
				copy(new File(src, children[i]), new File(dst, children[i]), doLocking, doDelete);
			}
		} else {
			// src is a file
			FileChannel inChannel = null;
			FileChannel outChannel = null;
			FileLock inLock = null;
			FileLock outLock = null;
			try {
				inChannel = new RandomAccessFile(src, "r").getChannel();
				outChannel = makeFile(dst).getChannel();
				if (doLocking) {
					inLock = inChannel.lock(0, Long.MAX_VALUE, true);
					outLock = outChannel.lock();
				}
				long size = inChannel.size(), done = 0, n;
				while (done < size && (n = inChannel.transferTo(done, size - done, outChannel)) > 0) { done += n; }
				outChannel.force(true); // Write metadata too
			} finally {
				if (inLock != null) { inLock.release(); }
				if (outLock != null) { outLock.release(); }
				if (inChannel != null) { inChannel.close(); }
				if (outChannel != null) { outChannel.close(); }
			}
			if (doDelete) { deleteFile(src); }
		}
		dst.setLastModified(origLastModified);

	}

	/** Delete a file or directory -- includes recursively deleting a directory and its children.
	*   @pathname   the file or directory to be deleted
	*   @outValue   true if file was successfully deleted -- false otherwise
	*/
	public static boolean deleteFile(File pathname) {
		try {
			if (pathname.isDirectory()) { // src is a directory.
				String dirName = safeCanonicalPath(pathname);
				String[] children = pathname.list();
				for (int i=0; i<children.length; i++) {
					deleteFile(new File(dirName, children[i]));
				}
			}
			return ((!pathname.exists()) || pathname.delete());
		} catch (Exception e) {
		}
		return false;
	}

	// The caller can decide if the read should block or only return when there's no more data immediately available.
	static void pipe(InputStream is, OutputStream os, boolean blocking) throws IOException {
		byte[] buf = new byte[50000];
		synchronized (is) {
			int available;
			int len;
			while ( (available = blocking ? buf.length : is.available()) > 0 && (len = is.read(buf, 0, Math.min(buf.length, available))) >= 0) {
				os.write(buf, 0, len);
			}
		}
		os.flush();
	}
	
	public static FileOutputStream makeFile(String fullpath) throws IOException {
		String[] nameParts = splitPath(fullpath);
		return makeFile(nameParts);
	}
	
	public static FileOutputStream makeFile(File fullpath) throws IOException {
		return makeFile(fullpath.getCanonicalPath());
	}

	public static FileOutputStream makeFile(String[] nameParts) throws IOException {
		return makeFile(nameParts[0], nameParts[1]);
	}
	
	static FileOutputStream makeFile(String dirName, String baseName) throws IOException {
		if (dirName != null && ! dirName.equals("")) {
			File f = new File(dirName);
			if (!f.isDirectory()) {
				if (f.exists()) {
					f.delete();
				}
				f.mkdirs();
			}
		}
		return new FileOutputStream(new File(dirName, baseName));
	}

}
