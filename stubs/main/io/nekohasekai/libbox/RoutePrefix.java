// Stand-in for the sing-box engine (libbox): only what IpvxVpnService uses.
package io.nekohasekai.libbox;

/** An address with its prefix length, from "address/prefix". */
public final class RoutePrefix {
	private final String address;
	private final int prefix;

	RoutePrefix(String cidr) {
		int slash = cidr.indexOf('/');
		address = cidr.substring(0, slash);
		prefix = Integer.parseInt(cidr.substring(slash + 1));
	}

	public String address() {
		return address;
	}

	public int prefix() {
		return prefix;
	}
}
