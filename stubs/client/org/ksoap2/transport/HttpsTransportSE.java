/*
 * Stand-in for ksoap2's HttpsTransportSE (the library is not served by any reachable registry).
 * A small SOAP 1.1 client: POSTs the envelope's body over HTTPS and reads the reply into bodyIn.
 */
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Sends to https://host:port + file with the JVM's default trust store and hostname check.
 * The timeout (ms) applies to connecting and to reading.
 */
public class HttpsTransportSE {

    private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String XSD = "http://www.w3.org/2001/XMLSchema";

    /** Set by callers that want the exchange logged; this stand-in keeps no dumps. */
    public boolean debug;

    private final String host;
    private final int port;
    private final String file;
    private final int timeout;

    public HttpsTransportSE(String host, int port, String file, int timeout) {
        this.host = host;
        this.port = port;
        this.file = file;
        this.timeout = timeout;
    }

    public String getHost() {
        return host;
    }

    public String getPath() {
        return file;
    }

    /**
     * Posts envelope.bodyOut (a SoapObject) and sets envelope.bodyIn to the SoapObject for the
     * method response element, or null for an empty body.
     *
     * @throws IOException for a network or HTTP error, a malformed reply, or a SOAP Fault (the
     *         message is then the fault string)
     */
    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        if (!(envelope.bodyOut instanceof SoapObject)) {
            throw new IOException("bodyOut is not a SoapObject");
        }
        boolean types = envelope instanceof SoapSerializationEnvelope
                && !((SoapSerializationEnvelope) envelope).implicitTypes;
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap:Envelope xmlns:soap=\"").append(SOAP_ENV)
                .append("\" xmlns:xsi=\"").append(XSI)
                .append("\" xmlns:xsd=\"").append(XSD).append("\"><soap:Body>");
        SoapObject body = (SoapObject) envelope.bodyOut;
        xml.append('<').append(body.getName());
        if (body.getNamespace() != null && !body.getNamespace().isEmpty()) {
            xml.append(" xmlns=\"").append(escape(body.getNamespace())).append('"');
        }
        xml.append('>');
        writeProperties(xml, body, types);
        xml.append("</").append(body.getName()).append("></soap:Body></soap:Envelope>");
        String request = xml.toString();
        byte[] out = request.getBytes(StandardCharsets.UTF_8);

        HttpsURLConnection connection = (HttpsURLConnection) new URL("https", host, port, file).openConnection();
        byte[] reply;
        int code;
        String message;
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("SOAPAction", "\"" + (soapAction == null ? "" : soapAction) + "\"");
            connection.setFixedLengthStreamingMode(out.length);
            try (OutputStream os = connection.getOutputStream()) {
                os.write(out);
            }
            code = connection.getResponseCode();
            message = connection.getResponseMessage();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            reply = in == null ? new byte[0] : readAll(in);
        } finally {
            connection.disconnect();
        }

        Element content = null;
        try {
            if (reply.length > 0) {
                content = bodyContent(reply);
            }
        } catch (Exception e) {
            if (code < 400) {
                throw new IOException("Malformed SOAP reply: " + e.getMessage(), e);
            }
        }
        // Here a SOAP Fault ends call with an IOException carrying the fault string. In ksoap2 the
        // fault is parsed into bodyIn as a SoapFault, which getResponse throws.
        if (content != null && "Fault".equals(localName(content))) {
            String fault = childText(content, "faultstring");
            throw new IOException(fault != null ? fault : "SOAP Fault");
        }
        if (code >= 400) {
            throw new IOException("HTTP " + code + " " + message);
        }
        envelope.bodyIn = content == null ? null : toSoapObject(content);
    }

    private static void writeProperties(StringBuilder xml, SoapObject object, boolean types) {
        for (int i = 0; i < object.getPropertyCount(); i++) {
            PropertyInfo p = object.getPropertyInfo(i);
            Object value = p.getValue();
            xml.append('<').append(p.getName());
            if (value == null) {
                xml.append("/>");
                continue;
            }
            if (value instanceof SoapObject) {
                xml.append('>');
                writeProperties(xml, (SoapObject) value, types);
            } else {
                if (types) {
                    xml.append(" xsi:type=\"").append(xsdType(value)).append('"');
                }
                xml.append('>').append(escape(value.toString()));
            }
            xml.append("</").append(p.getName()).append('>');
        }
    }

    private static String xsdType(Object value) {
        if (value instanceof Integer) {
            return "xsd:int";
        } else if (value instanceof Long) {
            return "xsd:long";
        } else if (value instanceof Boolean) {
            return "xsd:boolean";
        }
        return "xsd:string";
    }

    private static String escape(String text) {
        StringBuilder s = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': s.append("&amp;"); break;
                case '<': s.append("&lt;"); break;
                case '>': s.append("&gt;"); break;
                case '"': s.append("&quot;"); break;
                default: s.append(c);
            }
        }
        return s.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream is = in) {
            return is.readAllBytes();
        }
    }

    /** The first element inside the envelope's Body, or null when the Body is empty. */
    private static Element bodyContent(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document document = builder.parse(new ByteArrayInputStream(xml));
        Element body = firstChild(document.getDocumentElement(), "Body");
        if (body == null) {
            throw new IOException("no SOAP Body");
        }
        return firstChild(body, null);
    }

    /** First element child with that local name (any name when null). */
    private static Element firstChild(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(localName(n)))) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String childText(Element parent, String name) {
        Element child = firstChild(parent, name);
        return child == null ? null : child.getTextContent();
    }

    private static String localName(Node node) {
        String name = node.getLocalName();
        if (name == null) {
            name = node.getNodeName();
            name = name.substring(name.indexOf(':') + 1);
        }
        return name;
    }

    /** Element children become nested SoapObjects, leaves their text (null for xsi:nil). */
    private static SoapObject toSoapObject(Element element) {
        SoapObject object = new SoapObject(element.getNamespaceURI(), localName(element));
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element child = (Element) n;
            if (firstChild(child, null) != null) {
                object.addProperty(localName(child), toSoapObject(child));
            } else if ("true".equals(child.getAttributeNS(XSI, "nil"))) {
                object.addProperty(localName(child), null);
            } else {
                // Leaf values are kept as plain Strings here, where ksoap2 returns SoapPrimitive
                // objects, so a cast to SoapPrimitive fails against this stub.
                object.addProperty(localName(child), child.getTextContent());
            }
        }
        return object;
    }
}
