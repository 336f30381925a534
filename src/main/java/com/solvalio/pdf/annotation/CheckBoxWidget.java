/*
 * Check-box form widget that shows itself through a CheckBoxComponent and exposes its field typed
 * as CheckBoxField; reset restores the field's default state or falls back to Off.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.pdf.acroform.field.CheckBoxField;
import com.solvalio.pdf.form.choice.FormField;
import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.form.CheckBox;
import com.solvalio.pdf.form.component.CheckBoxComponent;
import com.solvalio.pdf.util.StringUtil;
import com.solvalio.viewer.form.FormAdjuster;

import java.awt.geom.Point2D;

import javax.swing.JComponent;

public class CheckBoxWidget extends FormWidget implements CheckBox{

	public CheckBoxWidget(double angle, FormField bbox, DocumentContext context){
		super(angle,bbox,context);
	}
	
	
	public JComponent createComponent(Point2D aptOffset, FormAdjuster aFormAdjuster) {
		return new CheckBoxComponent(this, aptOffset, aFormAdjuster);
	}
	
	public void reset() {
		//check if we have a default value
		String sDefaultVal = getField().getDefaultValue();
		// The default is applied only when it is non-null and is one of the widget's state names;
		// otherwise the box is set to Off.
		if(sDefaultVal != null && StringUtil.contains(sDefaultVal,getStateNames())){
			setState(sDefaultVal);
		}else{
			setState("Off");
		}
		
		//redraw since we've changed state
		if (getComponent() != null)
			getComponent().repaint();
	}
	
	
	/**
	 * Throws ClassCastException if the inherited field is not a CheckBoxField.
	 */
	public CheckBoxField getField(){
		return (CheckBoxField)field;
	}
}
