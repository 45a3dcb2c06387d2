// Host stand-in for the device's VPN interface: under Robolectric VpnService.Builder.establish()
// gives null, so this shadow hands back a real descriptor (a temp file) and records what the app
// asked the interface for.
package local.ipvx.android.host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
	/** The builder whose establish() ran last, or null. */
	public static volatile ShadowVpnServiceBuilder established;

	/** "address/prefix" entries, as given. */
	public final List<String> addresses = new CopyOnWriteArrayList<>();
	public final List<String> routes = new CopyOnWriteArrayList<>();
	public final List<String> dnsServers = new CopyOnWriteArrayList<>();
	public final List<String> allowedApplications = new CopyOnWriteArrayList<>();
	public final List<String> disallowedApplications = new CopyOnWriteArrayList<>();
	public volatile int mtu;

	@RealObject
	private VpnService.Builder builder;

	@Implementation
	protected VpnService.Builder addAddress(String address, int prefixLength) {
		addresses.add(address + "/" + prefixLength);
		return builder;
	}

	@Implementation
	protected VpnService.Builder addRoute(String address, int prefixLength) {
		routes.add(address + "/" + prefixLength);
		return builder;
	}

	@Implementation
	protected VpnService.Builder addDnsServer(String address) {
		dnsServers.add(address);
		return builder;
	}

	@Implementation
	protected VpnService.Builder addAllowedApplication(String packageName) {
		allowedApplications.add(packageName);
		return builder;
	}

	@Implementation
	protected VpnService.Builder addDisallowedApplication(String packageName) {
		disallowedApplications.add(packageName);
		return builder;
	}

	@Implementation
	protected VpnService.Builder setMtu(int mtu) {
		this.mtu = mtu;
		return builder;
	}

	@Implementation
	protected ParcelFileDescriptor establish() throws IOException {
		File tun = File.createTempFile("tun", null);
		tun.deleteOnExit();
		established = this;
		return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
	}

	@Resetter
	public static void reset() {
		established = null;
	}
}
