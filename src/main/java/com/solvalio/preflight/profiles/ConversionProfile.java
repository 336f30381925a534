package com.solvalio.preflight.profiles;

import java.util.Date;

/**
 * A profile a document is converted to: the analysis writes a converted copy of the document.
 */
public class ConversionProfile extends PreflightProfile {

	/**
	 * Creates a profile without checks.
	 */
	public ConversionProfile (String name, String version, Date date) {
		super (name, version, date);
	}
}
