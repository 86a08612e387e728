/*
 * Turns one channel config XML stream into a ChannelCoreConfig by walking pull-parser events. A
 * channel start tag opens the current channel, each module tag inside it becomes a ChannelCore
 * tied to that channel, and the channel end tag closes it. Tags other than channel and module are
 * skipped. The stream is closed whether parsing succeeds or throws.
 */
package com.solrotra.sdk.oversea.na.core;

import android.text.TextUtils;
import android.util.Xml;

import com.solrotra.sdk.oversea.na.core.init.entity.SDKChannelConfig;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a channel config file (assets/rsdk/rsdk_channel_config_*.xml):
 * <pre>
 * &lt;channels&gt;
 *   &lt;channel id="1" name="GOOGLE" onlyChannelLogin="false" onlyChannelPay="false"&gt;
 *     &lt;module kind="CORE" class="com.solrotra.sdk.oversea.google.pay.GoogleCoreModule"/&gt;
 *   &lt;/channel&gt;
 * &lt;/channels&gt;
 * </pre>
 */
public class ChannelConfigParser {

    private static final String TAG_CHANNEL = "channel";
    private static final String TAG_MODULE = "module";

    /**
     * Parses the file and closes the stream.
     *
     * @throws XmlPullParserException when the XML is malformed, a channel has no name or a module
     *                                no kind or class, or a module stands outside a channel
     */
    public static ChannelCoreConfig parse(InputStream in) throws IOException, XmlPullParserException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            ChannelCoreConfig config = new ChannelCoreConfig();
            SDKChannelConfig channel = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && TAG_CHANNEL.equals(parser.getName())) {
                    String name = parser.getAttributeValue(null, "name");
                    // A channel without a name could not be keyed in ChannelCoreConfig, so the
                    // whole file fails rather than one channel being dropped.
                    if (TextUtils.isEmpty(name)) {
                        throw new XmlPullParserException("channel without name", parser, null);
                    }
                    // Boolean.parseBoolean reads a missing flag, or any value other than "true" in
                    // any case, as false; the id attribute may be null.
                    channel = new SDKChannelConfig(parser.getAttributeValue(null, "id"), name,
                            Boolean.parseBoolean(parser.getAttributeValue(null, "onlyChannelLogin")),
                            Boolean.parseBoolean(parser.getAttributeValue(null, "onlyChannelPay")));
                } else if (event == XmlPullParser.START_TAG && TAG_MODULE.equals(parser.getName())) {
                    String kind = parser.getAttributeValue(null, "kind");
                    String className = parser.getAttributeValue(null, "class");
                    // channel is null outside a channel element, so a module at the top level, or
                    // after a channel has closed, fails the parse.
                    if (channel == null || TextUtils.isEmpty(kind) || TextUtils.isEmpty(className)) {
                        throw new XmlPullParserException("module needs a channel, a kind and a class", parser, null);
                    }
                    // A repeated kind within one channel replaces the earlier module, since
                    // ChannelCoreConfig keys each channel's modules by kind.
                    config.addCore(new ChannelCore(kind, className, channel));
                } else if (event == XmlPullParser.END_TAG && TAG_CHANNEL.equals(parser.getName())) {
                    // Clearing the current channel is what makes a later stray module fail instead
                    // of joining the previous channel.
                    channel = null;
                }
            }
            return config;
        } finally {
            // Closed even when parsing throws, so the caller must not reuse the stream after this
            // call.
            in.close();
        }
    }
}
