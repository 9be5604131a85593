/*
 * Immutable pair of a user's numeric ID and login, set once and read through getters.
 */
package calnera.scenarios;

public class SCUser {
    /** User ID */
	private final long id;
	/** User login */
	private final String login;
	
	public SCUser(final long l_id, final String l_login) {
		id    = l_id;
		login = l_login;
	}

	public long get_id() {
		return id;
	}

	public String get_login() {
		return login;
	}
}
