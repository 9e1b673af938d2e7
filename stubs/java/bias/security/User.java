/*
 * Stand-in for the bias.security sign-in library, which no registry serves: a user is a name
 * and a profile of settings; nothing is checked.
 */
package bias.security;

import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

public class User implements Principal {

	private final String name;
	private final Map<String, Object> profile = new HashMap<>();

	public User(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	public Map<String, Object> getProfile() {
		return profile;
	}
}
