package com.solvalio.viewer.font.source;

import com.solvalio.font.layout.metrics.StandardMetrics;

/**
 * Where the metrics of the viewer's fonts come from.
 */
public class FontSources {
	/**
	 * Same as StandardMetrics.defaultMetrics.
	 */
	public static StandardMetrics getFallback() {
		return StandardMetrics.defaultMetrics();
	}
}
