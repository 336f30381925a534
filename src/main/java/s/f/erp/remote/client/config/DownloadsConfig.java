package s.f.erp.remote.client.config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Element;

import s.f.erp.remote.client.utils.ERPFileUtils;
import s.f.util.InvalidDataException;
import s.f.util.Utils;

/**
 * Configuraciones para descarga de PDF's o XML's
 *
 */
public class DownloadsConfig implements ERPClientConfigElement {

    //Bandera para activar o desactivar la funcionalidad de descarga de PDF's
    private boolean downloadPDF = false;
    //Bandera para activar o desactivar la funcionalidad de descarga de XML's
    private boolean downloadXML = false;
    //Derivado directamente de la bandera de <downloads allowed>; activa y desactiva TODA la funcionalidad
    private boolean downloadAllowed = false;
    //Flag para sobreescribir los archivos previamente generados
    private boolean reDownloadFiles = false;
    //Path del directorio de descargas
    private File downloadsDir = null;
    //Diseño por default para las series que no tangan uno especificado en su configuración
    private Long disenoDefault = null;
    //Mapa con información de series y diseños especificados para la descarga de PDF
    private Map<String, List<Long>> pdfSeries = null;
    //Logger para esta clase
    private final Logger logger = Logger.getLogger(DownloadsConfig.class);

    /**
     * Reads the <downloads> element. Nothing else is read unless allowed is "true". In that case
     * every flag keeps its current value, which is false on a fresh object.
     */
    public void loadConfig(Element elDownloads) throws InvalidDataException {

        // Boolean.valueOf is true only for "true" in any case. A missing or misspelled attribute
        // turns the whole feature off.
        downloadAllowed = elDownloads != null && Boolean.valueOf(elDownloads.getAttributeValue("allowed"));

        if (downloadAllowed) {

            String auxDisenoDefault = Utils.cleanString(elDownloads.getAttributeValue("design"));
            String downloadTypes = Utils.cleanString(elDownloads.getAttributeValue("types"));
            String downloadDir = Utils.cleanString(elDownloads.getAttributeValue("directory"));

            //Verificar si es necesario crear el directorio de descargas o verificar si existe
            try {
                downloadsDir = ERPFileUtils.getDirIfValid(downloadDir);

            } catch (InvalidDataException e) {
                // Only the cause's message is kept. The "directory | " prefix names the attribute
                // that failed.
                throw new InvalidDataException("directory | No se pudo obtener el directorio de descargas " + e.getMessage());
            }

            /*
             * Solo si se tiene un directorio destino para descargas se activa la funcionalidad de descarga
             * los archivos
             * NOTA: se permite que las cadenas de texto que identifican el tipo de archivo a descargar NO vengan en
             * mayúsculas, puede ser indistinto el caso.
             */
            if (downloadsDir != null && downloadTypes.length() > 0) {

                //Bandera para descargar XML
                downloadXML = downloadTypes.toUpperCase().contains("XML");

                //Bandera para descargar PDF
                downloadPDF = downloadTypes.toUpperCase().contains("PDF");

                //Verificar si se va a permitir sobreescribir los archivos en caso de que se deban descargar
                //nuevamente archivos que ya han sido descargados.
                String strReDownloadFiles = Utils.cleanString(elDownloads.getAttributeValue("reDownload"));
                // reDownload is only read when the directory and types are usable. Otherwise it
                // keeps its previous value.
                reDownloadFiles = Boolean.parseBoolean(strReDownloadFiles);
                if (reDownloadFiles) {
                    logger.info("Se descargarán los archivos previamente generados, sobreescribiendo los anteriores.");
                }

                //Leer configuración de downloads para archvivos PDF en series asignadas
                if (downloadPDF) {

                    logger.debug("Cargando configuración de diseños para descarga de PDF");

                    //Obtener en que diseño se van a descargar los archivos PDF
                    try {
                        // An unparsable design only logs a warning. disenoDefault keeps its
                        // previous value (null on a fresh object) and PDF stays enabled.
                        disenoDefault = Long.valueOf(auxDisenoDefault);
                        logger.info("El diseño predeterminado es " + auxDisenoDefault);

                    } catch (NumberFormatException e) {
                        logger.warn("El diseño por default para descarga de PDF's no pudo ser interpretado: "
                                + auxDisenoDefault);
                    }

                    //Leer diseños asignados a cada serie
                    List<Element> seriesToDownload = elDownloads.getChildren("serie");

                    logger.debug("Leyendo información para descarga de diseño diferente por cada serie");
                    try {
                        // readSeries throws when there are no <serie> children. In that case
                        // pdfSeries keeps its previous value (null on a fresh object) and only the
                        // default design is left.
                        pdfSeries = readSeries(seriesToDownload);

                    } catch (InvalidDataException e) {

                        logger.debug("Hubo problemas al leer series y diseños para descarga de PDF's", e);
                        //Verificar que si se tiene un diseño por default para las series.
                        if (auxDisenoDefault != null && auxDisenoDefault.length() > 0) {
                            logger.info("Se usará diseño por default: " + auxDisenoDefault);
                        } else {
                            logger.warn("Error al cargar configuracion de diseñs por cada serie y no se cuenta con un diseño predeterminado, se desactivará la descarga de PDF's");

                            //Si las series no se pudieron configurar manualmente y no hay diseño por default se desactiva
                            //la descarga de PDF's
                            downloadPDF = false;
                        }
                    }
                }//fin Leer PDF's

            } else if (downloadAllowed) {
                logger.warn("Característica de descarga de archivos activada sin embargo, no se tiene un directorio "
                        + "válido para descarga o falta definir los tipos de archivo a descargar.");
            }

            if (downloadsDir != null) {
                logger.info("Los archivos descargados se almacenarán en " + downloadsDir);
            } else {
                logger.info("Característica de descarga de archivos NO activada");
            }
        }

        logger.info(
                downloadXML ? "Característica de descarga de XML's activada." : "Característica de descarga de XML's NO activada.");

        logger.info(
                downloadPDF ? "Característica de descarga de PDF's activada" : "Característica de descarga de PDF's NO activada");
    }

    /**
     * Mapa con información de series y diseños especificados para la descarga de PDF
     * @return Un mapa con los diseños asignados a cada serie
     */
    public Map<String, List<Long>> getAllPDFSeries() {
        // Returns the stored map itself, not a copy. It is null when no series were loaded.
        return pdfSeries;
    }

    /**
     * Diseños asignados a una serie. En caso de que la serie no tenga ninguno asignado se obtiene una
     * lista vacía. NO null.
     *
     * @param serie La serie a la que se le buscará el diseño para descargar el PDF del comprobante
     * @return La lista de diseños asignados a la serie indicada
     */
    public List<Long> getDesignsBySerie(String serie) {
        // A fresh list each call, so callers can change it without touching pdfSeries.
        List<Long> disenos = new ArrayList<Long>();

        if (serie != null && pdfSeries != null && pdfSeries.containsKey(serie)) {
            disenos.addAll(pdfSeries.get(serie));
        }

        return disenos;
    }

    /**
     * Diseño predeterminado a usar para la descarga de PDF's
     * @return El diseño predeterminado para la descarga de PDF's
     */
    public Long getDisenoDefault() {
        return disenoDefault;
    }

    /**
     * Directorio de descargas
     * @return El directorio en donde se almacenarán los comprobantes descargados
     */
    public File getDownloadDir() {
        return downloadsDir;
    }

    /**
     * Bandera para addministrar la descarga de XML de comprobantes timbrados &lt;downloads types="xml|pdf"&gt;
     * @return true si se debe descargar el XML timbrado
     */
    public boolean isDownloadXMLAllowed() {
        return downloadXML;
    }

    /**
     * Bandera para addministrar la descarga de PDF de comprobantes timbrados &lt;downloads types="xml|pdf"&gt;
     * @return true si se debe descargar el PDF del comprobante timbrado
     */
    public boolean isDownloadPDFAllowed() {
        return downloadPDF;
    }

    /**
     * Esta bandera verifica si la característica de descargar archivos, al final, si se ejecutará.
     * <br>downloadAllowed = &lt;downloads allowed="true"&gt;
     * <br>Debe ser verdadero para que se proceda a verificar las otras banderas que dependen de la descarga de archivos.
     *
     * @return la bandera que indica si se harán las descargas, o no.
     */
    public boolean isDownloadsAllowed() {
        return downloadAllowed;
    }

    /**
     * Flag para sobreescribir los archivos previamente generados
     * @return Verdadero si se van a descargar nuevamente los archivos, sobreescribiendo los previamente generados
     */
    public boolean isReDownloadFiles() {
        return reDownloadFiles;
    }

    public void setReDownloadFiles(boolean reDownloadFiles) {
        this.reDownloadFiles = reDownloadFiles;
    }

    public void setDisenoDefault(Long disenoDefault) {
        this.disenoDefault = disenoDefault;
    }

    public void setDownloadAllowed(boolean downloadAllowed) {
        this.downloadAllowed = downloadAllowed;
    }

    public void setDownloadPDF(boolean downloadPDF) {
        this.downloadPDF = downloadPDF;
    }

    public void setDownloadXML(boolean downloadXML) {
        this.downloadXML = downloadXML;
    }

    public void setDownloadsDir(File downloadsDir) {
        this.downloadsDir = downloadsDir;
    }

    public void setPdfSeries(Map<String, List<Long>> pdfSeries) {
        this.pdfSeries = pdfSeries;
    }

    /**
     * Leer información de las series definidas en la configuración y el diseño a usar configurado para cada una.
     *
     * @param series La lista de series definidas en la configuración
     *
     * @return Un mapa con información de series y sus respectivos diseños
     *
     * @throws InvalidDataException Si no hay series para leer o falla la lectura de alguna
     */
    private Map readSeries(List<Element> series) throws InvalidDataException {
        if (series == null || series.isEmpty()) {
            throw new InvalidDataException("No hay series para leer");
        }

        //Estructura que contendra información importante con la que trabaja el cliente
        Map<String, List<Long>> seriesConfig = new HashMap<String, List<Long>>();

        for (Element sData : series) {

            List<Long> disenos = new ArrayList<Long>();
            String serieName = Utils.cleanString(sData.getAttributeValue("name"));

            try {
                //Leer registro de diseño
                try {
                    // A missing attribute also lands in the catch, because new Long(null) throws
                    // NumberFormatException. It is logged the same way as a non-numeric value.
                    Long d = new Long(sData.getAttributeValue("design"));
                    disenos.add(d);

                    logger.info(String.format("Se asocia el diseño \"%d\" a la serie \"%s\".", d, serieName), null);
                } catch (Exception e) {
                    logger.debug("No se encontró atributo design para elemento <serie> para la serie: " + serieName,
                            null);
                }

                List<Element> designsList = sData.getChildren("design");
                if (!designsList.isEmpty()) {
                    logger.debug("Cargando configuración de diferentes diseños por serie.");

                    for (Element sDesign : designsList) {
                        String designId = sDesign.getAttributeValue("id");

                        try {
                            Long rid = new Long(designId);
                            disenos.add(rid);
                            logger.info(String.format(
                                    "Se descargaran Comprobantes en PDF de la serie:\"%s\" con diseño:\"%d\"", serieName,
                                    rid));
                        } catch (Exception e) {
                            logger.debug(
                                    "Error al obtener el valor del atributo \"id\" del elemento <design> para la serie: " + serieName);
                            logger.warn("No se encontró un diseño válido para la serie: " + serieName, null);
                        }
                    }
                }

                // A repeated serie name replaces the earlier entry. A serie with no valid design
                // is still stored, with an empty list.
                seriesConfig.put(serieName, disenos);

            } catch (Exception e) {
                throw new InvalidDataException(String.format(
                        "Error al cargar la configuración de diseño para la serie \"%s\" ", serieName));
            }
        }

        return seriesConfig;
    }

    /**
     * <p>
     * Implementacion de serializacion de un objeto de configuración <code>ERPClientConfigElement</code>.</p>
     * <p>
     * Se retornan los datos de configuración actuales.</p>
     */
    @Override
    public Element serialize() {

        Element download = new Element("download");
        /*
         * Solo en caso de que se haya activado la descarga de archivos se capturan los datos para ser reescritos
         * en el archivo
         */
        if (downloadAllowed) {

            // Requires downloadsDir to be non-null whenever downloadAllowed is true.
            // setDownloadAllowed(true) alone does not guarantee this.
            download.setAttribute("directory", this.downloadsDir.getAbsolutePath());

            Attribute types = new Attribute("types", "");
            String typesValue = "";
            // Resulting types: XML and PDF give "XML,PDF", XML only gives "XML,", PDF only gives
            // "PDF", neither gives "". Loading matches by substring, so the trailing comma reads
            // back fine.
            String value = this.downloadXML ? "XML," : "";
            download.setAttribute("reDownload", Boolean.toString(this.reDownloadFiles));
            typesValue = value;

            if (this.downloadPDF) {

                typesValue += "PDF";

                Long pdfDesign = this.getDisenoDefault();
                if (pdfDesign != null) {
                    // The default design is written only while PDF downloads are on.
                    download.setAttribute("design", Long.toString(pdfDesign));
                }

                Map<String, List<Long>> sPDF = this.getAllPDFSeries();
                if (sPDF != null) {

                    for (Map.Entry<String, List<Long>> sP : sPDF.entrySet()) {

                        Element serie = new Element("serie");
                        serie.setAttribute("name", sP.getKey());

                        ArrayList<Long> emptyArray = new ArrayList<Long>();

                        List<Long> auxDesign = sP.getValue() == null ? emptyArray : sP.getValue();

                        // More than one design is written as nested <design id> children, exactly
                        // one as the design attribute, none as a bare <serie>. readSeries accepts
                        // all three, so the list reads back the same.
                        if (auxDesign != null && auxDesign.size() > 1) {
                            for (Long l : auxDesign) {
                                Element design = new Element("design");
                                design.setAttribute("id", Long.toString(l));
                                serie.addContent(design);
                            }

                        } else if (auxDesign != null && !auxDesign.isEmpty()) {
                            serie.setAttribute("design", Long.toString(auxDesign.get(0)));
                        }

                        download.addContent(serie);
                    }
                }
            }

            // The types attribute is always written when allowed, even when empty. An empty value
            // makes the next load leave XML and PDF off.
            types.setValue(typesValue);
            download.setAttribute(types);

        }

        download.setAttribute("allowed", Boolean.toString(this.downloadAllowed));

        return download;
    }
}
