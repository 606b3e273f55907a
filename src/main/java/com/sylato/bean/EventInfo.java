/*
 * A plain serializable record of one event, set once from the IOTC time structure, a length and a
 * type, so it can be stored in a Bundle or Intent.
 */
package com.sylato.bean;

import com.tutk.IOTC.AVIOCTRLDEFs;

import java.io.Serializable;

/** A recorded event of a camera: when it starts, how long it is (seconds) and its type. */
public class EventInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public AVIOCTRLDEFs.STimeDay sTimeDay;
	public int length;
	public int eventType;

	public EventInfo(AVIOCTRLDEFs.STimeDay sTimeDay, int length, int eventType) {
		this.sTimeDay = sTimeDay;
		this.length = length;
		this.eventType = eventType;
	}
}
