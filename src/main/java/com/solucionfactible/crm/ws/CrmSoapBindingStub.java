package com.solucionfactible.crm.ws;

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
 * Base de los clientes rpc/encoded del CRM: cada operación recibe usuario y password como xsd:string y responde un
 * apachesoap:Map.
 */
public abstract class CrmSoapBindingStub extends Stub {

    protected CrmSoapBindingStub(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
        super.cachedEndpoint = endpointURL;
        super.service = service;
    }

    /**
     * The call of the operation, its first parameters usuario and password already declared.
     */
    protected Call call(String ns, String operation) throws RemoteException {
        Call call;
        try {
            call = (Call) service.createCall();
        } catch (ServiceException e) {
            throw AxisFault.makeFault(e);
        }
        call.setTargetEndpointAddress(cachedEndpoint);
        call.setOperationName(new QName(ns, operation));
        call.setEncodingStyle(Constants.URI_SOAP11_ENC);
        call.addParameter("usuario", Constants.XSD_STRING, String.class, ParameterMode.IN);
        call.addParameter("password", Constants.XSD_STRING, String.class, ParameterMode.IN);
        return call;
    }

    protected static HashMap invokeMap(Call call, Object[] params) throws RemoteException {
        call.setReturnType(new QName(Constants.NS_URI_XMLSOAP, "Map"), HashMap.class);
        return (HashMap) call.invoke(params);
    }
}
