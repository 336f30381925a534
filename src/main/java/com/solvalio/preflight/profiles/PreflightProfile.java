package com.solvalio.preflight.profiles;

import com.solvalio.preflight.config.CheckRegistry;

import java.util.Date;

/**
 * A preflight profile: a named, versioned and dated set of checks a document is tested against.
 */
public class PreflightProfile extends CheckRegistry {
	private String version;
	private Date date;

	/**
	 * Creates a profile without checks.
	 * 
	 * @param name
	 *            the name of the profile
	 * @param version
	 *            the version of the profile
	 * @param date
	 *            the date of the profile
	 */
	public PreflightProfile (String name, String version, Date date) {
		super (name);
		this.version = version;
		this.date = date;
	}

	/**
	 * Returns the version of the profile
	 */
	public String getVersion () {
		return version;
	}

	/**
	 * Returns the date of the profile
	 */
	public Date getDate () {
		return date;
	}
}
