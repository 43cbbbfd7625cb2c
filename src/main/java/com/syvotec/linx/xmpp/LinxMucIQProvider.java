/*
 * Turns each linx:muc query into an empty LinxMucIQ without reading any of its content.
 */
package com.syvotec.linx.xmpp;

import java.io.IOException;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses &lt;query xmlns="linx:muc"/&gt; into LinxMucIQ; the element carries nothing.
 */
public class LinxMucIQProvider extends IQProvider<LinxMucIQ>
{
	@Override
	public LinxMucIQ parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
		// Skips everything up to the query's own end tag at initialDepth, where Smack expects the
		// parser to stop.
		while (!(parser.getEventType() == XmlPullParser.END_TAG && parser.getDepth() == initialDepth)) {
			parser.next();
		}
		return new LinxMucIQ();
	}
}
