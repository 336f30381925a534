package com.solvalio.signing;

import java.util.Date;

public class SignatureInfo {

	/**
	 * Date the document was signed.
	 */
	public Date date;
	/**
	 * The string that was entered into the Reason field of the signature
	 */
	public String reason;
	/**
	 * The string that was entered into the location field
	 */
	public String location;
	/**
	 * The string that was entered into the contact info field
	 */
	public String contactInfo;
}
