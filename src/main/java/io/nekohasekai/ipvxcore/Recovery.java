/*
 * Decides when a failing tunnel should trigger recovery and how often the tunnel may be dropped.
 * observed counts consecutive dead health checks. noteLeftTunnel and mayLeaveTunnel together
 * rate-limit leaving. All counter methods are synchronized on the instance, so calls from
 * different threads see consistent state.
 */
package io.nekohasekai.ipvxcore;

import go.Seq;

public
final
class Recovery implements Seq.Proxy {
	static { Ipvxcore.touch(); }

	public final int refnum;

	@Override public final int incRefnum() {
		Seq.incGoRef(refnum, this);
		return refnum;
	}

	public Recovery() { this.refnum = __NewRecovery(); Seq.trackGoRef(refnum, this); }

	Recovery(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

	/**
	 * Any two Recovery objects compare equal regardless of refnum or counters, which matches the
	 * constant hashCode.
	 */
	@Override public boolean equals(Object o) {
		if (o == null || !(o instanceof Recovery)) {
			return false;
		}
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

	// A dead run of DEAD_RUN observations starts recovery; the tunnel is dropped at most once per LEAVE_GAP_MS.
	private static final int DEAD_RUN = 2;
	private static final long LEAVE_GAP_MS = 60_000;
	private static int lastRefnum;
	private int deadRun;
	private long leftAt = -1;

	static String timingJSON() {
		return "{\"recovery_interval_ms\":10000,\"health_ms\":20000,\"candidate_probe_ms\":5000,\"return_attempts\":4,\"return_gap_ms\":3000,\"dead_run\":" + DEAD_RUN + ",\"leave_gap_ms\":" + LEAVE_GAP_MS + "}";
	}

	private static synchronized int __NewRecovery() { return ++lastRefnum; }

	public synchronized void noteLeftTunnel(long nowMs) { leftAt = nowMs; }

	public synchronized void succeeded() { deadRun = 0; }

	/**
	 * leftAt of -1 means the tunnel was never left; after noteLeftTunnel(1000), nowMs 60999 gives
	 * false and 61000 gives true.
	 */
	public synchronized boolean mayLeaveTunnel(long nowMs) { return leftAt < 0 || nowMs - leftAt >= LEAVE_GAP_MS; }

	/**
	 * An alive observation resets the run to zero and a dead one adds one; with DEAD_RUN 2, dead
	 * then dead returns false, then true.
	 */
	public synchronized boolean observed(boolean alive, long nowMs) { deadRun = alive ? 0 : deadRun + 1; return deadRun >= DEAD_RUN; }

	public synchronized boolean probing() { return deadRun > 0; }

}
