/*
 * Stand-in for ksoap2's SoapSerializationEnvelope (the library is not served by any reachable
 * registry). Carries the request SoapObject out and gives the method result back.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {

    /** Kept for the caller; the stand-in always writes .NET style (unqualified child elements). */
    public boolean dotNet;
    /** When false, the transport writes an xsi:type attribute on each non-null value. */
    public boolean implicitTypes;
    /** Kept for the caller; the stand-in writes no id/href adornments either way. */
    private boolean addAdornments = true;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    public void setAddAdornments(boolean addAdornments) {
        this.addAdornments = addAdornments;
    }

    /**
     * The first property of bodyIn (for a .NET service the {Method}Result element), or null when
     * nothing came back.
     */
    public Object getResponse() {
        if (bodyIn instanceof SoapObject && ((SoapObject) bodyIn).getPropertyCount() > 0) {
            return ((SoapObject) bodyIn).getProperty(0);
        }
        return null;
    }
}
