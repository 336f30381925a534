/*
 * Builds a PDFDesignSelector over a model the test keeps, then checks that both designs show up in
 * that model and that a check added straight to the model is reported by getSelected.
 */
package s.f.erp.remote.client.gui;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.japura.gui.model.DefaultListCheckModel;
import org.junit.Test;

public class PDFDesignSelectorTest {
    @Test
    public void elModeloDadoLlevaLosDisenosYSusMarcas() throws Exception {
        DefaultListCheckModel modelo = new DefaultListCheckModel();
        PDFDesignSelector selector = new PDFDesignSelector("A", new Object[] {"Carta", "Ticket"}, modelo);

        modelo.addCheck("Ticket");

        assertEquals(2, modelo.getSize());
        assertEquals(Arrays.asList("Ticket"), selector.getSelected());
    }
}
