/*
 * Reads id-to-name pairs of email designs from the "design" children of an emailDesigns element,
 * and MonitorConfig uses them for display and writes them back in serialize. A missing element
 * throws, entries whose id cannot be parsed are skipped, and the map is replaced only when at
 * least one entry loads.
 */
package s.f.erp.remote.client.config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Element;

import s.f.util.InvalidDataException;
import s.f.util.Utils;

public class PDFEmailDesignsConfig {
	/**
	 * Stays null until a load yields at least one design; serialize then writes an empty
	 * emailDesigns element.
	 */
	private Map<Long, String> pdfEmailDesigns = null;

	/**
	 * Logger
	 */
	private final Logger logger = Logger.getLogger(this.getClass());

	/**
	 * Carga los nombres de los diseños de email (solo para la interfaz grafica)
	 */
	@SuppressWarnings("unchecked")
	public void loadConfig(Element elPdfEmailDesigns) throws InvalidDataException {

		if (elPdfEmailDesigns == null) {
			final String msg = "No se encontró el elemento emailDesigns en la configuración";
			throw new InvalidDataException(msg);
		}

		Map<Long, String> designsConfig = new HashMap<Long, String>();

		List<Element> designs = elPdfEmailDesigns.getChildren("design");

		if (designs != null) {
			for (Element dData : designs) {
				String dName = Utils.cleanString(dData.getAttributeValue("name"));

				try {
					// A missing or non-numeric id throws here and only that entry is skipped; a
					// duplicate id keeps the last name read.
					Long dId = new Long(dData.getAttributeValue("id"));
					designsConfig.put(dId, dName);
				} catch (Exception e) {
					logger.debug("Error al cargar la configuración de diseños para emails, GUI", e);
				}
			}

			// An empty result leaves the previous map in place instead of clearing it.
			if (!designsConfig.isEmpty()) {
				this.pdfEmailDesigns = new HashMap<Long, String>();
				this.pdfEmailDesigns.putAll(designsConfig);
			}
		}
	}

	public void setPdfEmailDesigns(Map<Long, String> pdfEmailDesigns) {
		this.pdfEmailDesigns = pdfEmailDesigns;
	}

	public Map<Long, String> getPdfEmailDesigns() {
		return this.pdfEmailDesigns;
	}
}
