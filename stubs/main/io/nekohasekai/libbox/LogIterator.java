// Stand-in for the sing-box engine (libbox): only what IpvxVpnService uses.
package io.nekohasekai.libbox;

import java.util.Iterator;
import java.util.List;

public final class LogIterator {
	private final Iterator<String> lines;

	LogIterator(List<String> lines) {
		this.lines = lines.iterator();
	}

	public boolean hasNext() {
		return lines.hasNext();
	}

	public LogEntry next() {
		return new LogEntry(lines.next());
	}
}
