package com.solvalio.preflight.profiles;

import java.util.Date;

/**
 * A profile a document is verified against, without being changed.
 */
public class VerificationProfile extends PreflightProfile {

	/**
	 * Creates a profile without checks.
	 */
	public VerificationProfile (String name, String version, Date date) {
		super (name, version, date);
	}
}
