/*
 * Keeps a profile as raw XML. parseElement copies the whole element, from its start tag to its end
 * tag, into the CharSequence that ProfileData.toXML returns unchanged.
 */
package com.syvotec.linx.xmpp;

import java.io.IOException;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses &lt;profile xmlns="urn:xmpp:tmp:profile"&gt; (a PEP item payload) into ProfileData.
 */
public class ProfileDataProvider extends ExtensionElementProvider<ProfileData>
{
	@Override
	public ProfileData parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
		return new ProfileData(PacketParserUtils.parseElement(parser));
	}
}
