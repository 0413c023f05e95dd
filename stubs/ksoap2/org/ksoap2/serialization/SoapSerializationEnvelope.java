// Stand-in for the ksoap2 SOAP client (see SoapEnvelope): writes the request object with its
// parameters and parses the reply into a tree of SoapObjects.
package org.ksoap2.serialization;

import android.util.Xml;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SoapSerializationEnvelope extends SoapEnvelope {
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    /** Writes the request the way an ASP.NET asmx service reads it: parameters in its namespace. */
    public boolean dotNet;
    private SoapObject bodyOut;
    private SoapObject bodyIn;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(SoapObject request) {
        bodyOut = request;
    }

    /** The operation's result: a SoapObject of rows or fields, the text of a simple result, or null. */
    public Object getResponse() {
        // Only the first property is returned, where ksoap2 returns a Vector of all of them when
        // there are several.
        return bodyIn == null || bodyIn.getPropertyCount() == 0 ? null : bodyIn.getProperty(0);
    }

    @Override
    public byte[] createRequestData() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XmlSerializer xml = Xml.newSerializer();
        xml.setOutput(out, "UTF-8");
        xml.startDocument("UTF-8", null);
        xml.setPrefix("soap", ENV);
        xml.startTag(ENV, "Envelope");
        xml.startTag(ENV, "Body");
        String parameterNamespace = dotNet ? bodyOut.namespace : "";
        xml.setPrefix(dotNet ? "" : "n0", bodyOut.namespace);
        xml.startTag(bodyOut.namespace, bodyOut.name);
        for (int i = 0; i < bodyOut.getPropertyCount(); i++) {
            // No xsi:type attribute is written, unlike ksoap2 by default, and encodingStyle is
            // ignored.
            xml.startTag(parameterNamespace, bodyOut.propertyNames.get(i));
            xml.text(String.valueOf(bodyOut.getProperty(i)));
            xml.endTag(parameterNamespace, bodyOut.propertyNames.get(i));
        }
        xml.endTag(bodyOut.namespace, bodyOut.name);
        xml.endTag(ENV, "Body");
        xml.endTag(ENV, "Envelope");
        xml.endDocument();
        return out.toByteArray();
    }

    @Override
    public void parseResponse(InputStream in) throws IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, null);
            while (!(parser.next() == XmlPullParser.START_TAG && "Body".equals(parser.getName()))) {
                if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                    throw new IOException("No SOAP body in the reply");
                }
            }
            parser.nextTag();
            String sName = parser.getName();
            Object body = readElement(parser);
            if ("Fault".equals(sName)) {
                // ksoap2 throws a SoapFault, an IOException subclass, instead.
                throw new IOException("SOAP fault: " + body);
            }
            bodyIn = body instanceof SoapObject ? (SoapObject) body : null;
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
    }

    /** An element with child elements, or an empty one, becomes a SoapObject; text stays text. */
    private static Object readElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        boolean nil = "true".equals(parser.getAttributeValue(XSI, "nil"));
        SoapObject element = new SoapObject("", "anyType");
        StringBuilder text = new StringBuilder();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String sName = parser.getName();
                element.addProperty(sName, readElement(parser));
            } else if (parser.getEventType() == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        if (nil) {
            return null;
        }
        // ksoap2 would give a SoapPrimitive here, not a String.
        return element.getPropertyCount() == 0 && text.toString().trim().length() > 0 ? text.toString() : element;
    }
}
