package com.valtaza.comehere.xmpp;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Custom IQ whose payload is the text of one element: elementName in namespace, with an optional
 * action attribute, e.g. {@code <user xmlns="com.valtaza.comehere.user#info" action="query">uid</user>}.
 * The same class holds the parsed reply (see BaseIQProvider).
 */
public class BaseIQ extends IQ {

    private String elementName;

    private String namespace;

    private String action;

    private String data;

    public String getElementName() {
        return elementName;
    }

    public void setElementName(String elementName) {
        this.elementName = elementName;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        // elementName and namespace are written as given; only action and data are escaped.
        buf.append('<').append(elementName).append(" xmlns=\"").append(namespace).append('"');
        // A null action leaves the attribute out.
        if (action != null) {
            buf.append(" action=\"").append(StringUtils.escapeForXML(action)).append('"');
        }
        // Without data the element is self-closing, for example <user xmlns="..."
        // action="query"/>.
        if (data == null) {
            buf.append("/>");
        } else {
            buf.append('>').append(StringUtils.escapeForXML(data));
            buf.append("</").append(elementName).append('>');
        }
        return buf.toString();
    }
}
