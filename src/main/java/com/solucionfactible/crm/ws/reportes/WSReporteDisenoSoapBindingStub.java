package com.solucionfactible.crm.ws.reportes;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.HashMap;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;
import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.Constants;
import org.apache.axis.client.Call;
import org.apache.axis.client.Stub;

/**
 * Cliente rpc/encoded de buscaReportePorSeccion: envía usuario, password (xsd:string) y ridSeccion (xsd:long) en
 * el elemento {@code <buscaReportePorSeccion>} del espacio de nombres {@link #NS} y recibe un apachesoap:Map.
 */
class WSReporteDisenoSoapBindingStub extends Stub implements WSReporteDisenoControllerRemote {

    static final String NS = "urn:sf-erp:crm:reportes";

    WSReporteDisenoSoapBindingStub(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
        super.cachedEndpoint = endpointURL;
        super.service = service;
    }

    @Override
    public HashMap buscaReportePorSeccion(String usuario, String password, long ridSeccion) throws RemoteException {
        Call call;
        try {
            call = (Call) service.createCall();
        } catch (ServiceException e) {
            throw AxisFault.makeFault(e);
        }
        call.setTargetEndpointAddress(cachedEndpoint);
        call.setOperationName(new QName(NS, "buscaReportePorSeccion"));
        call.setEncodingStyle(Constants.URI_SOAP11_ENC);
        call.addParameter("usuario", Constants.XSD_STRING, String.class, ParameterMode.IN);
        call.addParameter("password", Constants.XSD_STRING, String.class, ParameterMode.IN);
        call.addParameter("ridSeccion", Constants.XSD_LONG, long.class, ParameterMode.IN);
        call.setReturnType(new QName(Constants.NS_URI_XMLSOAP, "Map"), HashMap.class);
        return (HashMap) call.invoke(new Object[]{usuario, password, Long.valueOf(ridSeccion)});
    }
}
