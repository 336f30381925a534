/*
 * Base for annotations carrying Contents text. Reads and writes go to the parent annotation when
 * one is set; otherwise they use this object's own field, mirrored into the dictionary.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.pdf.DocumentEvent;
import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.model.Page;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.pdf.util.PdfUtils;
import com.solvalio.pdf.ui.field.WidgetComponent;

public  abstract class ContentAnnotation extends Annotation {
	protected String contents;

	public ContentAnnotation(double resolution, DocumentContext documentContext) {
		super(resolution, documentContext);
	}

	public String getContents() {
		
		if (parent != null)
			return parent.getContents();
		return contents;
	}

	public void setContents(String contents) {
		// A set is forwarded only when the parent is also a ContentAnnotation; with any other
		// parent the value is dropped.
		if (parent != null) {
			if (parent instanceof ContentAnnotation)
				((ContentAnnotation) parent).setContents(contents);
		} else if (!PdfUtils.equalStrings(this.contents, contents)) {
			this.contents = contents;
			if (dictionary != null) {
				if (contents != null)
					dictionary.put("Contents", new PdfString(contents)); //$NON-NLS-1$
				else
					dictionary.remove("Contents"); //$NON-NLS-1$
			}
			
			if(getComponent() != null && getComponent() instanceof WidgetComponent){
	    		WidgetComponent compToUpdate = (WidgetComponent) getComponent();
				
				Page page = compToUpdate.getPage();
				if( page != null )
				{
					// The document listener receives the page index, so a view showing that page
					// can react to the new text.
					compToUpdate.getDocumentListener().documentChanged(new DocumentEvent(null, 12, page.getIndex(), this));
				}
	    	}
		}
	}
}
