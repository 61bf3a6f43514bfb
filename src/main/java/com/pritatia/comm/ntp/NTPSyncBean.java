package com.pritatia.comm.ntp;

/**
 * One clock sync round: t0 server sends SYNC_REQUEST, t1 client receives it, t2 client sends
 * SYNC_RESPONSE, t3 server receives that.
 */
public class NTPSyncBean {

	private long t0;
	private long t1;
	private long t2;
	private long t3;

	public NTPSyncBean(long t0, long t1, long t2, long t3) {
		this.t0 = t0;
		this.t1 = t1;
		this.t2 = t2;
		this.t3 = t3;
	}

	/** Client clock minus server clock */
	public long calcTheta() {
		return ((t1 - t0) + (t2 - t3)) / 2;
	}
}
