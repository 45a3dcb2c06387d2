// Stand-in for the sing-box engine (libbox): only what IpvxVpnService uses.
package io.nekohasekai.libbox;

/**
 * Values are only stored here; the real engine reads them back.
 */
public final class NetworkInterface {
	private String name;
	private int index;
	private int mtu;
	private StringIterator addresses;
	private int flags;
	private int type;
	private boolean metered;

	public void setName(String name) {
		this.name = name;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setMTU(int mtu) {
		this.mtu = mtu;
	}

	public void setAddresses(StringIterator addresses) {
		this.addresses = addresses;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setMetered(boolean metered) {
		this.metered = metered;
	}
}
