/*
 * Holds one device's ID, UID, type ID, optional place ID, name and parameters keyed by parameter
 * type, all fixed at construction and read through getters.
 */
package calnera.scenarios;

import calnera.enums.EParamType;

import java.util.Collections;
import java.util.Map;

public class SCDevice {
    /** Device ID */
	private final long id;
	/** Device UID */
	private final String uid;
	/** Device Type ID */
	private final long type_id;
	/** Device place ID */
	private final Long place_id;
	/** Device name */
	private final String name;
	/** Device params */
	private final Map<EParamType, String> params;
	
	public SCDevice(final long l_id, final String l_uid, final long l_type_id, 
			        final Long l_place_id, final String l_name, final Map<EParamType, String> l_params) {
		id        = l_id;
		uid			= l_uid;
		type_id   = l_type_id;
		place_id  = l_place_id;
		name      = l_name;
		// Wraps rather than copies, so callers cannot change params through the getter, but later
		// changes to the caller's map still show through, and a null map throws
		// NullPointerException.
		params    = Collections.unmodifiableMap(l_params);		
	}

	public long get_id() {
		return id;
	}

	public String get_uid() {
		return uid;
	}

	public long get_type_id() {
		return type_id;
	}

	/**
	 * Returns the boxed value as stored, so it may be null and unboxing it unchecked would throw.
	 */
	public Long get_place_id() {
		return place_id;
	}

	public String get_name() {
		return name;
	}

	public Map<EParamType, String> get_params() {
		return params;
	}
}
