package com.solvalio.pdf.content.operators;

/**
 * An operator that produces marks on the page (text, paths, XObjects). Operator visitors treat these
 * as the leaves of an operator list.
 */
public interface ResourceOperator extends PdfOperator {
}
