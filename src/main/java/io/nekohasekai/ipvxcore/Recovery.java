package io.nekohasekai.ipvxcore;

import go.Seq;

public
final
class Recovery implements Seq.Proxy {
	static { Ipvxcore.touch(); }

	/**
	 * Handle of the native object. Both constructors register it with Seq.trackGoRef, so the proxy
	 * and the native object stay paired.
	 */
	public final int refnum;

	@Override public final int incRefnum() {
		Seq.incGoRef(refnum, this);
		return refnum;
	}

	public Recovery() { this.refnum = __NewRecovery(); Seq.trackGoRef(refnum, this); }

	Recovery(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

	@Override public boolean equals(Object o) {
		if (o == null || !(o instanceof Recovery)) {
			return false;
		}
		Recovery that = (Recovery)o;

		return true;
	}

	@Override public int hashCode() {
		return java.util.Arrays.hashCode(new Object[] {});
	}

	@Override public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("Recovery").append("{");
		return b.append("}").toString();
	}

	private static native int __NewRecovery();

	public native void noteLeftTunnel(long p0);

	public native void succeeded();

	public native boolean mayLeaveTunnel(long p0);

	public native boolean observed(boolean p0, long p1);

	public native boolean probing();

}
