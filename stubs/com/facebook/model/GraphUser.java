// Stand-in for Facebook SDK 3 (com.facebook.model.GraphUser): a plain account record.
package com.facebook.model;

public class GraphUser {
	private final String id, username, firstName, lastName, email;

	public GraphUser(String id, String username, String firstName, String lastName, String email) {
		this.id = id;
		this.username = username;
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
	}

	public String getId() {
		return id;
	}

	public String getUsername() {
		return username;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	/**
	 * Only email gives a value; the SDK returns any user property.
	 */
	public Object getProperty(String name) {
		return "email".equals(name) ? email : null;
	}
}
