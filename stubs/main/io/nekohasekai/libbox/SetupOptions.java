// Stand-in for the sing-box engine (libbox): only what IpvxVpnService uses.
package io.nekohasekai.libbox;

/**
 * Plain holder of paths and command-server settings; the Libbox stub's setup only stores it,
 * applying nothing.
 */
public final class SetupOptions {
	private String basePath;
	private String workingPath;
	private String tempPath;
	private int commandServerListenPort;
	private String commandServerSecret;

	public String getBasePath() {
		return basePath;
	}

	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	public String getWorkingPath() {
		return workingPath;
	}

	public void setWorkingPath(String workingPath) {
		this.workingPath = workingPath;
	}

	public String getTempPath() {
		return tempPath;
	}

	public void setTempPath(String tempPath) {
		this.tempPath = tempPath;
	}

	public int getCommandServerListenPort() {
		return commandServerListenPort;
	}

	public void setCommandServerListenPort(int commandServerListenPort) {
		this.commandServerListenPort = commandServerListenPort;
	}

	public String getCommandServerSecret() {
		return commandServerSecret;
	}

	public void setCommandServerSecret(String commandServerSecret) {
		this.commandServerSecret = commandServerSecret;
	}
}
