package com.solucionfactible.crm.ws.series;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.HashMap;

/**
 * Servicio de series de facturación (Axis 1, rpc/encoded).
 */
public interface WSSerieFacturaControllerRemote extends Remote {

    /**
     * Series activas del usuario: la llave "SERIES" trae un arreglo con los nombres de las series, o la llave "ERROR"
     * trae la descripción del error.
     */
    HashMap buscaActivas(String usuario, String password) throws RemoteException;
}
