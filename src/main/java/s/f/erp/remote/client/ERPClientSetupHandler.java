package s.f.erp.remote.client;

/**
 * Datos de instalación que recibe {@link ERPClientApp#setup(ERPClientSetupHandler)}.
 */
public class ERPClientSetupHandler {
}
