/*
 * Stand-in for the bias.security sign-in library, which no registry serves: the users of a
 * connection.
 */
package bias.security;

import java.util.ArrayList;

public class UserList extends ArrayList<User> {
	private static final long serialVersionUID = 1L;
}
