// Stand-in for the sing-box engine (libbox): only what IpvxVpnService uses.
package io.nekohasekai.libbox;

/** The answer to one local DNS lookup: addresses (one a line) or an rcode. */
public final class ExchangeContext {
	private String addresses;
	private int rcode;

	public void success(String addresses) {
		this.addresses = addresses;
	}

	public void errorCode(int rcode) {
		this.rcode = rcode;
	}
}
