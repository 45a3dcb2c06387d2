// Stand-in for the gomobile binding runtime (go.Seq): the core is plain Java here, so there is no
// native library to load and no Go-side object for a reference to pair with.
package go;

public final class Seq {
	private Seq() {
	}

	public static void touch() {
	}

	public static void trackGoRef(int refnum, Proxy proxy) {
	}

	public static void incGoRef(int refnum, Proxy proxy) {
	}

	public interface Proxy {
		int incRefnum();
	}
}
