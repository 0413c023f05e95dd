// A replacement of the ksoap2 SOAP client library, written for this app with only the members
// its files use. The envelope writes the request and reads the reply.
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;

public abstract class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public int version;
    public String encodingStyle;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    /** The whole request document, SOAP 1.1, as UTF-8 bytes. */
    public abstract byte[] createRequestData() throws IOException;

    /** Reads the reply document; a SOAP fault becomes an IOException. */
    public abstract void parseResponse(InputStream in) throws IOException;
}
