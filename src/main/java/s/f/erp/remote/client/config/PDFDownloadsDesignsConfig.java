package s.f.erp.remote.client.config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Element;

import s.f.util.InvalidDataException;
import s.f.util.Utils;

/**
 * Configuración para mostrar el nombre de los diseños de PDF en la interfaz
 * gráfica
 * 
 */
public class PDFDownloadsDesignsConfig {

	/**
	 * Nombres de los diseños de PDF
	 */
	Map<Long, String> designsConfig = null;

	/**
	 * Logger
	 */
	Logger logger = Logger.getLogger(this.getClass());

	/**
	 * Carga la configuración para los diseños que se mostrarán en la interfaz
	 * gráfica.
	 * 
	 * @param elPdfDesigns
	 *            EL nodo XML a cargar.
	 * @throws InvalidDataException
	 *             Si no existe el nodo XML.
	 */
	@SuppressWarnings("unchecked")
	public void loadConfig(Element elPdfDesigns) throws InvalidDataException {
		if (elPdfDesigns == null) {
			final String msg = "No se encontró el elemento pdfDesigns en la configuración";
			throw new InvalidDataException(msg);
		}

		Map<Long, String> designNames = new HashMap<Long, String>();

		List<Element> designs = elPdfDesigns.getChildren("design");

		if (designs != null) {

			for (Element dData : designs) {
				String dName = Utils.cleanString(dData.getAttributeValue("name"));

				try {
					Long desigId = new Long(dData.getAttributeValue("id"));
					designNames.put(desigId, dName);
				} catch (Exception e) {
					logger.debug(
							"Error al cargar la configuración de diseños para PDFs (información necesaria solamente para la interfaz gráfica)",
							e);
				}
			}
		}

		if (!designNames.isEmpty()) {
			designsConfig = new HashMap<Long, String>();
			designsConfig.putAll(designNames);
		}

	}

	public void setDesignsConfig(Map<Long, String> designsConfig) {
		this.designsConfig = designsConfig;
	}

	public Map<Long, String> getDesignsConfig() {
		return designsConfig;
	}

}
