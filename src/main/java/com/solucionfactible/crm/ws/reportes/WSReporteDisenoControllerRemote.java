package com.solucionfactible.crm.ws.reportes;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.HashMap;

/**
 * Servicio de diseños de reporte (Axis 1, rpc/encoded).
 */
public interface WSReporteDisenoControllerRemote extends Remote {

    /**
     * Diseños de la sección: la llave "DISENOS" trae un mapa id del diseño (Long) → descripción, o la llave "ERROR"
     * trae la descripción del error.
     */
    HashMap buscaReportePorSeccion(String usuario, String password, long ridSeccion) throws RemoteException;
}
