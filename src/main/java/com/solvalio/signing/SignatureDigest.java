package com.solvalio.signing;

import com.solvalio.pdf.SigningInformation;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * The detached PKCS#7 signature (adbe.pkcs7.detached) of the byte ranges of a signed document:
 * the ranges are hashed as they are fed in, and the hash is signed with the signer's key.
 */
public class SignatureDigest {
	private SigningInformation signingInfo;
	private String provider;
	private String hashAlgorithm;
	private boolean hasRSAdata;
	private String signatureAlgorithm;
	private DigestCalculator digest;
	private OutputStream digestStream;

	/**
	 * @param signingInfo
	 *            the signer's key and certificates
	 * @param provider
	 *            name of the security provider to use, or null for the default
	 * @param hashAlgorithm
	 *            the hash algorithm, for example "SHA1"
	 * @param hasRSAdata
	 *            true to include the RSA data of the content in the signature
	 * @throws GeneralSecurityException
	 *             when the hash algorithm or provider is not available
	 */
	public SignatureDigest(SigningInformation signingInfo, String provider, String hashAlgorithm, boolean hasRSAdata)
			throws GeneralSecurityException {
		this.signingInfo = signingInfo;
		this.provider = provider;
		this.hashAlgorithm = hashAlgorithm;
		this.hasRSAdata = hasRSAdata;
		String keyAlgorithm = signingInfo.getPrivateKey().getAlgorithm();
		signatureAlgorithm = hashAlgorithm.replace("-", "").toUpperCase() + "with" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ ("EC".equals(keyAlgorithm) ? "ECDSA" : keyAlgorithm); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			AlgorithmIdentifier digestId = new DefaultDigestAlgorithmIdentifierFinder()
					.find(new DefaultSignatureAlgorithmIdentifierFinder().find(signatureAlgorithm));
			JcaDigestCalculatorProviderBuilder digests = new JcaDigestCalculatorProviderBuilder();
			if (provider != null) {
				digests.setProvider(provider);
			}
			digest = digests.build().get(digestId);
			digestStream = digest.getOutputStream();
		} catch (IllegalArgumentException | OperatorCreationException e) {
			throw new GeneralSecurityException("Unsupported signature algorithm " + signatureAlgorithm, e); //$NON-NLS-1$
		}
	}

	/**
	 * Hashes more of the signed content.
	 */
	public void update(byte[] data, int offset, int length) {
		try {
			digestStream.write(data, offset, length);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the DER encoded PKCS#7 signature of the content hashed so far
	 */
	public byte[] getDigest() throws GeneralSecurityException {
		try {
			PrivateKey key = signingInfo.getPrivateKey();
			JcaContentSignerBuilder signers = new JcaContentSignerBuilder(signatureAlgorithm);
			if (provider != null) {
				signers.setProvider(provider);
			}
			ContentSigner signer = signers.build(key);

			// The content was hashed as it came: the generator is handed that hash and no content.
			DigestCalculatorProvider hashed = new DigestCalculatorProvider() {
				public DigestCalculator get(AlgorithmIdentifier id) {
					return digest;
				}
			};
			List<Certificate> chain = new ArrayList<Certificate>();
			for (Certificate c : signingInfo.getCertificateChain()) {
				chain.add(c);
			}
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(hashed).build(signer,
					(X509Certificate) signingInfo.getSignerCertificate()));
			gen.addCertificates(new JcaCertStore(chain));
			return gen.generate(new CMSAbsentContent(), false).getEncoded();
		} catch (OperatorCreationException | CMSException | IOException e) {
			throw new GeneralSecurityException("Cannot sign: " + e.getMessage(), e); //$NON-NLS-1$
		}
	}
}
