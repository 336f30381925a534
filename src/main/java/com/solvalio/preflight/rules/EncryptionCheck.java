package com.solvalio.preflight.rules;

import com.solvalio.preflight.report.DocumentData;
import com.solvalio.preflight.report.PreflightReport;

/**
 * An archived document is not encrypted: the trailer has no Encrypt entry.
 */
public class EncryptionCheck implements PreflightCheck {

	public void checkDocument (DocumentData data, PreflightReport report) {
		if (data.trailer.getRaw ("Encrypt") != null) { //$NON-NLS-1$
			report.addIssue ("Encryption", "The document is encrypted", -1); //$NON-NLS-1$
		}
	}
}
