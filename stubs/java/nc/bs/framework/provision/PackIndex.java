/*
 * Stand-in for the framework's index of the server's code packages, reduced to its digest.
 */
package nc.bs.framework.provision;

public class PackIndex {
	private String digest;

	public PackIndex(String digest) {
		this.digest = digest;
	}

	public String getDigest() {
		return digest;
	}
}
