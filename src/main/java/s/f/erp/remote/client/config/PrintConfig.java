package s.f.erp.remote.client.config;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.jdom.Element;

import s.f.util.InvalidDataException;
import s.f.util.Utils;

public class PrintConfig {

	private boolean automaticPrintEnabled = false;

	private String printerName = null;

	private PrintRequestAttributeSet printAttrs = null;

	/**
	 * Logger
	 */
	Logger log = Logger.getLogger(this.getClass());

	/**
	 * Carga la configuración de impresión.
	 * 
	 * @param elPrint
	 *            Elemento XML a cargar
	 * 
	 * @throws InvalidDataException
	 *             Si no existe el elemento XML
	 */
	public void loadConfig(Element elPrint) throws InvalidDataException {

		if (elPrint == null) {
			final String msg = "No se encontró el elemento printConfig en la configuración";
			throw new InvalidDataException(msg);
		}

		this.automaticPrintEnabled = Boolean.valueOf(elPrint.getAttributeValue("automaticPrintingEnabled"));
		this.printerName = Utils.cleanString(elPrint.getAttributeValue("printerName"));

		String attrs = Utils.cleanString(elPrint.getAttributeValue("attributeSet"));

		try {
			byte[] obj = null;
			if (!attrs.isEmpty()) {

				obj = Base64.decodeBase64(attrs.getBytes());

				ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(obj));

				Object o = ois.readObject();

				if (o instanceof PrintRequestAttributeSet) {
					this.printAttrs = (PrintRequestAttributeSet) o;
				}
			}
		} catch (IOException e) {
			log.debug("Error al cargar la configuración de impresión ", e);
		} catch (ClassNotFoundException e) {
			log.debug("Error al cargar la configuración de impresión ", e);
		}

	}

	/**
	 * Obtiene el nombre de la impresora que imprimirá de forma automática los
	 * documentos.
	 * 
	 * @return Nombre de la impresora a utilizar.
	 */
	public String getPrinterName() {
		return this.printerName;
	}

	public boolean isAutomaticPrintEnabled() {
		return this.automaticPrintEnabled;
	}

	/**
	 * @param automaticPrintEnabled
	 *            the automaticPrintEnabled to set
	 */
	public void setAutomaticPrintEnabled(boolean automaticPrintEnabled) {
		this.automaticPrintEnabled = automaticPrintEnabled;
	}

	/**
	 * @param printerName
	 *            the printerName to set
	 */
	public void setPrinterName(String printerName) {
		this.printerName = printerName;
	}

	/**
	 * @param attrs
	 *            los atributos de impresión a usar
	 */
	public void setPrintAttrs(PrintRequestAttributeSet attrs) {
		this.printAttrs = attrs;
	}

	/**
	 * @return the printAttrs, o un conjunto vacío si no hay ninguno
	 */
	public PrintRequestAttributeSet getPrintAttrs() {
		if (this.printAttrs != null)
			return printAttrs;

		return new HashPrintRequestAttributeSet();
	}

}
