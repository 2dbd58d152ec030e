/*
 * Turns an incoming IQ into a BaseIQ that carries the configured element name and namespace plus
 * the text inside the first matching start tag. XmppUtils.addIQProvider creates and registers one
 * provider per element and namespace pair, and XmppUtils.sendIQ reads that text back through
 * getData.
 */
package com.valtaza.comehere.xmpp;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class BaseIQProvider implements IQProvider {

    private String elementName;

    private String namespace;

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

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        BaseIQ iq = new BaseIQ();
        iq.setElementName(elementName);
        iq.setNamespace(namespace);

        boolean done = false;
        int eventType = parser.getEventType();
        while (!done) {
            // The match is on tag name only, because the provider registry has already used the
            // namespace to choose this provider. elementName must be set before parsing, since
            // equals is called on it.
            if (eventType == XmlPullParser.START_TAG
                    && elementName.equals(parser.getName())) {
                String data = parser.nextText();
                iq.setData(data);
                done = true;
            } else {
                eventType = parser.next();
            }
        }
        return iq;
    }

}
