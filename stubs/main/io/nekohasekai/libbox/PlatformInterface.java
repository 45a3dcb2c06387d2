// Stand-in for the sing-box engine (libbox): only what IpvxVpnService uses.
package io.nekohasekai.libbox;

public interface PlatformInterface {
	int openTun(TunOptions options) throws Exception;

	boolean usePlatformAutoDetectInterfaceControl();

	void autoDetectInterfaceControl(int fd) throws Exception;

	boolean useProcFS();

	ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort) throws Exception;

	StringIterator systemCertificates();

	boolean underNetworkExtension();

	boolean includeAllNetworks();

	WIFIState readWIFIState();

	void clearDNSCache();

	NetworkInterfaceIterator getInterfaces() throws Exception;

	LocalDNSTransport localDNSTransport();

	void sendNotification(Notification notification) throws Exception;

	void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

	void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;
}
