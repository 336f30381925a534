package s.f.erp.remote.client.gui;

import java.awt.Frame;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import s.f.erp.remote.client.config.Modalidad;

/**
 * Prompt for a monitor name plus a Modalidad, with one button per Modalidad value. Callers read
 * getText and getSelectedMode after the dialog is hidden. It is hidden, not disposed, so disposing
 * is left to the caller.
 */
public class JPanelMonitorNameSelector extends JDialog implements ActionListener, PropertyChangeListener {

    private String inputValue = null;

    private JTextField textField = null;

    private Modalidad selectedMod=null;
    private JOptionPane optionPane = null;
    
    /**
     * 
     * @param owner
     * 		El JDialog que envia esta instancia
     * @param title
     * 		El titulo del JDialog
     * @param mensaje
     * 		El mensaje a mostrar en el dialog
     * @param initialValue
     * 		Nombre de monitor predeterminado
     */
    public JPanelMonitorNameSelector(JDialog owner, String title, String mensaje, String initialValue) {
	super(owner, title, true);
	init(mensaje, initialValue);
    }

    /**
     * 
     * @param owner
     * 		El JFrame que envia esta instancia
     * @param title
     * 		El titulo del JDialog
     * @param mensaje
     * 		El mensaje a mostrar en el dialog
     * @param initialValue
     * 		Nombre de monitor predeterminado
     */
    public JPanelMonitorNameSelector(Frame owner, String title, boolean modal, String mensaje, String initialValue) {
	super(owner, title, modal);
	init(mensaje, initialValue);
    }

    private void init(String mensaje, String initialValue) {
	this.textField = new JTextField(20);
	this.textField.setText(initialValue);

	Object[] array = { mensaje, textField };

	Modalidad[] options = Modalidad.values();

	// Because options are given, the buttons show the Modalidad values and YES_NO_OPTION does not
	// decide them.
	optionPane = new JOptionPane(array, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null, options,Modalidad.GENERAR);

	// Make this dialog display it.
	setContentPane(optionPane);

	// Handle window closing correctly.
	setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
	
	addWindowListener(new WindowAdapter() {
	    @Override
	    public void windowClosing(WindowEvent we) {
		/*
		 * Instead of directly closing the window, we're going
		 * to change the JOptionPane's value property.
		 */
		JPanelMonitorNameSelector.this.optionPane.setValue(Integer
		    .valueOf(JOptionPane.CLOSED_OPTION));
	    }
	});

	// Ensure the text field always gets the first focus.
	addComponentListener(new ComponentAdapter() {
	    @Override
	    public void componentShown(ComponentEvent ce) {
		JPanelMonitorNameSelector.this.textField.requestFocus();
	    }
	});

	// Register an event handler that reacts to option pane state changes.
	optionPane.addPropertyChangeListener(this);

	// Register an event handler that reacts to text field state changes.
	textField.addActionListener(this);
    }

    public String getText() {
	return inputValue;
    }

    /**
     * This method handles events from the text field.
     */
    public void actionPerformed(java.awt.event.ActionEvent e) {
	// Enter in the text field counts as picking the pane's initial value, Modalidad.GENERAR.
	propertyChange(new PropertyChangeEvent(e.getSource(),
		"inputValue", JOptionPane.UNINITIALIZED_VALUE,
		optionPane.getInitialValue()));
    }

    /**
     * This method handles events from the text field and the option pane.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
	String prop = evt.getPropertyName();

	// The isVisible check drops events that arrive after closeProperly has hidden the dialog.
	if (isVisible()
		&& (evt.getSource() == optionPane || evt.getSource() == textField)
		&& ("value".equals(prop) || "inputValue".equals(prop))) {
	    Object value = evt.getNewValue();
	    if (value == JOptionPane.UNINITIALIZED_VALUE) {
		// ignore reset
		return;
	    }

	    // Reset the JOptionPane's value.
	    // If you don't do this, then if the user
	    // presses the same button next time, no
	    // property change event will be fired.
	    optionPane.setValue(
		    JOptionPane.UNINITIALIZED_VALUE);
	    // se resuelve al cliente qué modalidad seleccionó
	    if(value instanceof Modalidad){
		selectedMod = (Modalidad)value;
	    }
	    String textoIngresado = textField.getText();
	    // we're done; clear and dismiss the dialog
	    int buttonPressed = -1;
	    if(value instanceof Integer){
		buttonPressed = (((Integer) value).intValue());
	    }
	    // JOptionPane.CLOSED_OPTION is -1, the same as the default of buttonPressed. So a
	    // Modalidad button, Enter in the text field and closing the window all accept the input.
	    // An Integer other than -1, or a Modalidad button or Enter with an empty name, shows the
	    // warning instead.
	    if (buttonPressed == JOptionPane.CLOSED_OPTION
		    && !(value instanceof Modalidad && textoIngresado.isEmpty())) {
		// text was validated
		this.inputValue = textField.getText();
		closeProperly();
	    } else {
		// text was invalid
		JOptionPane.showMessageDialog(this, "Debe ingresar un nombre para identificar el monitor");
	    }
	}
    }

    /**
     * This stays null if the window is closed before any Modalidad button or Enter.
     */
    public Modalidad getSelectedMode(){
	return selectedMod;
    }
    
    private void closeProperly() {
	// inputValue was copied before this, so clearing the field does not change what getText
	// returns.
	textField.setText(null);
	setVisible(false);
    }

    /**
     * Testeo
     * @param args
     */
    public static void main(String[] args) {
	// Creamos un JFrame y una ventana
	JFrame f = new JFrame();

	String title = "Seleccione la modalidad y nombre de este monitor";

	JPanelMonitorNameSelector tf = new JPanelMonitorNameSelector(f,title,true,
		"Monitor1", "initialValue");
	tf.pack();

	tf.setLocationRelativeTo(f);
	tf.setVisible(true);

	String text = tf.getText();
	System.out.println((text == null) ? "null" : text);

	f.dispose();
    }

}
