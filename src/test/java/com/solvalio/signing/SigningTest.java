/*
 * Makes an RSA key and a self-signed certificate, signs a blank one-page pdfbox document through
 * SecureDocument, and checks the signature twice. pdfbox and Bouncy Castle verify it from the raw
 * saved bytes, and SecureDocument reads the signature back from the reopened file.
 */
package com.solvalio.signing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.solvalio.pdf.SigningInformation;
import com.solvalio.pdf.form.SignatureField;
import com.solvalio.secure.SecureDocument;

import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

/**
 * Signing a document made by pdfbox with a key and certificate made in the test.
 */
public class SigningTest {

	@Test
	public void signedDocumentVerifiesAndListsItsSignature() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair keys = kpg.generateKeyPair();
		X500Name subject = new X500Name("CN=Ana Signer, O=Solvalio, C=MX");
		Date now = new Date();
		// Subject and issuer are the same name, the serial is 1, and the certificate is signed
		// with SHA256withRSA. It is valid from one minute before now to one day after, so the
		// signing time falls inside its validity.
		X509CertificateHolder holder = new JcaX509v3CertificateBuilder(subject, BigInteger.ONE,
				new Date(now.getTime() - 60000), new Date(now.getTime() + 86400000L), subject, keys.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()));
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(holder);

		byte[] original;
		try (PDDocument d = new PDDocument()) {
			d.addPage(new PDPage());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			d.save(out);
			original = out.toByteArray();
		}

		SecureDocument doc = new SecureDocument(new ByteArrayInputStream(original), null);
		// The field goes on the first page (index 0). sign() fills in the field, and saveDocument
		// writes the signed file.
		SignatureField field = doc.createSignatureField(0, "Signature1", new Rectangle2D.Double(50, 50, 200, 60));
		doc.sign(field, new SigningInformation(keys.getPrivate(), new Certificate[] { cert }, "Approval", "Monterrey",
				"ana@example.com"));
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		doc.saveDocument(saved);
		byte[] signed = saved.toByteArray();

		try (PDDocument d = Loader.loadPDF(signed)) {
			PDSignature sig = d.getLastSignatureDictionary();
			// ByteRange is [start1, length1, start2, length2]. Starting at 0 and ending at the
			// file length means the signed ranges cover the whole file except the /Contents gap.
			int[] range = sig.getByteRange();
			assertEquals(0, range[0]);
			assertEquals(signed.length, range[2] + range[3]);
			// /Contents is zero-padded after the DER signature
			CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(sig.getSignedContent(signed)),
					ContentInfo.getInstance(new ASN1InputStream(sig.getContents(signed)).readObject()));
			SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
			assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
			// The first argument is only the failure message; the digest algorithm OID must equal
			// SHA-256's OID.
			assertEquals("SHA-256", "2.16.840.1.101.3.4.2.1", signer.getDigestAlgOID());
		}

		SecureDocument reopened = new SecureDocument(new ByteArrayInputStream(signed), null);
		assertTrue(reopened.hasSignatures());
		Vector sigs = reopened.getSignatures();
		assertEquals(1, sigs.size());
		SignatureField f = (SignatureField) sigs.get(0);
		// SignatureInfo exposes the reason and location given to SigningInformation. The signing
		// date must lie within 120000 ms (two minutes) of the time taken before signing.
		SignatureInfo info = f.getSignatureInfo();
		assertEquals("Approval", info.reason);
		assertEquals("Monterrey", info.location);
		assertNotNull(info.date);
		assertTrue(Math.abs(info.date.getTime() - now.getTime()) < 120000);
		// The signer name is the common name from the certificate subject, not the full
		// distinguished name.
		assertEquals("Ana Signer", f.getSignerName());
	}
}
