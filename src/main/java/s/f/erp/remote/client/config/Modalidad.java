package s.f.erp.remote.client.config;

/**
 *
 * <p>
 * Modalidades para operar el sistema de facturación.
 * </p>
 */
public enum Modalidad {

    /**
     * Renaming a constant changes the text that name() and valueOf use.
     */
    GENERAR, TIMBRAR, AUTOFACTURA
}
