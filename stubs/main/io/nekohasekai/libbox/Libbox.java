// Stand-in for the sing-box engine (libbox): only what IpvxVpnService uses.
package io.nekohasekai.libbox;

import java.io.FileOutputStream;
import java.io.IOException;

public final class Libbox {
	static volatile SetupOptions setup = new SetupOptions();
	/** The command server that holds the command port, or null. */
	static volatile CommandServer live;

	private Libbox() {
	}

	public static void setup(SetupOptions options) {
		setup = options;
	}

	/** The engine's stderr would go to path; this engine writes none, so the file is only created. */
	public static void redirectStderr(String path) throws IOException {
		new FileOutputStream(path, true).close();
	}

	public static CommandServer newCommandServer(CommandServerHandler handler, PlatformInterface platform) {
		return new CommandServer(handler, platform);
	}

	public static CommandClient newStandaloneCommandClient() {
		return new CommandClient(null, new CommandClientOptions());
	}
}
