// Stand-in for the sing-box engine (libbox): only what IpvxVpnService uses.
package io.nekohasekai.libbox;

public interface CommandServerHandler {
	void serviceStop() throws Exception;

	void serviceReload() throws Exception;

	SystemProxyStatus getSystemProxyStatus();

	void setSystemProxyEnabled(boolean isEnabled) throws Exception;

	void writeDebugMessage(String message);
}
