package calrorel.hlt.secure;

/**
 * Form checks run before an account is registered.
 */
public class regexPackage {

	public boolean EmailValidator(String email) {
		// The whole text must match, and the last label needs two letters or more, so "bob@mail"
		// fails.
		return email.matches("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");
	}

	public boolean UsernameValidator(String username) {
		// A space fails, and a null argument throws instead of returning false.
		return username.matches("[A-Za-z0-9._-]+");
	}
}
