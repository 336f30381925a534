package com.solvalio.license;

/**
 * Key-request tool under the name used by the viewer; see {@link LicenseLauncher}.
 */
public abstract class KeyRequester extends LicenseLauncher {

	/**
	 * Same as {@link LicenseLauncher#launch(String[], String, byte, String, String)}.
	 */
	public void requestKey(String[] args, String productName, byte forLibrary, String keyRequestFile, String jarName) {
		launch(args, productName, forLibrary, keyRequestFile, jarName);
	}
}
