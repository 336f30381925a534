package com.solucionfactible.crm.ws.series;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.HashMap;

import org.apache.axis.AxisFault;

import com.solucionfactible.crm.ws.CrmSoapBindingStub;

/**
 * Cliente rpc/encoded de buscaActivas: envía usuario y password como xsd:string en el elemento
 * {@code <buscaActivas>} del espacio de nombres {@link #NS} y recibe un apachesoap:Map.
 */
class WSSerieFacturaSoapBindingStub extends CrmSoapBindingStub implements WSSerieFacturaControllerRemote {

    static final String NS = "urn:sf-erp:crm:series";

    WSSerieFacturaSoapBindingStub(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
        super(endpointURL, service);
    }

    @Override
    public HashMap buscaActivas(String usuario, String password) throws RemoteException {
        return invokeMap(call(NS, "buscaActivas"), new Object[]{usuario, password});
    }
}
