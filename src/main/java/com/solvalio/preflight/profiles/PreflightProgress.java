package com.solvalio.preflight.profiles;

import com.solvalio.preflight.config.ProgressMonitor;

/**
 * Receives the progress of the preflight of a document.
 */
public interface PreflightProgress extends ProgressMonitor {
}
