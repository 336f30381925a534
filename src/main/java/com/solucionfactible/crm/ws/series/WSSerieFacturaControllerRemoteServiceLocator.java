/*
 * Builds the series client for a given address on top of this Axis service, turning an Axis fault
 * raised while creating it into a ServiceException.
 */
package com.solucionfactible.crm.ws.series;

import java.net.URL;

import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Service;

/**
 * Localizador del servicio de series: entrega el cliente para la dirección dada.
 */
public class WSSerieFacturaControllerRemoteServiceLocator extends Service {

    public WSSerieFacturaControllerRemote getWSSerieFactura(URL portAddress) throws ServiceException {
        try {
            return new WSSerieFacturaSoapBindingStub(portAddress, this);
        } catch (AxisFault e) {
            // The fault is kept as the cause, so callers can still see why the client failed.
            throw new ServiceException("No se pudo crear el cliente del servicio de series", e);
        }
    }
}
