package com.dalnovex.goutong.xmpp;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * An IQ whose child is one element in its own namespace with a text body, e.g.
 * &lt;query xmlns='jabber:iq:loginRoster'&gt;info&lt;/query&gt;.
 */
public class XmppCustomIQ extends IQ {
	private String mElement;
	private String mNamespace;
	private String mBody;

	public XmppCustomIQ(String element, String namespace, String body) {
		mElement = element;
		mNamespace = namespace;
		mBody = body;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		// Only the body is escaped, so element and namespace must already be valid XML.
		buf.append("<").append(mElement).append(" xmlns=\"").append(mNamespace).append("\">");
		// A null body gives an element with no text.
		if (mBody != null) {
			buf.append(StringUtils.escapeForXML(mBody));
		}
		buf.append("</").append(mElement).append(">");
		return buf.toString();
	}
}
