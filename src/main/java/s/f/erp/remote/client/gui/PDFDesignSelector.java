/*
 * Builds one row for picking PDF designs of a single series: a bold series label in a fixed-size
 * box on the left and a check combo box of designs on the right. Callers read the checked designs
 * with getSelected and can pre-check some with setSelectedItems. The panel's accessible context is
 * the label's. The two listener methods only print their events, and the constructor registers
 * neither.
 */
package s.f.erp.remote.client.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.accessibility.AccessibleContext;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.japura.gui.CheckComboBox;
import org.japura.gui.model.ListCheckModel;

/**
 * Permite la seleccion multiple de diseños para un PDF
 */
public class PDFDesignSelector extends JPanel implements ActionListener,
	ChangeListener {

    CheckComboBox disenos;
    JLabel serieLabel;
    ListCheckModel model;
    
    /**
     * 
     * @param serie
     * 		Nombre de la serie
     * @param disenos
     * 		Lista de diseños
     */
    public PDFDesignSelector(String serie,  Object[] disenos,ListCheckModel model) {

	setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.gray));
	// With no model given, the combo box keeps its own default model, and the designs below are
	// added to that one instead.
	if(model!=null){
	    this.model = model;
	}
	serieLabel = new JLabel(serie);
	serieLabel.setText((serie != null) ? serie : "No se agrego Serie");
	// An empty series name is shown as a single space and any other name as given; the text set
	// here replaces the one from the line above.
	serieLabel.setText((serie.equals("")) ? " " : serie);
	serieLabel.setFont(new Font(serieLabel.getFont().getName(), Font.BOLD, serieLabel
		.getFont().getSize()));
	serieLabel.getAccessibleContext().setAccessibleName(serie);

	this.disenos = new CheckComboBox();
	if (this.model != null) {
	    this.disenos.setModel(this.model);
	}
	serieLabel.setLabelFor(this.disenos);
	this.disenos.setTextFor(CheckComboBox.CheckState.NONE, "Seleccione");
	this.disenos.setTextFor(CheckComboBox.CheckState.MULTIPLE, "Varios");
	this.disenos.setTextFor(CheckComboBox.CheckState.ALL, "Todo");

	// Designs are appended in array order after any entries a passed-in model already holds.
	for (Object design : disenos) {
	    this.disenos.getModel().addElement(design);
	}
	

	// Minimum, preferred and maximum size are all 150x30, so BoxLayout gives the label column the
	// same width whatever the series name's length.
	JPanel unitGroup = new JPanel() {
	    public Dimension getMinimumSize() {
		return getPreferredSize();
	    }

	    public Dimension getPreferredSize() {
		return new Dimension(150, 30);
	    }

	    public Dimension getMaximumSize() {
		return new Dimension(150, 30);
	    }
	};

	unitGroup.setLayout(new BoxLayout(unitGroup, BoxLayout.X_AXIS));
	unitGroup.setBorder(BorderFactory.createEmptyBorder(6, 0, 5, 5));

	unitGroup.add(serieLabel);

	JPanel chooserPanel = new JPanel();
	chooserPanel.setLayout(new BoxLayout(chooserPanel, BoxLayout.PAGE_AXIS));
	chooserPanel.add(this.disenos);
	// In this vertical box the strut only adds width, giving the chooser column at least 100
	// pixels.
	chooserPanel.add(Box.createHorizontalStrut(100));

	unitGroup.setOpaque(false);
	chooserPanel.setOpaque(false);
	setOpaque(false);

	BoxLayout layout = new BoxLayout(this, BoxLayout.LINE_AXIS);
	setLayout(layout);
	add(unitGroup);
	add(chooserPanel);
    }

    /**
     * Caps the row at 500x90 so a BoxLayout parent cannot stretch it further.
     */
    public Dimension getMaximumSize() {
	return new Dimension(500, 90);
    }

    public PDFDesignSelector(String serie,  Object[] disenos) {
	this(serie, disenos, null);
    }

    public void actionPerformed(ActionEvent e) {
	System.out.println("ActionPerformed" + e.toString());
    }

    /**
     * Retorna una lista de los diseños seleccionados
     * 
     * @return Lista de diseños seleccionados
     */
    public List<Object> getSelected() {
	// Reads the checked items from whichever model is currently set on the combo box.
	return disenos.getModel().getCheckeds();
    }

    @Override
    public AccessibleContext getAccessibleContext() {
        return serieLabel.getAccessibleContext();
    }
    /**
     * Seleccionar los elementos de la serie
     * @param items Lista de items selecc.
     */
    public void setSelectedItems(List<Object> items){
	// A null or empty list leaves the current checks as they are.
	if(items!=null && items.size()>0){
	    disenos.getModel().setCheck(items.toArray());
	}
    }
    
    /**
     * @return Nombre de la serie
     */
    public String getSerieValue(){
	// For an empty series this returns " " rather than "".
	return serieLabel.getText();
    }

    public void stateChanged(ChangeEvent e) {
	System.out.println("StateChangedEvent" + e.toString());
    }

}
