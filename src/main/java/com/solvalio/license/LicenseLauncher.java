package com.solvalio.license;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;

/**
 * Command-line key-request tool of a product. Without arguments it writes a key-request file, a
 * text file describing this computer (see {@link LicenseValidator#getSystemInfo()}), to the
 * current directory; with "-verify key" it prints whether a key is valid for the product. It
 * makes no key.
 */
public abstract class LicenseLauncher {

	/**
	 * Runs the tool.
	 * 
	 * @param args
	 *            command-line arguments: none, "-verify key", or "-out directory"
	 * @param productName
	 *            name and version of the product
	 * @param forLibrary
	 *            the product code keys are checked against
	 * @param keyRequestFile
	 *            name of the key-request file to write
	 * @param jarName
	 *            name of the product's jar file
	 */
	public void launch(String[] args, String productName, byte forLibrary, String keyRequestFile, String jarName) {
		File dir = new File("."); //$NON-NLS-1$
		for (int i = 0; args != null && i < args.length; i++) {
			String a = args[i];
			if ("-verify".equalsIgnoreCase(a) && i + 1 < args.length) { //$NON-NLS-1$
				LicenseValidator.printValidation(args[i + 1], forLibrary, productName);
				return;
			} else if ("-out".equalsIgnoreCase(a) && i + 1 < args.length) { //$NON-NLS-1$
				dir = new File(args[++i]);
			} else {
				printUsage(productName, jarName);
				return;
			}
		}
		writeKeyRequest(new File(dir, keyRequestFile), productName, forLibrary, jarName);
	}

	private void printUsage(String productName, String jarName) {
		System.out.println(productName);
		System.out.println("Usage:"); //$NON-NLS-1$
		System.out.println("  java -cp " + jarName + " <launcher class>                 writes the key-request file"); //$NON-NLS-1$ //$NON-NLS-2$
		System.out.println("  java -cp " + jarName + " <launcher class> -out <dir>      writes it to the given directory"); //$NON-NLS-1$ //$NON-NLS-2$
		System.out.println("  java -cp " + jarName + " <launcher class> -verify <key>   checks a key"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Writes the key-request file: the product and the description of this computer.
	 */
	protected void writeKeyRequest(File file, String productName, byte forLibrary, String jarName) {
		try {
			Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8"); //$NON-NLS-1$
			try {
				w.write("Product: " + productName + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
				w.write("Product Code: " + (forLibrary & 0xff) + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
				w.write("Jar: " + jarName + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
				w.write("Date: " + new Date() + "\n\n"); //$NON-NLS-1$ //$NON-NLS-2$
				w.write(LicenseValidator.getSystemInfo());
			} finally {
				w.close();
			}
			System.out.println("Key request written to " + file.getAbsolutePath()); //$NON-NLS-1$
		} catch (IOException e) {
			System.err.println("Could not write the key request " + file.getAbsolutePath() + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
