package com.solvalio.pdf;

/**
 * Supplies the passwords tried when a protected document is opened.
 */
public interface IPassword {
	/**
	 * Returns the passwords to try, each first as the owner password and then as the user
	 * password, or null when the user gives none.
	 * 
	 * @return the passwords, or null
	 */
	public String[] getPasswords();
}
