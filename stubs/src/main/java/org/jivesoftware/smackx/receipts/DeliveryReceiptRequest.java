/*
 * Stand-in for org.jivesoftware.smackx.receipts.DeliveryReceiptRequest of the Android build of
 * Smack (asmack), which no registry here serves; built on Smack 3.2.1. XEP-0184 request in a
 * message: <request xmlns='urn:xmpp:receipts'/>.
 */
package org.jivesoftware.smackx.receipts;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class DeliveryReceiptRequest implements PacketExtension {
	public static final String ELEMENT = "request";

	@Override
	public String getElementName() {
		return ELEMENT;
	}

	@Override
	public String getNamespace() {
		return DeliveryReceipt.NAMESPACE;
	}

	@Override
	public String toXML() {
		return "<" + ELEMENT + " xmlns='" + DeliveryReceipt.NAMESPACE + "'/>";
	}

	/** Moves the parser from the start tag of the current element to its end tag. */
	static void skipElement(XmlPullParser parser) throws Exception {
		int depth = parser.getDepth();
		while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
		}
	}

	public static class Provider implements PacketExtensionProvider {

		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			skipElement(parser);
			return new DeliveryReceiptRequest();
		}
	}
}
