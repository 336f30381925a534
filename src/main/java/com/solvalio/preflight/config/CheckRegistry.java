package com.solvalio.preflight.config;

import com.solvalio.preflight.rules.ContentCheck;
import com.solvalio.preflight.rules.PageCheck;
import com.solvalio.preflight.rules.PreflightCheck;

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
	 * Adds a check to the profile: a document check (rules.PreflightCheck), a page check
	 * (rules.PageCheck) or a content check (rules.ContentCheck); a check that is several of these
	 * is added to each.
	 */
	public void addCheck (Object check) {
		if (check instanceof PreflightCheck) {
			documentChecks.add (check);
		}
		if (check instanceof PageCheck) {
			pageChecks.add (check);
		}
		if (check instanceof ContentCheck) {
			contentChecks.add (check);
		}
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
