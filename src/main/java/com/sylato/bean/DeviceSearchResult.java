/*
 * Carries only the UID of a found camera, and is serializable so it fits in an Intent or Bundle.
 */
package com.sylato.bean;

import java.io.Serializable;

/** A camera found by a search or a scan, to prefill the add screen. */
public class DeviceSearchResult implements Serializable {
	private static final long serialVersionUID = 1L;
	public String UID;
}
