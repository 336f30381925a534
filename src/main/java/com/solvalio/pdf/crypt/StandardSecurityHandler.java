package com.solvalio.pdf.crypt;

import com.solvalio.pdf.IPassword;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.PDFPermissions;
import com.solvalio.pdf.crypto.DigestBuilder;
import com.solvalio.pdf.crypto.KeyedTransform;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.pdf.util.LocalizedStrings;
import com.solvalio.pdf.util.PdfUtils;
import com.solvalio.license.LicenseValidator;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StandardSecurityHandler {
	private ContentCipher streamCipher;
	private ContentCipher stringCipher;
	private byte[] fileId;
	private PdfDictionary encryptDict;

	private static final String filterKey = "Filter"; //$NON-NLS-1$
	static final private PdfName standardFilter = new PdfName("Standard"); //$NON-NLS-1$

	private static final String versionKey = "V"; //$NON-NLS-1$
	private static final PdfNumber versionOne = new PdfNumber(1);
	private static final PdfNumber versionTwo = new PdfNumber(2);
	private static final PdfNumber versionFour = new PdfNumber(4);
	private static final PdfNumber versionFive = new PdfNumber(5);

	private static final String revisionKey = "R"; //$NON-NLS-1$
	private static final PdfNumber revisionTwo = new PdfNumber(2);
	private static final PdfNumber revisionThree = new PdfNumber(3);
	private static final PdfNumber revisionFour = new PdfNumber(4);
	private static final PdfNumber revisionFive = new PdfNumber(5);
	
	private static final String encryptMetadataKey = "EncryptMetadata"; //$NON-NLS-1$
	private static final String ownerEntryKey = "O";  //$NON-NLS-1$
	private static final String ownerKeyEntryKey = "OE";  //$NON-NLS-1$
	private static final String userEntryKey = "U";  //$NON-NLS-1$
	private static final String userKeyEntryKey = "UE";  //$NON-NLS-1$
	private static final String permissionsKey = "P"; //$NON-NLS-1$
	private static final String permsKey = "Perms"; //$NON-NLS-1$

	/* Key length is in bits and specifies the key length of the
	 * encryption algorithm.
	 */
	private static final String lengthKey = "Length"; //$NON-NLS-1$
	private static final PdfNumber keyLength40 = new PdfNumber(40);
	private static final PdfNumber keyLength128 = new PdfNumber(128);
	private static final PdfNumber keyLength256 = new PdfNumber(256);

	/* Keys for the crypt filter dictionary, used for versions greater that 3.
	 */
	private static final String cryptFiltersKey = "CF"; //$NON-NLS-1$
	private static final String cryptMethodKey = "CFM"; //$NON-NLS-1$
	private static final String streamFilterKey = "StmF"; //$NON-NLS-1$
	private static final String stringFilterKey = "StrF"; //$NON-NLS-1$

	private boolean authenticatedAsOwner;

	/* This is the padding required to encrypt or decrypt a document. */
	private final byte[] padding = {
			(byte)0x28, (byte)0xbf, (byte)0x4e, (byte)0x5e,
			(byte)0x4e, (byte)0x75, (byte)0x8a, (byte)0x41,
			(byte)0x64, (byte)0x00, (byte)0x4e, (byte)0x56,
			(byte)0xff, (byte)0xfa, (byte)0x01, (byte)0x08,
			(byte)0x2e, (byte)0x2e, (byte)0x00, (byte)0xb6,
			(byte)0xd0, (byte)0x68, (byte)0x3e, (byte)0x80,
			(byte)0x2f, (byte)0x0c, (byte)0xa9, (byte)0xfe,
			(byte)0x64, (byte)0x53, (byte)0x69, (byte)0x7a,
	};

	public StandardSecurityHandler (PdfDictionary encryptDict, IPassword password, byte[] fileId) throws PDFException {
		this.fileId = fileId;

		authenticatedAsOwner = false;

		this.encryptDict = encryptDict;

		/* Grab the length of the key. */
		PdfObject lengthObj = encryptDict.get(lengthKey);
		
		if (lengthObj != null && lengthObj.intValue() >= 256 && !isAes256Supported()) {
			throw new PDFException(LocalizedStrings.bundle.getString("Error256Encryption")); //$NON-NLS-1$
		}

		/*
		 * Determine what encryption filter is being used to encrypt the
		 * document. The filter is supposed to be a name "Standard". If it is
		 * not, then we do not know the filter. Otherwise drop into the
		 * if-block, perform authentication, and calculate the encryption and
		 * decryption keys.
		 */
		PdfObject filterName = encryptDict.get(filterKey);
		if (filterName.isName(standardFilter.getName())) {
			authenticate (password);
		} else {
			throw new PDFException(new StringBuffer ("Unsupported encryption filter: ").append(filterName.toString()) //$NON-NLS-1$
					.toString());
		}
	}

	public StandardSecurityHandler (String ownerPassword, String userPassword,
			PDFPermissions permissions, byte[] fileId, int revisionType) throws PDFException {
		encryptDict = new EncryptDictionary();
		authenticatedAsOwner = true;
		this.fileId = fileId;

		/* Set the permissions. */
		if (permissions == null)
			permissions = new PDFPermissions();

		/* have to have upper bytes set. */
		int permissionsFlag = permissions.getPermFlag() & ~3 | 0xfffff0c0;
		encryptDict.put(permissionsKey, new PdfNumber(permissionsFlag));

		/*
		 * Determine the revision. Revision type 0 uses RC4 with a 128-bit key.
		 */
		if (revisionType == 0) {
			encryptDict.put(versionKey, versionTwo);
			encryptDict.put(revisionKey, revisionThree);
			encryptDict.put(lengthKey, keyLength128);
		} else if (revisionType == 2) {
			/*
			 * Revision type 2 uses RC4 with a 40-bit key.
			 */
			encryptDict.put(versionKey, versionOne);
			encryptDict.put(revisionKey, revisionTwo);
			encryptDict.put(lengthKey, keyLength40);
		} else if (revisionType == 3) {
			encryptDict.put(versionKey, versionFive);
			encryptDict.put(revisionKey, revisionFive);
			encryptDict.put(lengthKey, keyLength256);
		} else {
			/*
			 * Other revision types use the crypt filter with a 128-bit key.
			 */
			encryptDict.put(versionKey, versionFour);
			encryptDict.put(revisionKey, revisionFour);
			encryptDict.put(lengthKey, keyLength128);
		}

		// Create filter parameter
		encryptDict.put(filterKey, standardFilter);

		/* Create the user and owner entries and generate the encryption key.
		 */
		byte[] key;
		if (revisionType == 2) {
			key = buildRev2Entries (ownerPassword, userPassword, permissionsFlag, this.fileId);
		} else if (revisionType == 3) {
			key = buildAes256Entries(ownerPassword, userPassword, permissionsFlag, this.fileId);
		} else {
			key = buildRev34Entries (ownerPassword, userPassword, permissionsFlag, this.fileId);
		}

		/* The last step is the creation of the stream and string ciphers; the AES
		 * revision types also get a crypt filter dictionary.
		 */
		if (revisionType == 1 || revisionType == 3) {
			int keyLen = 128;
			PdfName cryptMethod = new PdfName("AESV2"); //$NON-NLS-1$

			if (revisionType == 3) {
				keyLen = 256;
				cryptMethod = new PdfName("AESV3"); //$NON-NLS-1$
			}

			streamCipher = new AESCipher(keyLen, key, revisionType == 3);
			stringCipher = new AESCipher(keyLen, key, revisionType == 3);

			PdfName stdCFKey = new PdfName("StdCF"); //$NON-NLS-1$
			encryptDict.put(streamFilterKey, stdCFKey);
			encryptDict.put(stringFilterKey, stdCFKey);

			PdfDictionary stdFilter = new PdfDictionary();
			stdFilter.put(lengthKey, new PdfNumber(keyLen));
			stdFilter.put("AuthEvent", new PdfName("DocOpen")); //$NON-NLS-1$
			stdFilter.put(cryptMethodKey, cryptMethod);
			PdfDictionary cfDict = new PdfDictionary();
			cfDict.put("StdCF", stdFilter); //$NON-NLS-1$

			encryptDict.put(cryptFiltersKey, cfDict);
		} else {
			int keyLen = 40;
			if (revisionType != 2) {
				keyLen = 128;
			}

			streamCipher = new RC4Cipher(keyLen, key);
			stringCipher = streamCipher;
		}
	}

	private byte[] buildAes256Entries (String ownerPassword, String userPassword, int permissionsFlag, byte[] fileId) throws PDFException {
		try {
			SecureRandom r = new SecureRandom();

			byte[] fileEncryptionKey = new byte[32];
			r.nextBytes(fileEncryptionKey );

			// The first 8 bytes are the validation salt, the last 8 the key salt.
			byte[] userSalt = new byte[16];
			r.nextBytes(userSalt);

			byte[] userPwdBytes = toUtf8Password (userPassword);

			MessageDigest shaDigester = MessageDigest.getInstance("SHA-256");
			shaDigester.update(userPwdBytes);
			shaDigester.update(userSalt, 0, 8);

			byte[] shaDigest = shaDigester.digest();
			byte[] U = new byte[48];
			System.arraycopy(shaDigest, 0, U, 0, 32);
			System.arraycopy(userSalt, 0, U, 32, 16);
			encryptDict.put(userEntryKey, new PdfString(U, 1));

			shaDigester.reset();
			shaDigester.update(userPwdBytes);
			shaDigester.update(userSalt, 8, 8);
			byte[] userKey = shaDigester.digest();

			Cipher enc = Cipher.getInstance("AES/CBC/NoPadding");
			SecretKeySpec k = new SecretKeySpec(userKey, "AES");
			enc.init(Cipher.ENCRYPT_MODE, k, zeroIV);

			byte[] UE = enc.doFinal(fileEncryptionKey);
			encryptDict.put(userKeyEntryKey, new PdfString(UE, 1));

			// The first 8 bytes are the validation salt, the last 8 the key salt.
			byte[] ownerSalt = new byte[16];
			r.nextBytes(ownerSalt);
			byte[] ownerPwdBytes = toUtf8Password (ownerPassword);
			shaDigester.reset();
			shaDigester.update(ownerPwdBytes);
			shaDigester.update(ownerSalt, 0, 8);
			shaDigester.update(U);
			byte[] ownerHash = shaDigester.digest();

			byte[] O = new byte[48];
			System.arraycopy(ownerHash, 0, O, 0, 32);
			System.arraycopy(ownerSalt, 0, O, 32, 16);
			encryptDict.put(ownerEntryKey, new PdfString(O, 1));

			shaDigester.reset();
			shaDigester.update(ownerPwdBytes);
			shaDigester.update(ownerSalt, 8, 8);
			shaDigester.update(U);
			byte[] ownerKey = shaDigester.digest();

			enc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(ownerKey, "AES"), zeroIV);
			byte[] OE = enc.doFinal(fileEncryptionKey);
			encryptDict.put(ownerKeyEntryKey, new PdfString(OE, 1));

			byte[] permsBytes = new byte[16];
			permsBytes[0] = (byte) (permissionsFlag & 0xff);
			permsBytes[1] = (byte) ((permissionsFlag >> 8) & 0xff);
			permsBytes[2] = (byte) ((permissionsFlag >> 16) & 0xff);
			permsBytes[3] = (byte) ((permissionsFlag >> 24));
			permsBytes[4] = (byte) 0xff;
			permsBytes[5] = (byte) 0xff;
			permsBytes[6] = (byte) 0xff;
			permsBytes[7] = (byte) 0xff;
			permsBytes[8] = (byte) 'T';
			permsBytes[9] = (byte) 'a';
			permsBytes[10] = (byte) 'd';
			permsBytes[11] = (byte) 'b';

			enc = Cipher.getInstance("AES/ECB/NoPadding");
			k = new SecretKeySpec(fileEncryptionKey, "AES");
			enc.init(Cipher.ENCRYPT_MODE, k);

			byte[] permsCipherBytes = enc.doFinal(permsBytes);

			encryptDict.put(permsKey, new PdfString(permsCipherBytes, 1));

			return fileEncryptionKey;
		} catch (Throwable t) {
			LicenseValidator.logDebugException(t);
			throw new PDFException(t.getMessage(), t);
		}
	}

	private byte[] buildRev34Entries (String ownerPassword, String userPassword, int permissionsFlag,
            byte[] fileId) {
		/* In order to generate the owner key we start by padding the user and owner passwords.
		 * If they are less than 32 bytes in length then we will have to fill up the array. This
		 * will yield one array used to generate the owner key and another array to generate the
		 * userKey.
		 */
		byte[] ownerPwd = padding;
		if (ownerPassword != null) {
			ownerPwd = padTo32 (ownerPassword.getBytes(), padding);
		}

		byte[] userPwd = padding;
		if (userPassword != null) {
			userPwd = padTo32 (userPassword.getBytes(), padding);
		}

		DigestBuilder ownerDigester = new DigestBuilder();
		ownerDigester.update (ownerPwd);
		byte[] ownerKey = ownerDigester.digest();

		int keyLen = 16;
		int hashRounds = 50;

		ownerKey = hashRounds (ownerKey, keyLen, hashRounds);

		byte[] userEntry = new byte[32];
		KeyedTransform ownerCipher = new KeyedTransform(ownerKey, 0, keyLen);
		ownerCipher.process(userPwd, userEntry);
		userEntry = rc4KeyRounds (userEntry, ownerKey, keyLen, 19);

		encryptDict.put(ownerEntryKey, new PdfString(userEntry, 0));
		
		/*
		 * The encryption key is the digest of the padded user password, the owner entry,
		 * the permissions flag and the file ID, hashed in rounds.
		 */
		DigestBuilder keyDig = new DigestBuilder();
		keyDig.update(userPwd);
		keyDig.update(userEntry);

		/*
		 * We need to pump the permissions flag as a 32-bit integer into the
		 * digest as a low-order bytes first.
		 */
		keyDig.updateByte((byte) (permissionsFlag & 0xff));
		keyDig.updateByte((byte) ((permissionsFlag >> 8) & 0xff));
		keyDig.updateByte((byte) ((permissionsFlag >> 16) & 0xff));
		keyDig.updateByte((byte) ((permissionsFlag >> 24)));

		/* Finally we add in the fileID. */
		keyDig.update(this.fileId);

		byte[] encryptionKey = keyDig.digest();
		encryptionKey = hashRounds (encryptionKey, keyLen, hashRounds);

		/* The user entry is the digest of the padding and the file ID, encrypted
		 * with the encryption key over 20 RC4 passes.
		 */
		DigestBuilder uKey = new DigestBuilder();
		uKey.update(padding);
		uKey.update(this.fileId);

		byte[] uKeyEnc = new byte[16];
		KeyedTransform cipher = new KeyedTransform(encryptionKey, 0, keyLen);
		cipher.process(uKey.digest(), uKeyEnc);

		uKeyEnc = rc4KeyRounds (uKeyEnc, encryptionKey, keyLen, 19);

		/* The first 16 bytes of the user entry are the encrypted result, and the
		 * remaining bytes are random.
		 */
		userEntry  = new byte[32];
		SecureRandom rand = new SecureRandom();
		rand.nextBytes (userEntry);
		System.arraycopy(uKeyEnc, 0, userEntry, 0, 16);

		encryptDict.put(userEntryKey, new PdfString(userEntry, 0));

		return encryptionKey;
	}

	private byte[] buildRev2Entries (String ownerPassword, String userPassword, int permissionsFlag,
 byte[] fileId) {
		/* In order to generate the owner key we start by padding the user and owner passwords.
		 * If they are less than 32 bytes in length then we will have to fill up the array. This
		 * will yield one array used to generate the owner key and another array to generate the
		 * userKey.
		 */
		byte[] ownerPwd = padding;
		if (ownerPassword != null) {
			ownerPwd = padTo32 (ownerPassword.getBytes(), padding);
		}

		byte[] userPwd = padding;
		if (userPassword != null) {
			userPwd = padTo32 (userPassword.getBytes(), padding);
		}

		byte[] encryptionKey;

		DigestBuilder dig = new DigestBuilder();
		dig.update(ownerPwd);

		/* RC4 key length in bytes. */
		int keyLen = 5;

		byte[] ownerFilterKey = dig.digest();

		KeyedTransform oCipher = new KeyedTransform(ownerFilterKey, 0, keyLen);
		byte[] ownerKey = new byte[32];
		oCipher.process(userPwd, ownerKey);

		encryptDict.put(ownerEntryKey, new PdfString(ownerKey, 0));

		/*
		 * The encryption key is the digest of the padded user password, the owner entry,
		 * the permissions flag and the file ID.
		 */
		DigestBuilder keyDig = new DigestBuilder();
		keyDig.update(userPwd);
		keyDig.update(ownerKey);

		/*
		 * We need to pump the permissions flag as a 32-bit integer into the
		 * digest as a low-order bytes first.
		 */
		keyDig.updateByte((byte)(permissionsFlag & 0xff));
		keyDig.updateByte((byte)((permissionsFlag >> 8) & 0xff));
		keyDig.updateByte((byte)((permissionsFlag >> 16) & 0xff));
		keyDig.updateByte((byte)(permissionsFlag >> 24));

		/* Finally we add in the fileID. */
		keyDig.update(this.fileId);

		encryptionKey = keyDig.digest();

		/* The user entry is the padding encrypted with the encryption key.
		 */
		byte[] key = new byte[32];
		KeyedTransform cipher = new KeyedTransform(encryptionKey, 0, keyLen);
		cipher.process(padding, key);

		encryptDict.put(userEntryKey, new PdfString(key, 0));

		return encryptionKey;
	}

	private byte[] padPassword(String userPassword, byte[] padding) {
		if(userPassword == null) {
			return padding;
		} else {
			return padTo32(userPassword.getBytes(), padding);
		}
	}

	private byte[] padTo32(byte[] up, byte[] padding) {
		if (up.length >= 32) {
			return Arrays.copyOf(up, 32);
		} else {
			byte[] paddedPwd = new byte [32];
			System.arraycopy(up, 0, paddedPwd, 0, up.length);
			System.arraycopy(padding, 0, paddedPwd, up.length, 32 - up.length);
			return paddedPwd;
		}
	}

	/**
	 *
	 * @return true if need user password , false password is empty
	 * @throws PDFException
	 */
	public boolean requiresUserPassword () throws PDFException {
		byte[] key = authenticateUser (null);
		return key == null;
	}
	
	public boolean requiresPermissionsPassword () throws PDFException {
		byte[] key = deriveOwnerKey((String) null);
		return key == null;
	}
	
	public PDFPermissions getPermissions () throws PDFException {
		PDFPermissions perms = null;
		if (getRevision() >= 3) {
			perms = new PDFPermissions(getPermissionBits(), authenticatedAsOwner);
		} else {
			perms = new LegacyPermissions(getPermissionBits(), authenticatedAsOwner);
		}
		
		return perms;
	}

	public int getPermissionBits() throws PDFException {
		return PdfUtils.toInt(encryptDict.get(permissionsKey));
	}

	public int getRevision () throws PDFException {
		PdfObject revision = encryptDict.get(revisionKey);
		return PdfUtils.toInt(revision);
	}

	private void authenticate (IPassword password) throws PDFException {
		byte [] encryptionKey = authenticateUser(null);
		if (encryptionKey == null) {
			/*
			 * The document needs a password; without one it cannot be opened.
			 */
			if (password == null) {
				throw new PDFPermissionException (LocalizedStrings.bundle.getString("DocumentProtected")); //$NON-NLS-1$
			}

			/*
			 * Try each supplied password, first as the owner password and
			 * then as the user password.
			 */
			String[] ownerPwds = password.getPasswords();
			if (ownerPwds != null) {
				for (int i = 0; i < ownerPwds.length && encryptionKey == null; i++) {
					if (ownerPwds[i] != null && ownerPwds[i].length() > 0) {
						encryptionKey = deriveOwnerKey(ownerPwds[i]);
						authenticatedAsOwner = encryptionKey != null;

						if (encryptionKey == null)
							encryptionKey = authenticateUser(ownerPwds[i]);
					}
				}
			}

			if (encryptionKey == null) {
				throw new PDFException (LocalizedStrings.bundle.getString("InvalidPassword")); //$NON-NLS-1$
			}
		}

		/*
		 * Now we will set up the ciphers for the document. The number of bits
		 * must be read from the encryption dictionary.
		 */
		int keyBits = PdfUtils.toInt(encryptDict.lookup(lengthKey));
		if (keyBits == 0)
			keyBits = 40;

		int alg = PdfUtils.toInt(encryptDict.get(versionKey));

		// Initialize the security handler depending on the encryption algorithm
		// being used.
		if (alg == 1 || alg == 2) {
			useRc4Ciphers (keyBits, encryptionKey);
		} else if (alg >= 4) {
			configureCryptFilters (keyBits, encryptionKey);
		} else {
			throw new PDFException(new StringBuffer("Unknown encryption algorithm: ").append(alg).toString()); //$NON-NLS-1$
		}
	}

	final public boolean isAuthenticatedAsOwner() {
		return authenticatedAsOwner;
	}
	
	public void verifyPermissionsPassword(String ownerPassword) throws PDFException {
		if (requiresPermissionsPassword()) {
			if (ownerPassword == null) {
				throw new PDFPermissionException("Invalid permissions password.");
			}

			byte [] encryptionKey  = deriveOwnerKey(ownerPassword);
			if (encryptionKey == null) {
				throw new PDFPermissionException("Invalid permissions password.");
			}
		}
	}
	
	public boolean unlockPermissions (String ownerPassword) throws PDFException {
		if (requiresPermissionsPassword()) {
			if (ownerPassword == null)
				throw new PDFPermissionException("Invalid permissions password.");
			
			byte [] encryptionKey = deriveOwnerKey(ownerPassword);
			authenticatedAsOwner = encryptionKey != null;
		} else {
			return true;
		}
		
		return authenticatedAsOwner;
	}
	
	private byte[] deriveOwnerKey (String ownerPassword) throws PDFException {
		int revisionType = PdfUtils.toInt(encryptDict.get(revisionKey));

		if (revisionType >= 5) {
			return authenticateOwnerR6(ownerPassword);
		} else {
			return recoverKeyFromOwner(ownerPassword, revisionType);
		}
	}
	
	/*
	 * This method will use the owner password to persuade the algorithm to authenticate the user
	 * and decrypt correctly. It will return the encryption key used to encrypt the document, or 
	 * null if the recovery attempt failed (therefore, an incorrect owner password was provided.)
	 */
	private byte [] recoverKeyFromOwner (String ownerPassword, int revisionType) throws PDFException {
		// Total number of bytes for the key
		PdfObject keyLenNumber = encryptDict.lookup(lengthKey);
		int keyLen = PdfUtils.toInt(keyLenNumber) / 8;
		if (keyLen == 0)
			keyLen = 5;

		byte [] pwdBytes = padPassword(ownerPassword, padding);

		/*
		 * Generate an RC4 encryption key that will be used to decrypt the owner entry and recover
		 * the user password. The recovered user password is then checked like a user password.
		 */
		DigestBuilder digest = new DigestBuilder();
		digest.updateRange (pwdBytes, 0, 32);
		byte[] digestBytes = digest.digest();
		
		// Revision 3 and later hash the digest in rounds.
		if(revisionType >= 3) {
			digestBytes = hashRounds (digestBytes, keyLen, 50);
		}
		
		PdfString ownerStr = (PdfString) encryptDict.get(ownerEntryKey);
		
		byte[] ownerPwdBytes = ownerStr.getBytes();
		if(revisionType == 2) {
			KeyedTransform rc4 = new KeyedTransform (digestBytes, 0, keyLen);
			
			byte [] userPwd = new byte[ownerPwdBytes.length];
			rc4.process(ownerPwdBytes, userPwd);
			
			return checkUserKeyRev2 (userPwd);
		} else {
			byte[] userPsw = ownerPwdBytes.clone();

			// Revision 3 and later decrypt with 20 RC4 passes, the key XORed with 19 down to 0.
			for (int i = 19; i >= 0; i--) {
				byte [] loopKey = new byte[digestBytes.length];
				for (int j = 0; j < digestBytes.length; j++) {
					loopKey[j] = (byte) (digestBytes[j] ^ i);
					loopKey[j] &= 0xff;
				}
				
				KeyedTransform rc4 = new KeyedTransform (loopKey, 0, keyLen);
				rc4.process(userPsw, userPsw);		
			}

			return checkUserKeyRev3Plus(userPsw);
		}
	}
	
	public int getKeyLength() throws PDFException {
		int keyLen =  PdfUtils.toInt(encryptDict.lookup(lengthKey));
		if (keyLen == 0) {
			keyLen = 40;
		}
		
		return keyLen;
	}
	
	public void reserveHook (StandardSecurityHandler handler, int i, int j) {
		
	}
	
	/* Hashes the first keyLen bytes of the digest for the given number of rounds. */
	private byte [] hashRounds (byte[] digestBytes, int keyLen, int rounds) {
		for(int round = 0; round < rounds; round++) {
			DigestBuilder keyDig = new DigestBuilder();
			keyDig.updateRange(digestBytes, 0, keyLen);
			digestBytes = keyDig.digest();
		}
		
		return digestBytes;
	}
	
	private byte[] rc4KeyRounds (byte[] data, byte[] rc4key, int keyLen, int rounds) {
		byte [] keyData = new byte[data.length];
		System.arraycopy(data, 0, keyData, 0, data.length);
		for (int i = 1; i <= rounds; i++) {
			byte [] loopKey = new byte[rc4key.length];
			for (int j = 0; j < rc4key.length; j++) {
				loopKey[j] = (byte) (rc4key[j] ^ (byte) i);
				loopKey[j] &= 0xff;
			}
			
			KeyedTransform rc4 = new KeyedTransform (loopKey, 0, keyLen);
			rc4.process(keyData, keyData);
		}
		
		return keyData;
	}

	/*
	 * This method will authenticate the user password and return the encryption key
	 * that can be used to encrypt and decrypt a document, or it will return null
	 * if the password is not correct.
	 */
	private byte[] authenticateUser(String userPassword) throws PDFException {

		int revision = PdfUtils.toInt(encryptDict.get(revisionKey));
		if (revision >= 5) {
			return authenticateUserR6(userPassword);
		}
		
		/*
		 * The user key is generated from the user password. Therefore, if the user password is not
		 * set, it must be padding.
		 */
		byte[] userKey = padPassword (userPassword, padding);
		
		// Rev 3+ version uses iterative functions
		if (revision >= 3) {
			return checkUserKeyRev3Plus (userKey);
		} else {
			return checkUserKeyRev2(userKey);
		}
	}
	
	private byte[] checkUserKeyRev2 (byte[] userKey) throws PDFException {
		/* Algorithim 3.3 to authenticate a user password. We create a digest
		 * using the padded user password and the padded owner key stored in the
		 * encryption dictionary. In addition, add the permission flag, low-order
		 * byte first, and add in the default file ID.
		 */
		DigestBuilder dig = new DigestBuilder();
		byte[] padUser = padTo32(userKey, padding);		
		dig.updateRange(padUser, 0, 32);

		PdfString ownerKey = (PdfString)encryptDict.get(ownerEntryKey);
		byte[] padOwner = padTo32(ownerKey.getBytes(), padding);
		dig.update(padOwner);

		/*
		 * We need to pump in the permission flag, low order byte first.
		 */
		int permissionsFlagLocal = PdfUtils.toInt(encryptDict.get(permissionsKey));
		for (int i = 0; i < 4; i++) {
			dig.updateByte((byte) permissionsFlagLocal);
			permissionsFlagLocal >>>= 8;
		}

		/*
		 * Append the default file ID if it is present.
		 */
		if (this.fileId != null) {
			dig.update(this.fileId);
		}

		/*
		 * We can now finalize the digest and see if the UKey entry is the same
		 * in the encryption dictionary.
		 */
		byte[] encryptionKey = dig.digest();

		PdfString userStr = (PdfString) encryptDict.get(userEntryKey);

		byte[] userKeyStream = userStr.getBytes();
		byte[] userKeyResult = new byte[userKeyStream.length];

		/*
		 * Decrypt the user entry with the first five bytes of the key; the
		 * result must match the padding.
		 */
		KeyedTransform cipher = new KeyedTransform(encryptionKey, 0, 5);
		cipher.process(userKeyStream, userKeyResult);

		if (Arrays.equals(userKeyResult, padding)) {
			return encryptionKey;
		} else {
			return null;
		}
	}

	private byte [] checkUserKeyRev3Plus (byte[] key) throws PDFException {
		byte[] userKey = padTo32(key, padding);
		/* Algorithim 3.3 to authenticate a user password. We create a digest
		 * using the padded user password and the padded owner key stored in the
		 * encryption dictionary. In addition, add the permission flag, low-order
		 * byte first, and add in the default file ID.
		 */
		DigestBuilder dig = new DigestBuilder();
		dig.updateRange(userKey, 0, 32);
		
		PdfString ownerKey = (PdfString) encryptDict.get(ownerEntryKey);
		byte[] padOwner = padTo32(ownerKey.getBytes(), padding);
		dig.update(padOwner);

		/*
		 * We need to pump in the permission flag, low order byte first.
		 */
		int perms = PdfUtils.toInt(encryptDict.get(permissionsKey));
		for (int i = 0; i < 4; i++) {
			dig.updateByte((byte) (perms & 0xff));
			perms >>= 8;
		}

		if (fileId != null) {
			dig.update(fileId);
		}

		boolean encryptMetadata = true;

		/* If the EncryptMetadata entry is false, 0xffffffff is added to the digest.
		 */
		PdfBoolean meta = (PdfBoolean)encryptDict.get(encryptMetadataKey);
		if (meta != null) {
			encryptMetadata = meta.booleanValue();
		}
		if (!encryptMetadata) {
			dig.updateByte((byte) 0xff);
			dig.updateByte((byte) 0xff);
			dig.updateByte((byte) 0xff);
			dig.updateByte((byte) 0xff);
		}
	
		byte [] digestKey = dig.digest();
		
		// The RC4 key length in bytes comes from the Length entry.
		int keyLen =  PdfUtils.toInt(encryptDict.lookup(lengthKey));
		keyLen /= 8;
		if (keyLen == 0) {
			keyLen = 5;
		}
		
		int hashRounds = 50;
		
		byte[] hashedKey = hashRounds (digestKey, keyLen, hashRounds);
		byte[] rc4Key = new byte[keyLen];
		System.arraycopy(hashedKey, 0, rc4Key, 0, keyLen);
		
		DigestBuilder digest = new DigestBuilder();
		digest.update (padding);
		if (fileId != null) {
			digest.update(fileId);
		}
		
		byte[] cipherBytes = new byte[16];
		KeyedTransform transform = new KeyedTransform(rc4Key, 0, keyLen);
		transform.process (digest.digest(), cipherBytes);

		cipherBytes = rc4KeyRounds (cipherBytes, rc4Key, keyLen, 19); 
		
		PdfString uStr = (PdfString) encryptDict.get(userEntryKey);
		byte [] uKeyStream = uStr.getBytes();
		byte [] uKeyStream16 = new byte[16];
		System.arraycopy(uKeyStream, 0, uKeyStream16, 0, 16);
		
		/*
		 * Check to see if the encrypted pad phrase matches the first 16 bytes of the user entry.
		 */
		if (Arrays.equals(cipherBytes, uKeyStream16))
			return rc4Key;
		else
			return null;
	}

	private byte[] toUtf8Password(String userPassword) throws PDFException {
		try {
			/*
			 * The password is encoded as UTF-8 and truncated to 127 bytes.
			 */
			if (userPassword == null || userPassword.length() == 0) {
				return new byte[0];
			} else {
				byte[] pw = userPassword.getBytes("UTF8");//$NON-NLS-1$
				byte[] pwRes;
				if (pw.length > 127) {
					pwRes = new byte[127];
					System.arraycopy(pw, 0, pwRes, 0, 127);
					pw = pwRes;
				}

				return pw;
			}
		} catch (UnsupportedEncodingException e) {
			throw new PDFException("UTF-8 Encoding Not Available");
		}
	}

	private boolean bytesMatch(byte[] arr1, byte[] arr2, int length) {
		boolean match = true;
		for (int i = 0; i < length; i++) {
			if (arr1[i] != arr2[i]) {
				match = false;
				break;
			}
		}
		return match;
	}

	private byte[] authenticateOwnerR6(String ownerPassword) throws PDFException {
		try {
			byte[] pw = toUtf8Password(ownerPassword);
			byte[] ownerEntry = getBinaryEntry(encryptDict, ownerEntryKey, 48, false);
			if (ownerEntry == null) {
				return null;
			}

			byte[] ownerKeyEntry = getBinaryEntry(encryptDict, ownerKeyEntryKey, 32, true);
			if (ownerKeyEntry == null) {
				return null;
			}

			byte[] userEntry = getBinaryEntry(encryptDict, userEntryKey, 48, false);
			if (userEntry == null) {
				return null;
			}

			MessageDigest shaDigester = MessageDigest.getInstance("SHA-256");
			shaDigester.update(pw);
			shaDigester.update(ownerEntry, 32, 8);
			shaDigester.update(userEntry, 0, 48);
			byte[] ownerHash = shaDigester.digest();
			if (!bytesMatch(ownerHash, ownerEntry, 32)) {
				return null;
			}

			shaDigester.reset();
			shaDigester.update(pw);
			shaDigester.update(ownerEntry, 40, 8);
			shaDigester.update(userEntry, 0, 48);
			byte[] ownerKey = shaDigester.digest();

			Cipher enc = Cipher.getInstance("AES/CBC/NoPadding");
			SecretKeySpec k = new SecretKeySpec(ownerKey, "AES");
			enc.init(Cipher.DECRYPT_MODE, k, zeroIV);
			return enc.doFinal(ownerKeyEntry);
		} catch (Throwable t) {
			LicenseValidator.logDebugException(t);
			throw new PDFException(t.getMessage(), t);
		}
	}

	private byte[] authenticateUserR6(String userPassword) throws PDFException {
		try {
			byte[] pw = toUtf8Password(userPassword);
			byte[] userEntry = getBinaryEntry(encryptDict, userEntryKey, 48, false);
			if (userEntry == null) {
				return null;
			}

			byte[] userKeyEntry = getBinaryEntry(encryptDict, userKeyEntryKey, 32, true);
			if (userKeyEntry == null) {
				return null;
			}

			MessageDigest shaDigester = MessageDigest.getInstance("SHA-256");
			shaDigester.update(pw);
			shaDigester.update(userEntry, 32, 8);
			byte[] userHash = shaDigester.digest();
			if (!bytesMatch(userHash, userEntry, 32)) {
				return null;
			}

			shaDigester.reset();
			shaDigester.update(pw);
			shaDigester.update(userEntry, 40, 8);
			byte[] userKey = shaDigester.digest();

			Cipher enc = Cipher.getInstance("AES/CBC/NoPadding");
			SecretKeySpec k = new SecretKeySpec(userKey, "AES");
			enc.init(Cipher.DECRYPT_MODE, k, zeroIV);
			return enc.doFinal(userKeyEntry);
		} catch (Throwable t) {
			LicenseValidator.logDebugException(t);
			throw new PDFException(t.getMessage(), t);
		}
	}

	private byte[] getBinaryEntry(PdfDictionary dict, String entryKey, int minimumLength, boolean lengthMustMatchMin) throws PDFException {
		byte[] result = null;
		PdfObject entry = dict.get(entryKey);

		if (entry != null && entry instanceof PdfString) {
			PdfString entryString = (PdfString) entry;
			byte[] entryData = entryString.getBytes();
			if (lengthMustMatchMin == false || entryData.length == minimumLength) {
				if (entryData.length >= minimumLength) {
					result = entryData;
				}
			}
		}
		return result;
	}

	public ContentCipher getStreamCipher() {
		return streamCipher;
	}

	public ContentCipher getStringCipher() {
		return stringCipher;
	}

	private void useRc4Ciphers(int keyBits, byte[] encryptionKey) {
		streamCipher = new RC4Cipher(keyBits, encryptionKey);
		stringCipher = streamCipher;
	}

	private void configureCryptFilters(int keyBits, byte[] encryptionKey) throws PDFException {
		PdfDictionary filters = (PdfDictionary) encryptDict.get(cryptFiltersKey);
		if (filters == null) {
			throw new PDFException("Missing CF dictionary.");
		}

		streamCipher = createCipherForFilter (streamFilterKey, filters, encryptionKey);
		stringCipher = createCipherForFilter (stringFilterKey, filters, encryptionKey);
	}

	private ContentCipher createCipherForFilter(String filterEntry, PdfDictionary cryptFilters, byte[] encryptionKey) throws PDFException {
		PdfName filterName = (PdfName) encryptDict.get(filterEntry);
		if (filterName == null || filterName.getName().equalsIgnoreCase("Identity")) { //$NON-NLS-1$
			return new IdentityCipher();
		}

		PdfDictionary filterParams = (PdfDictionary) cryptFilters.get(filterName.getName());
		if (filterParams == null) {
			throw new PDFException(new StringBuffer("Missing filter dictionary: ").append(filterName.getName()).toString());  //$NON-NLS-1$
		}
		
		// A length of 16 or 32 is given in bytes, otherwise in bits; 0 means 128 bits.
		int keyLen = PdfUtils.toInt(filterParams.get(lengthKey));
		keyLen = keyLen == 0 ? 128 : ( keyLen == 16 ? 128 : (keyLen == 32 ? 256 : keyLen));
		
		PdfName cryptName = (PdfName) filterParams.get(cryptMethodKey);
		if (cryptName == null || cryptName.isName("None")) { //$NON-NLS-1$
			return new IdentityCipher();
		}

		ContentCipher cipher;
		if (cryptName.isName("V2")) { //$NON-NLS-1$
			cipher = new RC4Cipher(keyLen, encryptionKey);
		} else if (cryptName.isName("AESV2")) { //$NON-NLS-1$
			cipher = new AESCipher(keyLen, encryptionKey, false);
		} else if (cryptName.isName("AESV3")) { //$NON-NLS-1$
			cipher = new AESCipher(keyLen, encryptionKey, true);
		} else {
			throw new PDFException(new StringBuffer("Unrecognized encryption method: ").append(cryptName.getName()).toString()); //$NON-NLS-1$
		}

		return cipher;
	}

	public PdfDictionary getEncryptDict() {
		return encryptDict;
	}

	/**
	 * Lets a change of the document's security go ahead: accepted when the document was opened
	 * with the owner password or the given password is the owner password.
	 * 
	 * @throws PDFPermissionException
	 *             when the password is not the owner password
	 */
	public void authorize(String password) throws PDFException {
		if (authenticatedAsOwner) {
			return;
		}
		if (!unlockPermissions(password)) {
			throw new PDFPermissionException("Invalid permissions password."); //$NON-NLS-1$
		}
	}

	/**
	 * @return true when the password opens the document, as owner or as user password
	 */
	public boolean isPasswordValid(String password) throws PDFException {
		return deriveOwnerKey(password) != null || authenticateUser(password) != null;
	}

	/**
	 * @return true when strings or streams of the document are encrypted, that is when not
	 *         both crypt filters are Identity
	 */
	public boolean isEncrypted() throws PDFException {
		return !(streamCipher instanceof IdentityCipher && stringCipher instanceof IdentityCipher);
	}

	/**
	 * @return the number of signatures known to the security handler: the standard handler
	 *         knows none
	 */
	public int getSignatureCount() throws PDFException {
		return 0;
	}

	/**
	 * @return the name of the security handler, the Filter entry of the encryption dictionary
	 */
	public PdfName getSignerInfo() {
		PdfObject filter = encryptDict.getRaw(filterKey);
		if (filter instanceof PdfName) {
			return (PdfName) filter;
		}
		return standardFilter;
	}

	/**
	 * @return true when the document was opened with the owner password, which the owner of a
	 *         portable collection must give
	 */
	public boolean isCollectionOwnerAuthorized() throws PDFException {
		return authenticatedAsOwner;
	}

	private static final IvParameterSpec zeroIV = new IvParameterSpec(new byte[16]);

	public static boolean isAes256Supported() {
		try {
			KeyGenerator keygen = KeyGenerator.getInstance("AES");
			keygen.init(256);// Checks that a 256-bit AES key can be used.
			byte[] raw = keygen.generateKey().getEncoded();
			SecretKeySpec k = new SecretKeySpec(raw, "AES");
			Cipher.getInstance("AES").init(Cipher.ENCRYPT_MODE, k);
			return true;
		} catch (NoSuchAlgorithmException e) {
			if (LicenseValidator.isDebugEnabled()) {
				e.printStackTrace();
			}

		} catch (NoSuchPaddingException e) {
			if (LicenseValidator.isDebugEnabled()) {
				e.printStackTrace();
			}
		} catch (InvalidKeyException e) {
			if (LicenseValidator.isDebugEnabled()) {
				e.printStackTrace();
			}
		}

		return false;
	}
}
