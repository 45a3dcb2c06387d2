// Stand-in for the sing-box engine (libbox): only what IpvxVpnService uses.
package io.nekohasekai.libbox;

public final class LogEntry {
	private final String message;

	LogEntry(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
