/*
 * Pairs a sender id with two times: the one the device reported and a normalized one. Answers sort
 * by the normalized time only.
 */
package com.pritatia.entity;

public class Answer implements Comparable<Answer> {
	private String id;
	private long deviceTimestamp;
	private long normalizedTimestamp;

	/**
	 * With this constructor normalizedTimestamp stays 0 until set, so such answers sort before any
	 * answer with a positive normalized time.
	 */
	public Answer(String id, long deviceTimestamp) {
		this.id = id;
		this.deviceTimestamp = deviceTimestamp;
	}

	public Answer(String id, long deviceTimestamp, long normalizedTimestamp) {
		this.id = id;
		this.deviceTimestamp = deviceTimestamp;
		this.normalizedTimestamp = normalizedTimestamp;
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getDeviceTimestamp() {
		return deviceTimestamp;
	}

	public void setDeviceTimestamp(long deviceTimestamp) {
		this.deviceTimestamp = deviceTimestamp;
	}

	public long getNormalizedTimestamp() {
		return normalizedTimestamp;
	}

	public void setNormalizedTimestamp(long normalizedTimestamp) {
		this.normalizedTimestamp = normalizedTimestamp;
	}

	/**
	 * Ascending order, so after sorting the earliest normalized answer comes first; equal times
	 * compare as 0.
	 */
	@Override
	public int compareTo(Answer another) {
		return Long.compare(getNormalizedTimestamp(), another.getNormalizedTimestamp());
	}

}
