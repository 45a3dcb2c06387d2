// Stand-in for the sing-box engine (libbox): only what IpvxVpnService uses.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

public final class CommandClientOptions {
	/** Command 0 is the log stream. */
	final List<Integer> commands = new ArrayList<>();

	public void addCommand(int command) {
		commands.add(command);
	}
}
