package s.f.erp.remote.client.invoice;

/**
 * Business error for one fiscal document. serie and folio identify it, and either may be null.
 */
public class BusinessException extends Exception {

    String serie = null;
    Long folio = null;
    /**
     * Se utiliza para generar una excepcion cuando ocurre un error en la generación del comprobante fiscal. Este
     * constructor se utiliza para indicar un error en la información relacionada a la serie y folio del comprobante.
     *
     * @param serie
     * @param folio
     * @param message
     */
    public BusinessException(String serie, Long folio, String message) {
        super(message);
        this.serie = serie;
        this.folio = folio;
    }

    public Long getFolio() {
        return folio;
    }

    public String getSerie() {
        return serie;
    }
}
