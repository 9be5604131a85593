/*
 * Carries one device's readings at one timestamp, indexed first by measure type and then by
 * channel number, where each reading pairs an old and a new value.
 */
package calnera.scenarios;

import calnera.enums.EMeasureType;

import java.util.Collections;
import java.util.Map;

public class SCMeasures {

	/**
	 * Both values are plain Objects, so callers must know their runtime type to use them.
	 */
	public static class Measure {
		private Object old_value, new_value;
		
		public Measure(final Object l_old_value, final Object l_new_value) {
			old_value = l_old_value;
			new_value = l_new_value;
		}
		
		public Object get_old() {
			return old_value;
		}
		
		public Object get_new() {
			return new_value;
		}
	}

	/** Device ID */
	private final long device_id;
	/** Timestamp */
	private final long timestamp;
	/** Measures. Measure type => Channel num => Measure value */
	private final Map<EMeasureType, Map<Integer, Measure>> measures;

	public SCMeasures(final long l_device_id, final long l_timestamp, 
			          final Map<EMeasureType, Map<Integer, Measure>> l_measures) {
		device_id = l_device_id;
		timestamp = l_timestamp;
		// Only the outer map is wrapped; the inner per-channel maps stay modifiable by whoever
		// holds them.
		measures  = Collections.unmodifiableMap(l_measures);
	}

	public final Map<EMeasureType, Map<Integer, Measure>> get_measures() {
		return measures;
	}

	/**
	 * Returns null both when the type has no channel map and when that map lacks the channel, so a
	 * null result does not tell which key was missing.
	 */
	public final Measure get_measure(EMeasureType l_measure_type, int l_channel_num) {
		Map<Integer, Measure> tmp = measures.get(l_measure_type);
		if (null != tmp) {
			return tmp.get(l_channel_num);
		} else {
			return null;
		}
	}

	public long get_timestamp() {
		return timestamp;
	}

	public long get_id() {
		return device_id;
	}

}
