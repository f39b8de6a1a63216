package sun.applet;

import java.io.File;
import java.util.Vector;

/**
 * The cache files that may be deleted to make room, handed out
 * least recently modified first.
 */
class JARCacheFileList {

	private Vector files = new Vector();

	void insert(File f) {
		files.addElement(f);
	}

	/*
	 * Removes and returns the least recently modified file that still
	 * exists, or null when there is none.
	 */
	File getOldestFile() {
		File oldest = null;
		// Scans from the end, so removing a file that is gone does not shift the ones still to be
		// visited.
		for (int i = files.size() - 1; i >= 0; i--) {
			File f = (File) files.elementAt(i);
			if (!f.exists()) {
				files.removeElementAt(i);
			} else if (oldest == null || f.lastModified() <= oldest.lastModified()) {
				oldest = f;
			}
		}
		files.removeElement(oldest);
		return oldest;
	}
}
