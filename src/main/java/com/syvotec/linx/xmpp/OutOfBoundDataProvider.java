/*
 * Collects the text of the url and desc children into an OutOfBandData; a missing child leaves its
 * field null.
 */
package com.syvotec.linx.xmpp;

import java.io.IOException;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses &lt;x xmlns="jabber:x:oob"&gt; into OutOfBandData.
 */
public class OutOfBoundDataProvider extends ExtensionElementProvider<OutOfBandData>
{
	@Override
	public OutOfBandData parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
		String url = null, desc = null;
		// nextText leaves the parser on each child's end tag, and other children are passed over.
		// The loop ends only at the end tag at initialDepth, which belongs to x itself.
		while (true) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if ("url".equals(parser.getName()))
					url = parser.nextText();
				else if ("desc".equals(parser.getName()))
					desc = parser.nextText();
			} else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
				break;
			}
		}
		return new OutOfBandData(url, desc);
	}
}
