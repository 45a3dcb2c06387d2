// Stand-in for the sing-box engine (libbox): only what IpvxVpnService uses.
package io.nekohasekai.libbox;

/** A client of the live command server, in process: selector switches and the log stream. */
public final class CommandClient {
	final CommandClientHandler handler;
	private final CommandClientOptions options;
	private CommandServer server;

	public CommandClient(CommandClientHandler handler, CommandClientOptions options) {
		this.handler = handler;
		this.options = options;
	}

	public void connect() throws Exception {
		server = live();
		handler.connected();
		if (options.commands.contains(0)) server.subscribe(this);
	}

	public void disconnect() {
		if (server != null) server.unsubscribe(this);
		server = null;
	}

	public void selectOutbound(String groupTag, String outboundTag) throws Exception {
		live().select(groupTag, outboundTag);
	}

	private static CommandServer live() throws Exception {
		CommandServer s = Libbox.live;
		if (s == null) throw new Exception("command server is not running");
		return s;
	}
}
