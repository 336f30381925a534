package com.solucionfactible.crm.ws.reportes;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.HashMap;

import javax.xml.rpc.ParameterMode;

import org.apache.axis.AxisFault;
import org.apache.axis.Constants;
import org.apache.axis.client.Call;

import com.solucionfactible.crm.ws.CrmSoapBindingStub;

/**
 * Cliente rpc/encoded de buscaReportePorSeccion: envía usuario, password (xsd:string) y ridSeccion (xsd:long) en
 * el elemento {@code <buscaReportePorSeccion>} del espacio de nombres {@link #NS} y recibe un apachesoap:Map.
 */
class WSReporteDisenoSoapBindingStub extends CrmSoapBindingStub implements WSReporteDisenoControllerRemote {

    static final String NS = "urn:sf-erp:crm:reportes";

    WSReporteDisenoSoapBindingStub(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
        super(endpointURL, service);
    }

    @Override
    public HashMap buscaReportePorSeccion(String usuario, String password, long ridSeccion) throws RemoteException {
        Call call = call(NS, "buscaReportePorSeccion");
        call.addParameter("ridSeccion", Constants.XSD_LONG, long.class, ParameterMode.IN);
        return invokeMap(call, new Object[]{usuario, password, Long.valueOf(ridSeccion)});
    }
}
