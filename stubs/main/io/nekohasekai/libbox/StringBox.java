// Stand-in for the sing-box engine (libbox): only what IpvxVpnService uses.
package io.nekohasekai.libbox;

public final class StringBox {
	private final String value;

	StringBox(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
