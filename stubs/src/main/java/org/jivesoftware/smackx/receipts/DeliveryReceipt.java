/*
 * Stand-in for org.jivesoftware.smackx.receipts.DeliveryReceipt of the Android build of Smack
 * (asmack), which no registry here serves; built on Smack 3.2.1. XEP-0184 receipt:
 * <received xmlns='urn:xmpp:receipts' id='...'/>, id being the id of the message received.
 */
package org.jivesoftware.smackx.receipts;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class DeliveryReceipt implements PacketExtension {
	public static final String NAMESPACE = "urn:xmpp:receipts";
	public static final String ELEMENT = "received";

	private String mId;

	public DeliveryReceipt(String id) {
		mId = id;
	}

	@Override
	public String getElementName() {
		return ELEMENT;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(ELEMENT).append(" xmlns='").append(NAMESPACE).append("'");
		if (mId != null) {
			buf.append(" id='").append(StringUtils.escapeForXML(mId)).append("'");
		}
		buf.append("/>");
		return buf.toString();
	}

	public static class Provider implements PacketExtensionProvider {

		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			DeliveryReceipt receipt = new DeliveryReceipt(parser.getAttributeValue("", "id"));
			DeliveryReceiptRequest.skipElement(parser);
			return receipt;
		}
	}
}
