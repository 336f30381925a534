package com.solvalio.support;

/**
 * Key-request tool under the name used by the document product; see
 * {@link com.solvalio.license.LicenseLauncher}.
 */
public abstract class LicenseLauncher extends com.solvalio.license.LicenseLauncher {

	/**
	 * Same as {@link com.solvalio.license.LicenseLauncher#launch(String[], String, byte, String, String)}.
	 */
	public void start(String[] args, String productName, byte forLibrary, String keyRequestFile, String jarName) {
		launch(args, productName, forLibrary, keyRequestFile, jarName);
	}
}
