package com.solvalio.preflight.engine;

/**
 * Tests a document against a preflight profile.
 */
public class ProfileAnalyzer extends Preflighter {
}
