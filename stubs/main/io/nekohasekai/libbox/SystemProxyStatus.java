// Stand-in for the sing-box engine (libbox): only what IpvxVpnService uses.
package io.nekohasekai.libbox;

public final class SystemProxyStatus {
	private boolean available;
	private boolean enabled;

	public void setAvailable(boolean available) {
		this.available = available;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
