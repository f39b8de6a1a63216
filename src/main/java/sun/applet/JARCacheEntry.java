package sun.applet;

import java.net.URL;
import java.security.Identity;

/**
 * An entry read from a cached JAR file: its data, the base URL and name
 * it was loaded under, and the identities that signed it.
 */
class JARCacheEntry {

	private byte[] data;
	private URL baseURL;
	private String name;
	private Identity[] signers;

	/**
	 * Returns the stored array itself, not a copy.
	 */
	byte[] getData() {
		return data;
	}

	/**
	 * Keeps the given array without copying it.
	 */
	void setData(byte[] data) {
		this.data = data;
	}

	URL getBaseURL() {
		return baseURL;
	}

	void setBaseURL(URL baseURL) {
		this.baseURL = baseURL;
	}

	void setName(String name) {
		this.name = name;
	}

	Identity[] getSigners() {
		return signers;
	}

	void setSigners(Identity[] signers) {
		this.signers = signers;
	}
}
