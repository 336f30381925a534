package com.solucionfactible.crm.ws.reportes;

import java.net.URL;

import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Service;

/**
 * Localizador del servicio de diseños de reporte: entrega el cliente para la dirección dada.
 */
public class WSReporteDisenoControllerRemoteServiceLocator extends Service {

    public WSReporteDisenoControllerRemote getWSReporteDiseno(URL portAddress) throws ServiceException {
        try {
            return new WSReporteDisenoSoapBindingStub(portAddress, this);
        } catch (AxisFault e) {
            throw new ServiceException("No se pudo crear el cliente del servicio de diseños", e);
        }
    }
}
