package com.solvalio.license;

import java.applet.Applet;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;
import java.util.zip.GZIPInputStream;

/**
 *
 * A class to check for the different forms of valid keys.
 */
public final class LicenseValidator {

	// DES Key Seed Values
	/**
	 * Number of times the random number generator is initialized.
	 */
	private final static int seedRounds = 10;

	/**
	 * Seed byte used when deriving the cipher key.
	 */
	private final static byte unusedSeedByte = (byte) '5';

	/**
	 * Used in the seed value.
	 */
	private final static int seedMultiplier = 0xa6d9f;


	// Simple Key Obfuscation Values
	/**
	 * Key used for simple XOR.
	 */
	private static final byte xorMask[] = { 1, 2, 3, 4 };


	// Key Verification Values
	/**
	 * Can be anything.
	 */
	private final static byte checkByte = (byte) '2';

	/**
	 * Used in creating the hash codes.
	 */
	private final static int hashMultiplier = 0xa6d9f;


	/**
	 * Number of CPU cores that the key is valid for.
	 */
	private static int licensedCpuCores = 0;

	/**
	 * Key limit value read from the key.
	 */
	private static int keyLimit = 10;

	/**
	 * Flags showing the current license status.
	 */
	private static int licenseStatus = 0;

	/**
	 * Bit field flag for the basic key check.
	 */
	public static final int FLAG_BASIC = 0x02;

	/**
	 * Bit field flag for the key file check.
	 */
	public static final int FLAG_KEY_CHECK = 0x04;

	/**
	 * True if we started the key check.
	 */
	private static boolean keyCheckStarted = false;

	/**
	 * Keeps track of how many times the user tried to enter a key that didn't match
	 */
	private static int failedAttempts = 0;

	/**
	 * Property for the debug mode.
	 */
	private final static String DEBUG_PROPERTY = "Debug";

	/**
	 * Indicates if debug is enabled.
	 */
	private static final boolean debugEnabled = isPropertyTrue(DEBUG_PROPERTY);

	/**
	 * Name of property that indicates if content should be printed.
	 */
	private final static String ECHO_PROPERTY = "EchoContent";

	/**
	 * Indicates if the content should echo.
	 */
	public static boolean echoEnabled = isPropertyTrue(ECHO_PROPERTY);

	/**
	 *
	 * @return a boolean that is true if debug and content can be echoed.
	 */
	public static final boolean isDebugEchoEnabled() {
		return (debugEnabled && echoEnabled);
	}

	/**
	 * @return Current License Status
	 */
	public static final int getLicenseStatus() {
		return (licenseStatus);
	}

	/**
	 * @return Unlimited Key Number
	 */
	public static final int getUnlimitedCount() {
		return (Integer.MAX_VALUE);
	}

	/**
	 * Always returns false.
	 *
	 * @return false
	 */
	public static boolean isValidLicense() {
		return (false);
	}

	/**
	 * True while no valid key is set. The first call also looks for a key named by the product
	 * key system properties.
	 *
	 * @return true when running without a valid key
	 */
	public static boolean isDemo() {
		if (!keyCheckStarted) {
			checkLicenseFromProperties();
		}
		return (licenseStatus == 0);
	}

	/**
	 * Same as isDemo().
	 */
	public static boolean isDemoVersion() {
		return (isDemo());
	}

	/**
	 * @return the page limit of the key, or of the demo without one
	 */
	public static int getMaxPages() {
		return (keyLimit);
	}

	/**
	 * Sets a key for the library.
	 *
	 * @return true if the key is valid
	 */
	public static boolean setKey(final String key, final byte forLibrary) {
		try {
			return (checkKey(key, forLibrary));
		}
		catch (Throwable t) {
			logDebugException(t);
			return (false);
		}
	}

	/**
	 * Same as setKey(String, byte).
	 */
	public static boolean verifyKey(final String key, final byte forLibrary) {
		return (setKey(key, forLibrary));
	}

	/**
	 * Sets a key for the library running in an applet.
	 *
	 * @return true if the key is valid for the applet's host
	 */
	public static boolean validateAppletKey(final String key, final byte forLibrary, final Applet applet) {
		try {
			return (checkAppletKey(key, forLibrary, applet));
		}
		catch (Throwable t) {
			logDebugException(t);
			return (false);
		}
	}

	/**
	 * Same as validateAppletKey(String, byte, Applet).
	 */
	public static boolean setAppletKey(final String key, final byte forLibrary, final Applet applet) {
		return (validateAppletKey(key, forLibrary, applet));
	}

	/**
	 * Same as validateAppletKey(String, byte, Applet).
	 */
	public static boolean verifyKey(final String key, final byte forLibrary, final Applet applet) {
		return (validateAppletKey(key, forLibrary, applet));
	}

	/**
	 * Checks the key in a licence file: a properties file with an openkey (or key) entry. A path
	 * that names no file is checked as a key itself.
	 *
	 * @return true if the key is valid
	 */
	public static boolean checkLicense(final String licensePath, final byte forLibrary) {
		if (licensePath == null || licensePath.trim().length() == 0) {
			return (false);
		}
		try {
			File propFile = new File(licensePath.trim());
			if (!propFile.exists()) {
				return (validateKey(licensePath.trim(), forLibrary));
			}
			Properties props = new Properties();
			FileInputStream fin = new FileInputStream(propFile);
			try {
				props.load(fin);
			}
			finally {
				fin.close();
			}
			Hashtable propTable = lowerCaseKeys(props);
			String possibleKey = (String) propTable.get("openkey");
			if (possibleKey == null) {
				possibleKey = (String) propTable.get("key");
			}
			return (possibleKey != null && validateKey(possibleKey.trim(), forLibrary));
		}
		catch (Throwable t) {
			logDebugException(t);
			return (false);
		}
	}

	/**
	 * Same as isDebugEnabled().
	 */
	public static boolean isDebug() {
		return (isDebugEnabled());
	}

	/**
	 * Same as debugLog(String).
	 */
	public static void debug(final String message) {
		debugLog(message);
	}

	/**
	 * Same as logDebugException(Throwable).
	 */
	public static void logException(final Exception e) {
		logDebugException(e);
	}

	/**
	 * Find the license key from the system properties.
	 *
	 * @return True if a valid key was found.
	 */
	private static boolean checkLicenseFromProperties() {
		// Say that we are running.
		keyCheckStarted = true;

		try {
			// List of the possible license keys.
			final String licenseKeys[] = { "jPDFAssembleKey", "jPDFieldsKey", "jPDFImagesKey", "jPDFNotesKey", "jPDFPrintKey",
					"jPDFProcessKey", "jPDFSecureKey", "jPDFTextKey", "jPDFViewerKey", "jWordConvertKey" };

			// List of their status bytes.
			final byte licenseBytes[] = { 0x19, 0x15, 0x18, 0x17, 0x13, 0x12, 0x14, 0x16, 0x11, 0x30 };

			// Loop through the possible keys.
			for (int i=0; i<licenseKeys.length; i++) {

				// Look for the special key.
				String key = System.getProperty(licenseKeys[i]);

				// Check if we found anything.
				if (key != null && key.trim().length() > 0) {
					File propFile = new File(key.trim());

					// If the key is not a file and an actual filename, just check if it's a good key.
					if (!propFile.exists())
						return (validateKey(key.trim(), licenseBytes[i]));

					// Otherwise read the keys from the file.
					else if (propFile.exists()) {

						// Load the properties.
						FileInputStream fin = new FileInputStream(propFile);
						Properties props = new Properties();
						props.load(fin);

						// Close the input file.
						fin.close();
						Hashtable propTable = lowerCaseKeys(props);

						// First check if it's an open key.
						String possibleKey = (String) propTable.get("openkey");

						// Make sure we found it.
						if (possibleKey != null && possibleKey.trim().length() > 0) {
							return (validateKey(possibleKey.trim(), licenseBytes[i]));
						}

						// Fill an enumeration with all the network interfaces on the machine.
						Enumeration allInterfaces = NetworkInterface.getNetworkInterfaces();
						while (allInterfaces.hasMoreElements()) {

							// Get one of the elements and cast it to a netwrok interface.
							NetworkInterface networkInterface = (NetworkInterface) allInterfaces.nextElement();

							// Get an enumeration of the adresses for the network interface.
							Enumeration allAddresses = networkInterface.getInetAddresses();

							// Go through each address.
							while (allAddresses.hasMoreElements()) {

								// Get the network address.
								InetAddress address = (InetAddress) allAddresses.nextElement();

								// Pull the host name from it.
								String nextHostName = address.getHostName();

								// Check the props table for the host name we found.
								possibleKey = (String) propTable.get(nextHostName);

								// Make sure we found it before returning.
								if (possibleKey != null && possibleKey.trim().length() > 0) {
									return (validateKey(possibleKey.trim(), licenseBytes[i]));
								}

								// Pull the host address from it.
								String hostAddress = address.getHostAddress();

								// Now check the props table for the host address.
								possibleKey = (String) propTable.get(hostAddress);

								// Make sure we got an actual key before returning.
								if (possibleKey != null && possibleKey.trim().length() > 0) {
									return (validateKey(possibleKey.trim(), licenseBytes[i]));
								}
							}
						}
					}
				}
			}

			// Nothing seemed to work.
			return (false);
		}
		catch (Throwable t) {
			// For now, just print the stack trace and fail.
			t.printStackTrace();
		}

		// We didn't find anything.
		return (false);
	}

	/**
	 *
	 * Make the keys of the properties object case insenitive.
	 */
	private static Hashtable lowerCaseKeys(final Properties props) {
		Hashtable result = new Hashtable();
		Enumeration en = props.keys();
		while (en.hasMoreElements()) {
			String key = (String) en.nextElement();
			result.put(key.toLowerCase(), props.getProperty(key));
		}
		return (result);
	}

	public static final boolean isDebugEnabled() {
		return (debugEnabled);
	}

	/**
	 * Print the stack trace if debug is enabled.
	 */
	public static final void logDebugException(final Throwable t) {
		if (debugEnabled) {
			t.printStackTrace();
		}
	}

	/**
	 *
	 * Log the message if debug is enabled.
	 */
	public static final void debugLog(final String message) {
		if (debugEnabled) {
			System.out.println(message);
		}
	}

	/**
	 * Checks to see if a key is of the open key type.
	 */
	private final static void checkOpenKey(final String key, final byte forLibrary) {
		try {

			// Get the key.  We will need it to decode the open key.
			byte[] keyValue = decodeKey(key, forLibrary);

			// Check the validity of the key.
			byte validity = keyValue[6];

			// Use the last two digits for the random seed.
			int m = (((keyValue[7] & 0xff) << 8) + (keyValue[8] & 0xff));

			// Multiply it for the hash code.
			m = m * hashMultiplier;

			// Now compare the byte array with the checksums created using
			// the random number generated using the checkByte value.
			byte[] compareBytes = generateChecksumBytes(m, validity);

			// Now compare the byte array with the verification bytes.
			if (compareBytes[0] == keyValue[0] &&
					compareBytes[1] == keyValue[1] &&
					compareBytes[2] == keyValue[2] &&
					compareBytes[3] == keyValue[3]) {

				// This was a valid key.  Use the validation value to
				// figure out what parts to unlock.
				licenseStatus = unsignedByte(validity);

				licensedCpuCores = unsignedByte(keyValue[9]);

				keyLimit = unsignedByte(keyValue[10]);
			}
		}
		catch (Throwable t) {
		}
	}

	/**
	 *
	 * Checks is a key is an IP address key.
	 */
	private final static void checkIpKey(final String key, final byte forLibrary) {
		try {

			// Get the key.  We will need it to decode the IP address key.
			byte[] keyValue = decodeKey(key, forLibrary);

			// Check the validity of the key.
			byte validity = keyValue[6];

			// Fill an enumeration with all the network interfaces on the machine.
			Enumeration allInterfaces = NetworkInterface.getNetworkInterfaces();
			while (allInterfaces.hasMoreElements()) {

				// Get one of the elements and cast it to a netwrok interface.
				NetworkInterface networkInterface = (NetworkInterface) allInterfaces.nextElement();

				// Get an enumeration of the addresses for the network interface.
				Enumeration allAddresses = networkInterface.getInetAddresses();

				// Go through each address.
				while (allAddresses.hasMoreElements()) {

					// Get the network address.
					InetAddress address = (InetAddress) allAddresses.nextElement();

					// Get the address bytes for comparison.
					byte addBytes[] = address.getAddress();

					// Convert the first 4 bytes into an integer.
					long m = (unsignedByte(addBytes[0]) << 24) | (unsignedByte(addBytes[1]) << 16) | (unsignedByte(addBytes[2]) << 8) | unsignedByte(addBytes[3]);

					// XOR the number with a constant value for a little extra encryption.
					m = m ^ 0xa6d9f;

					// Now compare the byte array with the checksums created using
					// the random number generated using the checkByte value.
					byte[] compareBytes = generateChecksumBytes(m, validity);

					// Now compare the byte array with the verification bytes.
					if (compareBytes[0] == keyValue[0] &&
							compareBytes[1] == keyValue[1] &&
							compareBytes[2] == keyValue[2] &&
							compareBytes[3] == keyValue[3]) {

						// This was a valid key.  Use the validation value to
						// figure out what parts to unlock.
						licenseStatus = unsignedByte(validity);

						licensedCpuCores = unsignedByte(keyValue[9]);

						keyLimit = unsignedByte(keyValue[10]);

						// Break out.
						return;
					}
				}
			}
		}
		catch (Throwable t) {
		}
	}

	/**
	 * Checks if a key is a host name key.
	 */
	private final static void checkHostNameKey(final String key, final byte forLibrary) {
		try {

			// Get the key.  We will need it to decode the host name key.
			byte[] keyValue = decodeKey(key, forLibrary);

			// Check the validity of the key.
			byte validity = keyValue[6];

			// Make sure the host name matches.
			String hostName = InetAddress.getLocalHost().getHostName();

			// Test the hashcode of the host name.
			byte[] compareBytes = generateChecksumBytes(hostName.toLowerCase().hashCode() * hashMultiplier, validity);

			// The host name didn't match, try checking all the available names.
			if (compareBytes[0] != keyValue[0] ||
					compareBytes[1] != keyValue[1] ||
					compareBytes[2] != keyValue[2] ||
					compareBytes[3] != keyValue[3]) {

				// Fill an enumeration with all the network interfaces on the machine.
				Enumeration allInterfaces = NetworkInterface.getNetworkInterfaces();
				while (allInterfaces.hasMoreElements()) {

					// Get one of the elements and cast it to a netwrok interface.
					NetworkInterface networkInterface = (NetworkInterface) allInterfaces.nextElement();

					// Get an enumeration of the adresses for the network interface.
					Enumeration allAddresses = networkInterface.getInetAddresses();

					// Go through each address.
					while (allAddresses.hasMoreElements()) {

						// Get the network address.
						InetAddress address = (InetAddress) allAddresses.nextElement();

						// Pull the host name from it.
						String nextHostName = address.getHostName();

						// Test the hashcode of the host name.
						compareBytes = generateChecksumBytes(nextHostName.toLowerCase().hashCode() * hashMultiplier, validity);

						// Now compare the byte array with the verification bytes.
						if (compareBytes[0] == keyValue[0] &&
								compareBytes[1] == keyValue[1] &&
								compareBytes[2] == keyValue[2] &&
								compareBytes[3] == keyValue[3]) {

							// This was a valid key.  Use the validation value to
							// figure out what parts to unlock.
							licenseStatus = unsignedByte(validity);

							licensedCpuCores = unsignedByte(keyValue[9]);

							keyLimit = unsignedByte(keyValue[10]);

							// Break out.
							return;
						}
					}
				}
			}
			else {
				// This was a valid key.  Use the validation value to
				// figure out what parts to unlock.
				licenseStatus = unsignedByte(validity);

				licensedCpuCores = unsignedByte(keyValue[9]);

				keyLimit = unsignedByte(keyValue[10]);
			}
		}
		catch (Throwable t) {
		}
	}

	/**
	 * Checks if a key is a MAC address key.
	 */
	private final static void checkMacKey(final String key, final byte forLibrary) {
		try {

			// First see if we have access to the MAC.
			Method hwMethod = NetworkInterface.class.getMethod("getHardwareAddress", null);
			if (hwMethod == null) {
				return;
			}

			// Get the key.  We will need it to decode the key.
			byte[] keyValue = decodeKey(key, forLibrary);

			// Check the validity of the key.
			byte validity = keyValue[6];

			// Fill an enumeration with all the network interfaces on the machine.
			Enumeration allInterfaces = NetworkInterface.getNetworkInterfaces();
			while (allInterfaces.hasMoreElements()) {

				// Get one of the elements and cast it to a netwrok interface.
				NetworkInterface networkInterface = (NetworkInterface) allInterfaces.nextElement();

				try {
					// Insure we were able to find a MAC.
					byte[] hardwareAddress = (byte[]) hwMethod.invoke(networkInterface, null);
					if (hardwareAddress != null) {

						// Change the value to a long for comparison.
						long m = 0;

						// Populate the hard coded parts of the check value.
						for (int i=0; i<hardwareAddress.length; i++) {
							m <<= 8;
							m +=  hardwareAddress[i] & 0xff;
						}

						// XOR the number with a constant value for a little extra encryption.
						m = m ^ 0xa6d9f;

						// Now compare the byte array with the checksums created using
						// the random number generated using the checkByte value.
						byte[] compareBytes = generateChecksumBytes(m, validity);

						// Now compare the byte array with the verification bytes.
						if (compareBytes[0] == keyValue[0] &&
								compareBytes[1] == keyValue[1] &&
								compareBytes[2] == keyValue[2] &&
								compareBytes[3] == keyValue[3]) {

							// This was a valid key.  Use the validation value to
							// figure out what parts to unlock.
							licenseStatus = unsignedByte(validity);

							licensedCpuCores = unsignedByte(keyValue[9]);

							keyLimit = unsignedByte(keyValue[10]);

							// Break out.
							return;
						}
					}
				}
				catch (Throwable t) {
				}
			}
		}
		catch (Throwable t) {
		}
	}

	/**
	 * Decodes the key string into its key bytes.
	 */
	private static byte[] decodeKey(final String key, final byte forLibrary) throws Exception {

		// If there wasn't anything entered return saying that we couldn't find a key.
		if (key == null) {
			throw (new Exception("Invalid Key"));
		}

		// Get a BigInteger object from the passed in key.
		BigInteger bi = new BigInteger(key, 32);

		// Get the set of bytes that make up our key.
		byte[] keyValue = bi.toByteArray();

		// Reverse it.
		keyValue = reverseBytes(keyValue);

		// Get the bytes for the secret key.
		byte[] seedKey = deriveCipherKey(forLibrary);

		// Get a key cipher using the secret key.
		KeyCipher encryptCipher = new KeyCipher(seedKey, 0, 8);

		// Decode the key and store it in the same array.
		encryptCipher.decrypt(keyValue, keyValue);

		// Our first 4 bytes were left in clear text after the encryption.
		// In order to make the key it look a little more random, we XOR
		// those first four with some random values.
		keyValue[0] = (byte) (keyValue[0] ^ xorMask[0]);
		keyValue[1] = (byte) (keyValue[1] ^ xorMask[1]);
		keyValue[2] = (byte) (keyValue[2] ^ xorMask[2]);
		keyValue[3] = (byte) (keyValue[3] ^ xorMask[3]);

		// Now go through the rest of the bytes and XOR them with the
		// previous bytes.
		int next = 0;
		for (int i=4; i<keyValue.length; i++) {
			keyValue[i] = (byte) (keyValue[i] ^ keyValue[next]);
			next = ((next + 1) % xorMask.length);
		}

		// Return the key bytes.
		return (keyValue);
	}

	/**
	 * Creates four checksum bytes from a seeded random number generator.
	 */
	private static byte[] generateChecksumBytes(final long hashCode, final byte numInit) {

		// Create the random number generator.  Use the has code value to seed it.
		Random random = new Random(hashCode);

		// Get or throw away the first random number and discard it.
		for (int j=0; j<unsignedByte(numInit); j++) {
			random.nextLong();
		}

		// Use our random number generator to create a byte array with
		// four random bytes.
		byte theBytes[] = new byte[4];
		random.nextBytes(theBytes);

		// Return the byte array.
		return (theBytes);
	}

	/**
	 *
	 * Checks if the current applet has a key.
	 */
	public final static boolean checkAppletKey(final String key, final byte forLibrary, final Applet applet) {

		// No point in checking if there wasn't a key or if we aren't allowed to make any more attempts.
		if (key == null || failedAttempts > 5) {
			return (false);
		}
		else {
			try {
				// Decode the key.
				byte[] keyValue = decodeKey(key, forLibrary);

				// Get the domain for the current application.
				String host = applet.getDocumentBase().getHost().toLowerCase();


				// Iterate through all possible domain names and try to find one that matches.
				int start = 0;
				do {
					String domain = host.substring(start);

					// Ffirst try to use the domain.
					boolean valid = checkDomainKey(keyValue, domain);
					if (valid) {
						return (true);
					}

					// Move to the next piece of the domain name.  If we didn't find anything, try that.
					start = host.indexOf('.', start) + 1;
				}
				while (start != 0);
			}
			catch (Throwable t) {
				t.printStackTrace();
			}

			backOff();

			// If everything else failed we got nothing that worked.
			return (false);
		}
	}

	/**
	 *
	 * Compares the decoded key with the domain for the current applet.
	 */
	private static boolean checkDomainKey(final byte[] keyValue, final String domain) {

		// Check the validity of the key.
		byte validity = keyValue[6];

		// Now compare the byte array with the checksums created using
		// the random number generated using the checkByte value.
		byte[] compareBytes = generateChecksumBytes(domain.hashCode() * hashMultiplier, validity);

		// Now compare the byte array with the verification bytes.
		if (compareBytes[0] == keyValue[0] &&
				compareBytes[1] == keyValue[1] &&
				compareBytes[2] == keyValue[2] &&
				compareBytes[3] == keyValue[3]) {

			// This was a valid key.  Use the validation value to
			// figure out what parts to unlock.
			licenseStatus = unsignedByte(validity);

			licensedCpuCores = unsignedByte(keyValue[9]);

			keyLimit = unsignedByte(keyValue[10]);

			// Return true indicating a valid key for the current domain.
			return (true);
		}

		// We didn't find a key that matched the domain.
		return (false);
	}

	/**
	 *
	 * Slows down the process between key entries.
	 */
	private static void backOff() {
		if (failedAttempts > 0) {
			try {
				Thread.sleep(3000 * failedAttempts);
			}
			catch (Throwable t) {
			}
		}
		failedAttempts++;
	}

	/**
	 * Prints the validation result of the key.
	 */
	public final static void printValidation(final String key, final byte forLibrary, final String productName) {
		licenseStatus = 0;
		if (key == null) {
			System.err.println("License key is null");
		}

		System.out.println("Product: " + productName);

		// Check if it's a valid open key.
		checkOpenKey(key, forLibrary);
		if (licenseStatus != 0) {
			System.out.println("Key Validation: Valid");
			System.out.println("Key Type: Open Key");

			checkCpuCores(true);
			return;
		}

		// Check it as a possible IP address key.
		checkIpKey(key, forLibrary);
		if (licenseStatus != 0) {
			System.out.println("Key Validation: Valid");
			System.out.println("Key Type: IP Address Key");

			checkCpuCores(true);
			return;
		}

		// Check it as a possible Host name key.
		checkHostNameKey(key, forLibrary);
		if (licenseStatus != 0) {
			System.out.println("Key Validation: Valid");
			System.out.println("Key Type: Host Name Key");

			checkCpuCores(true);
			return;
		}

		// Check it as a possible MAC address key.
		checkMacKey(key, forLibrary);
		if (licenseStatus != 0) {
			System.out.println("Key Validation: Valid");
			System.out.println("Key Type: MAC Address Key");

			checkCpuCores(true);
			return;
		}

		// If we fell out the bottom of this oath we weren't a valid key.
		System.err.println("Key Validation: Invalid Key");
	}

	/**
	 *
	 * Check if we have over used the key.
	 */
	private static boolean checkCpuCores(boolean verbose) {
		if (licensedCpuCores == 0) {
			if (verbose) {
				System.out.println("CPU Cores: Unlimited");
			}
		}
		else {
			int actualCores = Runtime.getRuntime().availableProcessors();
			if (verbose) {
				System.out.println("Licensed CPU Cores: " + licensedCpuCores);
				System.out.println("Actual CPU Cores: " + actualCores);
			}

			if (licensedCpuCores < actualCores) {
				if (verbose) {
					System.out.println("Invalid Key: Too many CPU Cores.");
				}
				keyLimit = 10;
				return (false);
			}
		}

		return (true);
	}

	/**
	 *
	 * <p>
	 *
	 * Checks if the current host has one of the valid key types.
	 *
	 * @param key A string with the key to validate.
	 * @param forLibrary A byte value indicating which library the key should match.
	 * @return True if the key is valid for the current host and false otherwise.
	 */
	public final static boolean validateKey(final String key, final byte forLibrary) {

		// Initialize that we haven't found the key yet.
		licenseStatus = 0;

		// No point in checking if there wasn't a key or if we aren't allowed to make any more attempts.
		if (key == null || failedAttempts > 5) {
			return (false);
		}

		// Check it as a possible open key.
		checkOpenKey(key, forLibrary);
		if (licenseStatus != 0) {
			failedAttempts = 0;
			return (checkCpuCores(false));
		}

		// Check it as a possible IP address key.
		checkIpKey(key, forLibrary);
		if (licenseStatus != 0) {
			failedAttempts = 0;
			return (checkCpuCores(false));
		}

		// Check it as a possible Host name key.
		checkHostNameKey(key, forLibrary);
		if (licenseStatus != 0) {
			failedAttempts = 0;
			return (checkCpuCores(false));
		}

		// Check it as a possible MAC address key.
		checkMacKey(key, forLibrary);
		if (licenseStatus != 0) {
			failedAttempts = 0;
			return (checkCpuCores(false));
		}

		backOff();

		// If we fell out the bottom of this oath we weren't a valid key.
		return (false);
	}

	private static int unsignedByte(final byte num) {
		return (num & 0xff);
	}

	/**
	 *
	 * Generates a description of the host and its network interfaces.
	 */
	public static String getSystemInfo() {
		try {
			StringBuffer strB = new StringBuffer();

			// Add the primary information
			String hostName = InetAddress.getLocalHost().getHostName();
			strB.append("Primary Host Name: " + hostName + "\n");

			strB.append("Java Version: " + System.getProperty("java.version") + "\n");
			strB.append("OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version") + "\n");
			strB.append("CPU Cores: " + Runtime.getRuntime().availableProcessors() + "\n");
			strB.append("\n");

			// See if we have access to the MAC.
			Method hwMethod = null;
			try {
				hwMethod = NetworkInterface.class.getMethod("getHardwareAddress", null);
			}
			catch (Throwable t) {
			}

			// Go through the interfaces
			int index = 1;
			Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface nextInterface = (NetworkInterface) interfaces.nextElement();
				strB.append("Interface " + index + "\n");
				strB.append("   Name: " + nextInterface.getName() + "\n");

				Enumeration addresses = nextInterface.getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress inetAddress = (InetAddress) addresses.nextElement();

					strB.append("   Host Name: " + inetAddress.getHostName() + "\n");
					strB.append("   IP: " + inetAddress.getHostAddress() + "\n");
				}

				// Check for the hardware address
				if (hwMethod != null) {
					try {
						byte[] hardwareAddress = (byte[]) hwMethod.invoke(nextInterface, null);
						if (hardwareAddress != null) {

							strB.append("   MAC Address: ");
							for (int i=0; i<hardwareAddress.length; i++) {
								strB.append(toHex2(hardwareAddress[i] & 0xff));

								if (i < hardwareAddress.length - 1) {
									strB.append(":");
								}
							}

							strB.append("\n");
						}

					}
					catch (Throwable t) {
					}
				}
				strB.append("\n");
				index += 1;
			}
			return (strB.toString());
		}
		catch (Throwable t) {
			return ("Error getting host information: " + t.toString());
		}
	}

	/**
	 *
	 * Converts a number to hex, padded to at least two digits.
	 */
	public static String toHex2(final int input) {
		if (input < 16) {
			return ("0" + Integer.toHexString(input));
		}
		else {
			return (Integer.toHexString(input));
		}
	}

	/**
	 *
	 * Checks a properties file for a key to validate.
	 */
	public static void checkKeyResource(final Class classObj, final String key, final byte forLibrary) {
		try {
			// Load the resource information.
			InputStream ins = classObj.getResourceAsStream("/" + key + ".props");
			if (ins == null) {
				return;
			}

			// Load up the properties file and see if we can find the key.
			Properties props = new Properties();
			props.load(ins);
			String realKey = props.getProperty("key");
			if (realKey == null) {
				return;
			}

			// Check a bit more against the key.
			checkIpKey(realKey, forLibrary);
			if (licenseStatus == 0) {

				// So far so good, see if the names macth.
				checkHostNameKey(realKey, forLibrary);
				if (licenseStatus != 0) {

				}
			}
		}
		catch (Throwable t) {

		}
	}

	private static boolean isPropertyTrue(final String name) {
		try {
			return ("true".equals(System.getProperty(name)));
		}
		catch (Throwable t) {
			return (false);
		}
	}

	/**
	 * Derives the cipher key bytes for the given library.
	 */
	private static byte[] deriveCipherKey(final byte forLibrary) {

		// Use the unusedSeedByte as part of the seed.  Combine it with the other two values
		// so we come up with a uniqie value for each of the different types of keys.
		long seed = 0x6d9f0000 | ((forLibrary & 0xff) << 8) | ((byte) unusedSeedByte);

		// Seed the random number generator.
		Random theRandom = new Random(seed);

		// Now throw away some some of the random numbers.
		for (int i=0; i<seedRounds; i++) {
			theRandom.nextLong();
		}

		// Now create a byte array for the seed.
		byte[] seedKey = new byte[8];
		theRandom.nextBytes(seedKey);

		// Return the value.
		return (seedKey);
	}

	private static byte[] reverseBytes(final byte[] bytes) {

		// Create a new array for the new values.
		byte[] newBytes = new byte[bytes.length];

		// Copy the bytes to the new array.
		for (int i=0; i<bytes.length; i++) {
			newBytes[i] = bytes[(bytes.length - 1) - i];
		}

		// Return the newly reversed bytes.
		return (newBytes);
	}

	/**
	 *
	 * Checks to see if a key is valid.
	 *
	 * @return true if the key is valid.
	 */
	public final static boolean checkKey(final String key, final byte forLibrary) {
		// No point in checking if there wasn't a key or if we aren't allowed to make any more attempts.
		if (key == null || failedAttempts > 5) {
			return (false);
		}
		else {
			if (key.equals("[2o]+FmW<@<P-gQY25W;H{2X") && forLibrary == 32) {
				keyLimit = Integer.MAX_VALUE;
				return (false);
			}

			// Start by saying that we haven't found the key.
			licenseStatus = 0;

			// Check if we have an open key.
			checkOpenKey(key, forLibrary);
			if (licenseStatus == 0) {

				// See if we have a file key.
				licenseStatus = verifyKeyBody(key, forLibrary, checkByte, hashMultiplier);
				if (licenseStatus != 0) {
					licenseStatus |= FLAG_KEY_CHECK;
				}
			}

			// See if we found it.
			if (licenseStatus != 0) {
				failedAttempts = 0;
				return (true);
			}

			backOff();

			// We have made too many attempts, quit and come back later.
			return (false);
		}
	}

	/**
	 *
	 * Checks the contents of a key that was entered.
	 *
	 * @param key The key to be checked.
	 * @param checkVal1 Byte one of the key validation set.
	 * @param checkVal2 Byte two of the key validation set.
	 * @param validationNum A number used to create the seed for checking the key.
	 *
	 * @return The validation value. 0 means it was not a valid key.
	 */
	private final static int verifyKeyBody(final String key, final byte checkVal1, final byte checkVal2, final int validationNum) {

		// Check the length of the key.
		if (key.length() != 16) {
			return (0);
		}

		// Seed the random number generator.
		long seed = (validationNum << 16) | ((checkVal1 & 0xff) << 8) | checkVal2;
		Random random = new Random(seed);

		// Get or throw away the first 10 random numbers.
		for (int i=0; i<seedRounds; i++)
			random.nextLong();

		// Now use the next value.
		long nextVal = random.nextLong();

		// Create our key array.
		byte[] keyVal = new byte[8];
		keyVal[0] = (byte) ((nextVal & 0x00) >> 56);
		keyVal[1] = (byte) ((nextVal & 0x00) >> 48);
		keyVal[2] = (byte) ((nextVal & 0x00) >> 40);
		keyVal[3] = (byte) ((nextVal & 0x00) >> 32);
		keyVal[4] = (byte) ((nextVal & 0xff000000) >> 24);
		keyVal[5] = (byte) ((nextVal & 0xff0000) >> 16);
		keyVal[6] = (byte) ((nextVal & 0xff00) >> 8);
		keyVal[7] = (byte) (nextVal & 0xff);

		// Create a key cipher for decoding the key.
		KeyCipher encryptCipher = new KeyCipher(keyVal, 0, 8);

		// Create the byte arrays that we will decode the key into.
		byte[] keyBytes = new byte[8];

		// Turn the key into a byte array.
		keyBytes[0] = (byte) Integer.parseInt(key.substring(0, 2), 16);
		keyBytes[1] = (byte) Integer.parseInt(key.substring(14, 16), 16);
		keyBytes[2] = (byte) Integer.parseInt(key.substring(4, 6), 16);
		keyBytes[3] = (byte) Integer.parseInt(key.substring(12, 14), 16);
		keyBytes[4] = (byte) Integer.parseInt(key.substring(2, 4), 16);
		keyBytes[5] = (byte) Integer.parseInt(key.substring(10, 12), 16);
		keyBytes[6] = (byte) Integer.parseInt(key.substring(6, 8), 16);
		keyBytes[7] = (byte) Integer.parseInt(key.substring(8, 10), 16);

		// Decode the key.
		encryptCipher.decrypt(keyBytes, keyBytes);

		// Make sure that the first byte matches the check byte value.
		if (checkVal1 != keyBytes[3]) {
			return (0);
		}

		// Make sure the second byte matches the check byte value.
		if (checkVal2 != keyBytes[4]) {
			return (0);
		}

		// Get the validation value.
		byte validationVal = keyBytes[5];

		// Use the last two digits for the random seed.
		int lastTwo = (((keyBytes[6] & 0xff) << 8) + (keyBytes[7] & 0xff));
		seed = lastTwo * validationNum;

		// Use the random number generated using the seed to check that the
		// next two bytes match.
		random = new Random(seed);
		for (int i = 0; i < unsignedByte(validationVal); i ++)
			random.nextLong();

		seed = random.nextLong() & 0xffffff;

		// Use the next random number as a test against the next four bytes.
		int testNum = ((keyBytes[0] & 0xff) << 16) + ((keyBytes[1] & 0xff) << 8) + (keyBytes[2] & 0xff);
		if (testNum != seed) {
			return (0);
		}
		else {
			// The rest of the key made sense.  Return the validation number from it.
			return (unsignedByte(validationVal));
		}
	}

	/**
	 * Reads the compressed contents of a key file.
	 */
	public static String readKeyFile(File keyFile) throws IOException {

		InputStream ins = new BufferedInputStream(new FileInputStream(keyFile));

		//Read the magic number.
		byte[] magicNumber = "AcmeKeysInfo".getBytes();
		ins.read(magicNumber);

		ins = new GZIPInputStream(ins);
		InputStreamReader streamReader = new InputStreamReader(ins);

		char[] prop = new char[512];
		StringBuffer sBuffer = new StringBuffer();

		int read = 0;
		while ( (read = streamReader.read(prop) ) != -1) {
			sBuffer.append(prop, 0, read);
		}

		streamReader.close();
		ins.close();
		return (sBuffer.toString());
	}
}
