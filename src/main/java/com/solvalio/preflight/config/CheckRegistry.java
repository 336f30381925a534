package com.solvalio.preflight.config;

import java.util.Vector;

/**
 * The checks a preflight analysis runs, under the name of the profile they make up: checks of
 * the whole document, checks of each page, and checks of the contents of each page.
 */
public class CheckRegistry {
	private String profileName;
	protected Vector documentChecks = new Vector ();
	protected Vector pageChecks = new Vector ();
	protected Vector contentChecks = new Vector ();

	/**
	 * Creates an empty registry.
	 * 
	 * @param profileName
	 *            the name of the profile
	 */
	public CheckRegistry (String profileName) {
		this.profileName = profileName;
	}

	/**
	 * Returns the name of the profile
	 */
	public String getProfileName () {
		return profileName;
	}

	/**
	 * Returns the checks of the whole document
	 */
	public Vector getDocumentChecks () {
		return documentChecks;
	}

	/**
	 * Returns the checks run on each page
	 */
	public Vector getPageChecks () {
		return pageChecks;
	}

	/**
	 * Returns the checks run on the contents of each page
	 */
	public Vector getContentChecks () {
		return contentChecks;
	}
}
