/*
 * Immutable pair of a place's numeric ID and name, set once and read through getters.
 */
package calnera.scenarios;

public class SCPlace {
    /** Place ID */
	private final long id;
	/** Place name */
	private final String name;
	
	public SCPlace(final long l_id, final String l_name) {
		id   = l_id;
		name = l_name;
	}

	public long get_id() {
		return id;
	}

	public String get_name() {
		return name;
	}

}
