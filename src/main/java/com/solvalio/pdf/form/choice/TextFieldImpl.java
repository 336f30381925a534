/*
 * Exposes text field properties to scripts. The character limit maps to MaxLen, and each boolean
 * property maps to one bit of the field flags. Each getter tests its bit with a bitwise AND on
 * getFlags, and each setter passes the same constant to setFlag.
 */
package com.solvalio.pdf.form.choice;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.font.loader.FontLoader;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.scripting.context.FieldContext;

/**
 * A text field with the properties scripts read and set: character limit, comb, password, file
 * select, scrolling and spell checking.
 */
public class TextFieldImpl extends TextField {

	public TextFieldImpl(FormDocument formDoc, FormField parent, PdfDictionary fieldDict, FontLoader fontLoader, DocumentContext context, int objectNumber, int generation, FieldContext fieldContext) throws PDFException {
		super(formDoc, parent, fieldDict, fontLoader, context, objectNumber, generation, fieldContext);
	}

	/**
	 * Same as {@link #getMaxLen()}.
	 */
	public int getCharLimit() {
		return getMaxLen();
	}

	/**
	 * Same as {@link #setMaxLen(int)}.
	 */
	public void setCharLimit(int limit) {
		// Setting the limit goes through setMaxLen, so whatever that method does with the number
		// applies here too.
		setMaxLen(limit);
	}

	public void setComb(boolean comb) {
		// COMB_FLAG is 16777216, and isComb in TextField reads the same bit.
		setFlag(COMB_FLAG, comb);
	}

	public boolean isPassword() {
		// For example, flags 8192 or 12288 (multiline plus password) give true, while 4096 alone
		// gives false.
		return (getFlags() & PASSWORD_FLAG) != 0;
	}

	public void setPassword(boolean password) {
		setFlag(PASSWORD_FLAG, password);
	}

	public boolean isFileSelect() {
		return (getFlags() & FILE_SELECT_FLAG) != 0;
	}

	public void setFileSelect(boolean fileSelect) {
		setFlag(FILE_SELECT_FLAG, fileSelect);
	}

	public boolean isDoNotScroll() {
		// This is the inverse of isScrollEnabled in TextField, which tests the same bit for zero.
		return (getFlags() & DO_NOT_SCROLL_FLAG) != 0;
	}

	public void setDoNotScroll(boolean doNotScroll) {
		setFlag(DO_NOT_SCROLL_FLAG, doNotScroll);
	}

	public Boolean isDoNotSpellCheck() {
		// Unlike the other getters, this returns a boxed Boolean, and it is never null.
		return Boolean.valueOf((getFlags() & DO_NOT_SPELL_CHECK_FLAG) != 0);
	}

	public void setDoNotSpellCheck(boolean doNotSpellCheck) {
		setFlag(DO_NOT_SPELL_CHECK_FLAG, doNotSpellCheck);
	}
}
