package sun.applet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.Certificate;
import java.security.Identity;
import java.security.IdentityScope;
import java.security.KeyManagementException;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import sun.net.www.protocol.http.HttpURLConnection;
import sun.security.provider.SystemIdentity;

/**
 * The JARCache implements the logic for JAR caching.  Each cached JAR file is
 * stored as a data file holding the data of its entries and an index file
 * recording the offset, length and signers of each entry.  Each JAR file is
 * downloaded using an HTTP connection, and a cached copy is checked for
 * freshness with the If-Modified-Since request header and the Last-Modified
 * response header.
 * <p>
 * The cache size can be set with the cache.size system property, and the cache location
 * can be set with the cache.directory system property.
 * <p>
 * The current implementation defaults the cache size to 20M, and the cache directory
 * is defaulted to jcache under user.home if that directory exists, or $java.home otherwise.
 *
 */

class JARCache  {

	public static final byte VERSION_INFO = 0x01;
	private static boolean cachingEnabled = true;
	private Vector loadedJARs;
	private static Vector staticJARs;
	private CachedJAR currentJAR;
	private static JARCacheFileList fileList;
	private static final String DEFAULT_CACHE_DIR = "jcache";
	private static final long DEFAULT_CACHE_SIZE = 20971520;
	private static final String INDEX_FILE_EXT = ".i";
	private static final String DATA_FILE_EXT = ".d";
	private static final String TEMP_FILE_EXT = ".tmp";
	private static final String OLD_FILE_EXT = ".jc";
	private static final String OLD_TEMP_EXT = ".jcx";
	private static boolean verbose;
	private static boolean verboseMiss;
	private static boolean verboseHit;
	private static boolean logging;
	private static String logFileName = null;
	private static long maxSize = 0;
	private static File cacheDir = null;
	private static final SimpleDateFormat HttpDate =
			new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US );

	static {
		String str;
		str = System.getProperty("cache.verbose");
		verbose = (str != null && str.equalsIgnoreCase("true"));
		str = System.getProperty("cache.verbose.miss");
		verboseMiss = (str != null && str.equalsIgnoreCase("true"));
		str = System.getProperty("cache.verbose.hit");
		verboseHit = (str != null && str.equalsIgnoreCase("true"));
		logFileName = System.getProperty("cache.logfile");
		logging = (logFileName != null);

		String cacheSize = System.getProperty("cache.size");
		if (cacheSize == null) {
			maxSize = DEFAULT_CACHE_SIZE;
		} else {
			long multiplier = 1;
			// A K or M suffix scales the number, and the rest must parse as a long. "5M" gives
			// 5242880. The default of 20971520 is 20 × 1048576.
			if (cacheSize.endsWith("M") || cacheSize.endsWith("m")) {
				multiplier = 1048576;
				cacheSize = cacheSize.substring(0, cacheSize.length()-1);
			} else if (cacheSize.endsWith("K") || cacheSize.endsWith("k")) {
				multiplier = 1024;
				cacheSize = cacheSize.substring(0, cacheSize.length()-1);
			}
			maxSize = multiplier * Long.valueOf(cacheSize).longValue();
		}

		cacheDir = null;
		String cacheDirName = System.getProperty("cache.directory");
		if (cacheDirName != null) {
			cacheDir = new File(cacheDirName);
		} else {
			cacheDir = new File(System.getProperty("user.home"), DEFAULT_CACHE_DIR);
			// The directory is never created. It must already exist and be readable and writable,
			// or the java.home location is tried instead.
			if (!cacheDir.exists() || !cacheDir.isDirectory() || !cacheDir.canRead() || !cacheDir.canWrite()) {
				cacheDir = new File(System.getProperty("java.home"), DEFAULT_CACHE_DIR);
			}
		}

		if (cacheDir == null || !cacheDir.exists() || !cacheDir.isDirectory() || !cacheDir.canRead() || !cacheDir.canWrite()) {
			if (cacheDirName != null) {
				header("Cache directory " + cacheDirName
						+ " not found or not usable.  JAR caching disabled.");
			} else {
				header("Default cache directory " + cacheDir + " not found.  JAR caching disabled.");
			}
			cachingEnabled = false;
		} else {
			header("JAR caching enabled.\n"
					+ "  Cache directory: " + cacheDir + "\n"
					+ "  Maximum cache size: " + maxSize + " bytes");
		}

		// These structures stay null when caching is disabled, which is why every entry point
		// tests cachingEnabled first.
		if (cachingEnabled == true) {
			staticJARs = new Vector();
			fileList = new JARCacheFileList();
			HttpDate.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
	}

	/*
	 * Instance a new JARCache object.
	 */
	protected JARCache() {
		if (cachingEnabled == true) {
			loadedJARs = new Vector();
		}
	}

	/*
	 * Checks the cache for a JAR file.  If the JAR is present it determines
	 * if it is up-to-date, returning true if the JAR file is up to date,
	 * or false if not.  If the JAR is not in the cache it prepares to cache
	 * the JAR file.
	 * @param url The URL of the JAR file
	 * @return True if the JAR is up-to-date, false otherwise.
	 */
	protected boolean isCached(URL url, URL baseURL, AppletResourceLoader loader) {
		// If this URL is a regular HTTP URL then cache it locally
		if ( cachingEnabled == true && (url.getProtocol()).equals("http")) {
			// The HTTP freshness check runs inside the CachedJAR constructor, so this call may
			// block on the network.
			CachedJAR cachedJAR = new CachedJAR(url,baseURL,loader);
			if (cachedJAR.isUpToDate()) {
				loadedJARs.addElement(cachedJAR);
				// staticJARs is shared by all instances so the static load(URL) can serve
				// resources from any JAR cached so far.
				staticJARs.addElement(cachedJAR);
				return true;
			} else {
				// Only one download per instance is tracked. beginStoring, store and doneStoring
				// all act on this JAR.
				currentJAR = cachedJAR;
			}
		}
		return false;
	}

	/*
	 * Returns an input stream to be used when loading a JAR file
	 * for caching.  If the caching mechanism failed to open a
	 * connection to the jar in the current thread or there is an
	 * error caching the JAR file this method returns a normal
	 * connection to the JAR file, otherwise it returns the stream
	 * opened while checking the cache.
	 *
	 * @param url The URL of the JAR file
	 * @return An InputStream to be used to download the JAR file.
	 * @exception IOException If there is an error opening the connection
	 */
	protected InputStream beginStoring(URL url) throws IOException {
		InputStream inputstream = null;

		// If the freshness check left no open stream, writing still goes to the temp file while
		// the data comes from a fresh connection.
		if (cachingEnabled == true && currentJAR != null) {
			try {
				currentJAR.beginWriting();
				inputstream = currentJAR.getInputStream();
			} catch (IOException e) {
				writeError();
			}
		}
		if (inputstream == null) {
			inputstream = HttpURLConnection.openConnectionCheckRedirects(url.openConnection());
		}

		return inputstream;
	}

	/*
	 * Stores a JAR file entry in the currently open JAR file and
	 * adds an entry to the index of the file specifying the name
	 * of the entry, the offset in the JAR file, the length, and
	 * the signers.
	 * <p>
	 * @param entryName The name of the file being cached
	 * @param data A bytearray containing the data in the specified entry
	 * @param signers An array of Identity objects that signed this entry
	 */
	protected void store(String entryName, byte[] data, Identity[] signers) {
		if (cachingEnabled == true && currentJAR != null ) {
			try {
				currentJAR.writeEntry(entryName, data, signers);
			} catch (IOException e) {
				writeError();
			}
		}
	}

	/*
	 * Finishes writing to an open JAR file.
	 */
	protected void doneStoring() {
		if (cachingEnabled == true && currentJAR != null) {
			try {
				currentJAR.doneWriting();
			} catch (IOException e) {
				writeError();
			}
			// currentJAR is cleared even after a failure, so later store calls for that JAR do
			// nothing.
			currentJAR = null;
		}
	}

	/*
	 * Loads an entry from a JAR file in the cache.  Checks each CachedJAR
	 * loaded through this cache to see if any of them contains the JAR
	 * entry requested.  Once it has determined that a JAR contains the
	 * given entry it returns that entry.
	 *
	 * @param entryName The name of the JAR entry being loaded
	 * @return The requested JAR entry, or null if the entry cannot be found
	 */ 
	protected JARCacheEntry load(String entryName) {
		if (cachingEnabled != true) return null;
		CachedJAR jar = null;
		boolean jarFound = false;

		// The first JAR in load order that holds the name wins.
		for (int i = 0; i < loadedJARs.size(); i++) {
			jar = (CachedJAR) loadedJARs.elementAt(i);
			if (jar.contains(entryName)) {
				jarFound = true;
				break;
			}
		}
		if (jarFound) {
			try {
				return jar.readEntry(entryName);
			} catch (IOException e) {
				// A failed read drops the JAR's cache files and re-downloads it through its
				// loader.
				readError(jar);
			}
		}
		return null;
	}

	/*
	 * Used by the resource loader to return resources that
	 * were cached during the download of their JAR files.  Checks
	 * to see if any of the CachedJARs contains the resource requested,
	 * returning it when it is found.
	 */
	protected static JARCacheEntry load(URL entryURL) {
		if (cachingEnabled != true) return null;
		CachedJAR jar = null;
		boolean jarFound = false;

		for (int i = 0; i < staticJARs.size(); i++) {
			jar = (CachedJAR) staticJARs.elementAt(i);
			if (jar.contains(entryURL)) {
				jarFound = true;
				break;
			}
		}
		if (jarFound) {
			try {
				// Read failures here are silent and give null.
				return jar.readEntry(entryURL);
			} catch (IOException e) {
			}
		}
		return null;
	}

	/*
	 * Frees up space in the cache by deleting the oldest files
	 * in the cacheDir directory.
	 */ 
	private void cleanup() {
		File oldestFile;
		String files[] = cacheDir.list();
		long cacheSize = 0;

		for (int i=0; i<files.length; i++) {
			// Every cache-owned file counts toward the size, including temp and old-format files.
			if (isIndexFile(files[i]) || isDataFile(files[i]) || files[i].endsWith(TEMP_FILE_EXT) || files[i].endsWith(OLD_FILE_EXT) || files[i].endsWith(OLD_TEMP_EXT)) {
				cacheSize += new File(cacheDir, files[i]).length();
			}
		}

		if ((verbose || logging) && cacheSize > maxSize) {
			verbose("Cache is full.  Cleaning up old files.");
		}

		while (cacheSize > maxSize) {
			// fileList is static and shared by all instances. When it is empty it is rebuilt from
			// the directory.
			synchronized(fileList) {
				oldestFile = fileList.getOldestFile();
				if (oldestFile == null) {
					generateFileList();
					oldestFile = fileList.getOldestFile();
				}
			}
			long spaceFreed = freeFile(oldestFile);
			cacheSize -= spaceFreed;
			// Nothing freed means the oldest file could not be removed. Stopping here prevents an
			// endless loop.
			if (spaceFreed == 0) {
				break;
			}
		}
	}

	/*
	 * Deletes the specified file.  If the file is an index file
	 * it also deletes the corresponding data file, and the index
	 * file itself is only deleted if its data file is gone.
	 *
	 * @param f The file being deleted
	 * @return The amount of space made in the cache.
	 */ 
	private long freeFile(File f) {
		if (f == null || !f.exists()) {
			return 0;
		}
		long cacheSpaceFreed = 0;

		if (isIndexFile(f.getName())) {
			File dataFile = getDataFile(f.getName());
			boolean exists = dataFile.exists();
			cacheSpaceFreed += delete(dataFile);

			// An index is kept while its data file remains. generateFileList only lists index
			// files, so dropping the index first would leave a data file that cleanup never finds.
			if (exists == false || cacheSpaceFreed > 0) {
				cacheSpaceFreed += delete(f);
			}
		} else {
			cacheSpaceFreed += delete(f);
		}

		return cacheSpaceFreed;
	}

	/*
	 * @param f The file being deleted
	 * @return The amount of space freed when deleting the file, or 0 if the file is unable to be deleted.
	 */ 
	private long delete(File f) {
		long cacheSpaceFreed = 0;

		if (f.exists()) {
			cacheSpaceFreed = f.length();
			f.delete();
			if (!f.exists()) {
				if (verbose || logging) {
					verbose("Deleted " + f);
				}
			} else {
				// A file that survives delete frees nothing, so the caller sees 0.
				cacheSpaceFreed = 0;
			}
		}
		return cacheSpaceFreed;
	}

	/*
	 * Adds the index, temporary and old cache files in the cacheDir
	 * directory to the file list that is used to determine which
	 * files to delete.
	 */ 
	private void generateFileList() {
		String files[] = cacheDir.list();

		for (int i=0; i<files.length; i++) {
			if (isIndexFile(files[i]) || files[i].endsWith(TEMP_FILE_EXT) || files[i].endsWith(OLD_FILE_EXT) || files[i].endsWith(OLD_TEMP_EXT)) {
				fileList.insert(new File(cacheDir, files[i]));
			}
		}
	}

	/*
	 * Checks to see if the specified file is an index file
	 *
	 * @param fileName The file being checked
	 * @return true if the file is an index file, false otherwise.
	 */
	private boolean isIndexFile(String fileName) {
		int fileNameLength = fileName.length();

		// ".i" plus two digits is four characters. For "3f2a.i07", the last ".i" is at 4, which is
		// 8 - 4.
		if (fileName.lastIndexOf(INDEX_FILE_EXT) == fileNameLength - 4) {
			if (Character.isDigit(fileName.charAt(fileNameLength-1)) && 
					Character.isDigit(fileName.charAt(fileNameLength-2))) {
				return true;
			}
		}
		return false;
	}

	/*
	 * Checks to see if the specified file is a data file
	 *
	 * @param fileName The file being checked
	 * @return true if the file is a data file, false otherwise.
	 */
	private boolean isDataFile(String fileName) {
		int fileNameLength = fileName.length();

		if (fileName.lastIndexOf(DATA_FILE_EXT) == fileNameLength - 4) {
			if (Character.isDigit(fileName.charAt(fileNameLength-1)) && 
					Character.isDigit(fileName.charAt(fileNameLength-2))) {
				return true;
			}
		}
		return false;
	}

	/*
	 * Returns the associated data file for a given index file
	 *
	 * @param indexFileName The index file
	 * @return The data file corresponding to indexFileName
	 */ 
	private File getDataFile(String indexFileName) {
		// "3f2a.i07" gives "3f2a" + ".d" + "07".
		String fileName = indexFileName.substring(0, indexFileName.length() - 4);
		String extension = indexFileName.substring(indexFileName.length() - 2);
		return new File(cacheDir, fileName + DATA_FILE_EXT + extension);
	}

	/*
	 * Prints out a message when the cache manager starts up
	 * (ie. how much space is available, where the cache
	 * directory is, etc.)
	 *
	 * @param message The message being printed
	 */
	private static void header(String message) {
		if (logging) {
			try {
				FileWriter log = new FileWriter(logFileName, true);
				log.write("\n======================================", 0, 39);
				log.write("======================================\n", 0, 39);
				String date = new Date().toString() + "\n";
				log.write(date, 0, date.length());
				log.close();
			} catch (IOException e) {}
		}
		if (verbose || logging) {
			verbose(message);
		} else {
			System.out.println(message);
		}
	}

	/*
	 * Prints out a message if verbose is set to true.  If a
	 * messages is printed out the "Cache: " prefix is included
	 * in the message, whereas it is not included if the message
	 * is written to a file.
	 *
	 * @param message The message being printed out
	 */
	private static void verbose(String message) {
		// The miss and hit filters match on message text, so "Cache miss" and "Cache hit" must
		// stay in the messages logged by CachedJAR.
		if (verbose || (verboseMiss && message.indexOf("Cache miss") != -1) || (verboseHit && message.indexOf("Cache hit") != -1)) {
			System.out.println("Cache: " + message);
		}
		if (logging) {
			try {
				FileWriter log = new FileWriter(logFileName, true);
				// The length includes the appended newline.
				log.write(message + "\n", 0, message.length()+1);
				log.close();
			} catch (IOException e) {}
		}
	}

	/*
	 * Prints out an error message
	 *
	 * @param message The message being printed out
	 */
	private static void error(String message) {
		if (verbose || logging) {
			verbose(message);
		} else {
			System.out.println(message);
		}
	}

	/*
	 * Recovers from an error reading a JAR file.
	 * @param jar The JAR that is being read.
	 */
	private void readError(CachedJAR jar) {
		error("Error reading cache file for " + jar.getURL());
		error("Re-downloading " + jar.getURL());
		// The JAR is removed from both lists before its files are deleted, so no lookup reaches a
		// closed file.
		loadedJARs.removeElement(jar);
		staticJARs.removeElement(jar);
		jar.remove();
		currentJAR = jar;
		InputStream is;

		try {
			beginStoring(jar.getURL());
			is = HttpURLConnection.openConnectionCheckRedirects(jar.getURL().openConnection());
			jar.getLoader().loadJar(jar.getBaseURL(), is);
			doneStoring();
		} catch (IOException e) {
			currentJAR = null;
			jar.remove();
		}
	}

	/*
	 * Recovers from an error writing to a cache file.
	 */
	private void writeError() {
		error("Error writing " + currentJAR.getURL() + " to cache.");
		// Deletes the index, data and temp files and closes any open streams, leaving no partial
		// entry.
		currentJAR.remove();
		currentJAR = null;
	}

	/*
	 * Describes one entry of a cached JAR file: the indices of its
	 * signers, and the offset and length of its data in the data file.
	 */
	private class ContentsEntry {
		/**
		 * Indices into the owning CachedJAR's signers list. The offset and length are ints, so a
		 * data file must stay within int range.
		 */
		private int[] identities;
		private int offset;
		private int length;

		private ContentsEntry(int[] identities, int offset, int length) {
			this.identities = identities;
			this.offset = offset;
			this.length = length;
		}
	}

	/*
	 * A class to represent a single cached JAR file.
	 * Stores the fields already present on the disk, and implements
	 * higher level functionality useful for writing JAR files.
	 */
	private class CachedJAR implements FilenameFilter {

		private URL url;
		private long lastMod;
		private long expiration;
		private String fileName;
		private byte version;
		private boolean upToDate;
		private File dataFile;
		private File indexFile;
		private File tempFile;
		private HttpURLConnection httpConn;
		private InputStream urlInStream;
		private Hashtable contents;
		private URL baseURL;
		private String baseURLString;
		private BufferedOutputStream bos;
		private RandomAccessFile raf;
		private int total;
		private AppletResourceLoader loader;
		private Vector signers;

		CachedJAR(URL url, URL baseURL, AppletResourceLoader loader) {
			this.url = url;
			this.baseURL = baseURL;
			this.baseURLString = baseURL.toString();
			this.loader = loader;
			contents = new Hashtable();
			signers = new Vector();
			urlInStream = null;
			httpConn = null;

			generateFileName();
			tempFile = new File(cacheDir, fileName + TEMP_FILE_EXT);
			upToDate = checkUpToDate();

			if (upToDate) {
				try {
					readIndex();
					raf = new RandomAccessFile(dataFile, "r");
				} catch (IOException e) {
					error("Error reading cache file for " + url);
					error("Re-downloading " + url);
					upToDate = false;
					urlInStream = null;
				}
			}

			if (verbose || logging) {
				if (upToDate) {
					verbose("Cache hit for " + url);
				} else {
					verbose("Cache miss for " + url);
				}
			}
		}

		private boolean isUpToDate() {
			return upToDate;
		}

		private URL getURL() {
			return url;
		}

		private URL getBaseURL() {
			return baseURL;
		}

		private AppletResourceLoader getLoader() {
			return loader;
		}

		private void remove() {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
				}
			}
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
				}
			}
			if (indexFile != null) {
				indexFile.delete();
			}
			if (dataFile != null) {
				dataFile.delete();
			}
			if (tempFile != null) {
				tempFile.delete();
			}
		}

		private void writeIndex() throws IOException {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(indexFile)));
			out.writeByte(VERSION_INFO);
			out.writeUTF(url.toString());
			out.writeLong(lastMod);
			out.writeLong(expiration);
			// Layout: format byte, URL, lastMod, expiration, signer count, then serialized
			// signers. After that come entries until end of file, each with name length, UTF-8
			// name, signer count, signer indices, offset and length.
			out.writeInt(signers.size());
			ObjectOutputStream oos = new ObjectOutputStream(out);
			for (int i=0; i<signers.size(); i++) {
				Identity id = (Identity) signers.elementAt(i);
				oos.writeUTF(id.getName());
				oos.writeObject(id.getPublicKey());
				Certificate[] certificates = id.certificates();
				oos.writeInt(certificates.length);
				for (int j=0; j<certificates.length; j++) {
					oos.writeObject(certificates[j]);
				}
			}
			// The object stream must be flushed before raw writes resume on the underlying stream,
			// or the bytes would come out of order.
			oos.flush();
			Enumeration entryNames = contents.keys();

			while (entryNames.hasMoreElements()) {
				String entryName = (String) entryNames.nextElement();
				ContentsEntry entry = (ContentsEntry) contents.get(entryName);
				byte[] nameBytes = entryName.getBytes("UTF8");
				out.writeInt(nameBytes.length);
				out.write(nameBytes);
				if (entry.identities != null) {
					out.writeInt(entry.identities.length);
					for (int i=0; i<entry.identities.length; i++) {
						out.writeInt(entry.identities[i]);
					}
				} else {
					// A null signer list is stored as count 0, so it reads back as an empty array.
					out.writeInt(0);
				}
				out.writeInt(entry.offset);
				out.writeInt(entry.length);
			}
			out.close();
		}

		/*
		 * @param in The DataInputStream being read.  If in is null it opens up a new
		 *	    stream from indexFile
		 * @return The url field stored in the index file
		 * @exception IOException If there is an error reading the index file
		 */
		private String readIndexHeader(DataInputStream in) throws IOException {
			String url = null;
			boolean newStream = false;

			if (in == null) {
				in = new DataInputStream(new BufferedInputStream(new FileInputStream(indexFile)));
				newStream = true;
			}

			version = in.readByte();
			url = in.readUTF();
			lastMod = in.readLong();
			expiration = in.readLong();

			if (newStream) { in.close(); }

			return url;
		}

		private void readIndex() throws IOException {
			DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(indexFile)));
			readIndexHeader(in);
			IdentityScope systemScope = IdentityScope.getSystemScope();
			int signerCount = in.readInt();

			ObjectInputStream ois = new ObjectInputStream(in);
			for (int i=0; i<signerCount; i++) {
				try {
					String name = ois.readUTF();
					PublicKey publicKey = (PublicKey) ois.readObject();
					int certificateCount = ois.readInt();
					Certificate[] certificates = new Certificate[certificateCount];
					for (int j=0; j<certificateCount; j++) {
						certificates[j] = (Certificate) ois.readObject();
					}
					Identity identity = systemScope.getIdentity(publicKey);
					if (identity == null) {
						try {
							identity = new SystemIdentity(name, systemScope);
							identity.setPublicKey(publicKey);
							for (int j=0; j<certificateCount; j++) {
								identity.addCertificate(certificates[j]);
							}
						} catch (KeyManagementException e) {}
					}
					// The identity is added even if setting it up failed, so later entries' signer
					// indices still point at the right positions.
					signers.addElement(identity);
				} catch (ClassNotFoundException e) {
					// Surfaced as an IOException so the caller treats it as a miss and
					// re-downloads.
					throw new IOException(e.toString());
				}
			}


			try {
				// Entries are read until the end of the index file
				while (true) {
					byte[] bytes = new byte[in.readInt()];
					in.readFully(bytes);
					String entryName = new String(bytes, "UTF8");
					int[] identities = new int[in.readInt()];
					for (int i=0; i<identities.length; i++) {
						identities[i] = in.readInt();
					}
					int beginning = in.readInt();
					int len = in.readInt();
					contents.put(entryName, new ContentsEntry(identities, beginning, len));
				}
			} catch (EOFException e) {
				in.close();
			}
		}

		private void beginWriting() throws IOException {
			if (verbose || logging) {
				verbose("Storing " + url + " as " + fileName);
			}
			// Data goes to a temp file first. The real data file appears only after the index is
			// written.
			bos = new BufferedOutputStream(new FileOutputStream(tempFile));
			total = 0;
		}

		private void writeEntry(String entryName, byte[] data, Identity[] entrySigners) throws IOException {
			bos.write(data);
			int[] identities = null;
			synchronized(signers) {
				if (entrySigners != null) {
					identities = new int[entrySigners.length];
					for (int i=0; i<entrySigners.length; i++) {
						identities[i] = -1;
						for (int j=0; j<signers.size(); j++) {
							// Signers are deduplicated by equals, and a new one gets the next
							// index. With signers [B], an entry signed by A then B records [1, 0].
							if (entrySigners[i].equals(signers.elementAt(j))) {
								identities[i] = j;
								break;
							}
						}
						if (identities[i] == -1) {
							identities[i] = signers.size();
							signers.addElement(entrySigners[i]);
						}
					}
				}
			}
			contents.put(entryName, new ContentsEntry(identities, total, data.length));
			total += data.length;
		}

		private void doneWriting() throws IOException {
			bos.close();
			// The old pair is deleted, the index is written, the temp file is renamed, and only
			// then is space reclaimed.
			dataFile.delete();
			indexFile.delete();
			writeIndex();
			tempFile.renameTo(dataFile);
			cleanup();
		}

		private JARCacheEntry readEntry(String entryName) throws IOException {
			ContentsEntry entry = (ContentsEntry) contents.get(entryName);
			byte[] data = new byte[entry.length];
			// raf is shared across threads through staticJARs, so each seek and read must happen
			// together.
			synchronized (raf) {
				raf.seek(entry.offset);
				raf.readFully(data);
			}
			JARCacheEntry jce = new JARCacheEntry();
			jce.setData(data);
			jce.setBaseURL(baseURL);
			jce.setName(entryName);
			Identity[] identities = new Identity[entry.identities.length];
			for (int i=0; i<identities.length; i++) {
				identities[i] = (Identity) signers.elementAt(entry.identities[i]);
			}
			jce.setSigners(identities);
			return jce;
		}

		private JARCacheEntry readEntry(URL entryURL) throws IOException {
			return readEntry(entryURL.toString().substring(baseURLString.length()));
		}

		private boolean contains(String entryName) {
			return contents.containsKey(entryName);
		}

		private boolean contains(URL url) {
			String filename = url.toString();
			if (filename.startsWith(baseURLString)) {
				return contains(filename.substring(baseURLString.length()));
			}
			return false;
		}

		private InputStream getInputStream() {
			return urlInStream;
		}

		/*
		 * Checks to see if the specified JAR file is up to date.  It picks the
		 * index and data files for this JAR, then makes an HTTP connection to
		 * the JAR's URL to see if the cached copy is up to date, returning true
		 * if it is.  Otherwise it returns false.
		 *
		 * @return true if the cache has the most up-to-date version of the JAR file.
		 */
		private boolean checkUpToDate() {
			int position;
			boolean containsEntry = false;
			// One flag per two-digit suffix 00 to 99. A slot counts as taken only when both its
			// index and data file exist.
			byte[] posBitMap = new byte[100];
			for (int i=0; i<posBitMap.length; i++) {
				posBitMap[i] = 0x00;
			}
			String indexFiles[] = cacheDir.list(this);
			for (int i=0; i<indexFiles.length; i++) {
				String digits = indexFiles[i].substring(indexFiles[i].length()-2);
				position = Integer.valueOf(digits).intValue();
				indexFile = new File(cacheDir, indexFiles[i]);
				dataFile = new File(cacheDir, fileName + DATA_FILE_EXT + digits);
				if (dataFile.exists()) {
					posBitMap[position] = 0x01;
					try {
						// Reading the header sets version, lastMod and expiration on this object.
						// The loop breaks on a match, so those fields describe the matching file.
						String indexFileURL = readIndexHeader(null);
						if (indexFileURL != null && indexFileURL.equalsIgnoreCase(url.toString())) {
							containsEntry = true;
							break;
						}
					} catch (IOException e) {}
				}
			}

			if (containsEntry == false) {
				// Picks the lowest free slot. When all 100 are taken, slot 99 is reused and its
				// files are overwritten.
				for (position = 0; position < posBitMap.length && posBitMap[position] != 0x00; position++);
				if (position > posBitMap.length-1) {
					position = posBitMap.length-1;
				}
				// The slot is padded to two digits because isIndexFile, isDataFile and getDataFile
				// all rely on exactly two trailing digits. Slot 7 gives "<fileName>.i07" and
				// "<fileName>.d07".
				if (position < 10) {
					indexFile = new File(cacheDir, fileName + INDEX_FILE_EXT + "0" + position);
					dataFile = new File(cacheDir, fileName + DATA_FILE_EXT + "0" + position);
				} else {
					indexFile = new File(cacheDir, fileName + INDEX_FILE_EXT + position);
					dataFile = new File(cacheDir, fileName + DATA_FILE_EXT + position);
				}
			} else {
				// An index written with a higher format byte cannot be parsed here, so it is
				// treated as a miss.
				if (version > VERSION_INFO) {
					if (verbose || logging) {
						verbose(fileName + " was created by a newer version"
						+ " of the caching mechanism.  Cannot use.");
					}
					return false;
				}

				try {
					// Only the first byte is rewritten in place, stamping the current format. If
					// that fails, all files of this JAR are removed.
					RandomAccessFile raf = new RandomAccessFile(indexFile, "rw");
					raf.write(VERSION_INFO);
					raf.close();
				} catch (IOException e) {
					currentJAR = this;
					writeError();
				}
			}

			try {
				httpConn = (HttpURLConnection) url.openConnection();
				httpConn.setAllowUserInteraction(false);

				if (containsEntry) {
					httpConn.setIfModifiedSince(lastMod);
					String dateString;
					// SimpleDateFormat is not thread-safe and this formatter is shared by every
					// instance.
					synchronized (HttpDate) {
						dateString = HttpDate.format(new Date(lastMod));
					}
					// The date is sent in GMT because the formatter's zone is set to GMT in the
					// static initializer.
					httpConn.setRequestProperty("If-Modified-Since", dateString);
				}

				httpConn = openConnectionCheckRedirects(httpConn);
				int httpStatus = httpConn.getResponseCode();
				urlInStream = httpConn.getInputStream();

				// The content hasn't been modified
				if (httpStatus == HttpURLConnection.HTTP_NOT_MODIFIED) {
					urlInStream.close();
					return true;
				} else if (httpStatus < 200 || httpStatus > 299) {
					return false;
				}

				long oldLastMod = lastMod;
				lastMod = httpConn.getLastModified();
				expiration = httpConn.getExpiration();

				if (verbose || logging) {
					if (containsEntry) {
						verbose(url + " is newer than the cached copy."
								+ "  Re-downloading.");
						verbose("  Date of server copy: " + new Date(lastMod));
						verbose("  Date of cached copy: " + new Date(oldLastMod));
					}
				}
			} catch (IOException e) {
				// urlInStream may still be null here, so beginStoring falls back to its own
				// connection.
				error("Unable to contact " + url);
			}
			return false;
		}

		private HttpURLConnection openConnectionCheckRedirects(HttpURLConnection c)
		throws IOException {
			boolean redir;
			int redirects = 0;
			do {
				// Redirects are followed by hand so each hop can be checked. A Location value is
				// resolved against the current URL.
				c.setInstanceFollowRedirects(false);
				c.getInputStream();
				redir = false;
				int response = c.getResponseCode();
				// 304 is not a redirect
				if ((response >= 300) && (response <= 305) && (response != HttpURLConnection.HTTP_NOT_MODIFIED)) { // 3xx - redirect
					URL base = c.getURL();
					String loc = c.getHeaderField("Location");
					URL target = null;
					if (loc != null) {
						target = new URL(base, loc);
					}
					c.disconnect();
					// Redirects must keep the protocol, port and host,
					// and their number is limited
					if (target == null
							|| !base.getProtocol().equals(target.getProtocol())
							|| base.getPort() != target.getPort()
							|| !hostsEqual(base, target)
							|| redirects >= 5) {
						throw new SecurityException("illegal URL redirect");
					}
					redir = true;
					c = (HttpURLConnection) target.openConnection();
					redirects++;
				}
			} while (redir);
			return c;
		}

		private boolean hostsEqual(URL a, URL b) {
			final String ahost = a.getHost();
			final String bhost = b.getHost();

			if (ahost == null) {
				return (bhost == null);
			} else if (bhost == null) {
				return false;
			} else if (ahost.equalsIgnoreCase(bhost)) {
				return true;
			} else {
				try {
					return InetAddress.getByName(ahost).equals(InetAddress.getByName(bhost));
				} catch (UnknownHostException uhe) {
					return false;
				} catch (SecurityException se) {
					return false;
				}
			}
		}

		/*
		 * Generates a file name based on a JARCache object's url.
		 */
		private void generateFileName() {
			long fileHashCode = 0;
			// Short paths hash the whole URL. Longer ones combine the lower-cased host, directory,
			// file name and protocol. Distinct URLs can share a fileName, and the two-digit slot
			// suffix picked in checkUpToDate keeps their files apart.
			if (url.getFile().length() < 16) {
				fileHashCode = url.hashCode();
			} else {
				String file = url.getFile();
				int lastSlash = file.lastIndexOf('/');
				String filePart = file.substring(0, lastSlash);
				String namePart = file.substring(lastSlash+1);
				fileHashCode = url.getHost().toLowerCase().hashCode() ^ filePart.hashCode() ^ namePart.hashCode() ^ url.getProtocol().hashCode();
			}
			if (fileHashCode < 0) {
				// XOR of int hash codes stays in int range, so a negative value is shifted up by
				// Integer.MAX_VALUE before the hex conversion. For example, -5 becomes 2147483642,
				// named "7ffffffa".
				fileHashCode += Integer.MAX_VALUE;
			}
			fileName = Long.toString(fileHashCode, 16);
		}

		/*
		 * Used by <code>list()</code> to find the index files that belong
		 * to this object's file name.  Accepts a file if its name starts
		 * with this object's <code>fileName</code> followed by the index
		 * file extension.
		 *
		 * @param indexDir The cache directory.
		 * @param name The name of the file being filtered.
		 * @return true if <code>name</code> is an index file for this file name.
		 */
		public boolean accept(File indexDir, String name) {
			// Requiring ".i" right after fileName keeps a name such as "ab" from matching files of
			// "abc".
			if (name.startsWith(fileName + INDEX_FILE_EXT)) {
				return true;
			}
			return false;
		}
	}
}
