package s.f.erp.remote.client.config;

import org.apache.axis.MessageContext;
import org.apache.axis.components.net.DefaultHTTPSTransportClientProperties;

/**
 * Clase de ayuda para configurar proxies en caso de ser necesario para la
 * conexión con el ERP.
 */
public class ProxySettings extends DefaultHTTPSTransportClientProperties {

	// para obtener la propiedad es necesario modificar el MessageContext.
	
	@Override
	public String getProxyHost() {
		System.out.println("Getting proxyHost");
		String ret = null;
		MessageContext context = MessageContext.getCurrentContext();
		if (context != null) {
			ret = (String) context.getProperty("ERPClient.proxyHost");
		}

		if (ret == null) {
			ret = super.getProxyHost();
		}
		System.out.println("proxyHost = " + ret);
		return ret;
	}

	@Override
	public String getProxyPort() {
		System.out.println("Getting proxyPort");
		String ret = null;
		MessageContext context = MessageContext.getCurrentContext();
		if (context != null) {
			ret = (String) context.getProperty("ERPClient.proxyPort");
		}

		if (ret == null) {
			ret = super.getProxyPort();
		}
		return ret;
	}	
}
