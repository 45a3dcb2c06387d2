// Stand-in for the sing-box engine (libbox): only what IpvxVpnService uses.
package io.nekohasekai.libbox;

public interface CommandClientHandler {
	void connected();

	void disconnected(String message);

	void writeLogs(LogIterator messageList);

	void clearLogs();

	void writeStatus(StatusMessage message);

	void writeGroups(OutboundGroupIterator groups);

	void initializeClashMode(StringIterator modeList, String currentMode);

	void updateClashMode(String newMode);

	void writeConnectionEvents(ConnectionEvents message);

	void setDefaultLogLevel(int level);
}
