/*
 * Stand-in for ksoap2's SoapEnvelope (the library is not served by any reachable registry).
 * Holds what the app's WebService uses: the SOAP version and the outgoing and incoming bodies.
 */
package org.ksoap2;

/**
 * A SOAP envelope: bodyOut is written by the transport, bodyIn is what the transport read back.
 */
public class SoapEnvelope {

    /** SOAP 1.1, the only version the stand-in transport speaks. */
    public static final int VER11 = 110;

    public Object bodyIn;
    public Object bodyOut;
    public int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
