/*
 * Robolectric tests that parse channel config XML from test resources with ChannelConfigParser.
 * One test checks the result for two channels: key order, each module's name, channel and class
 * name, and the channel config shared by a channel's modules. It also checks that config's id,
 * name and only-channel flags. The other test checks that a malformed file makes the parser throw
 * XmlPullParserException.
 */
package com.solrotra.sdk.oversea.na.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.solrotra.sdk.oversea.na.core.ChannelConfigParser;
import com.solrotra.sdk.oversea.na.core.ChannelCore;
import com.solrotra.sdk.oversea.na.core.ChannelCoreConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * A channel config file as CoreSdkManager reads it: channel -> module kind -> module.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelConfigParserTest {

    @Test
    public void twoChannelsWithTheirModulesAndFlags() throws Exception {
        ChannelCoreConfig config = ChannelConfigParser.parse(
                getClass().getResourceAsStream("/channel/rsdk_channel_config_test.xml"));
        Map<String, TreeMap<String, ChannelCore>> channels = config.getChannelMap();
        // Compares lists, so order counts: the channel map must yield GOOGLE before NAVER.
        assertEquals(Arrays.asList("GOOGLE", "NAVER"), Arrays.asList(channels.keySet().toArray()));

        TreeMap<String, ChannelCore> google = channels.get("GOOGLE");
        // The inner TreeMap sorts kinds by name, so CORE precedes PAY.
        assertEquals(Arrays.asList("CORE", "PAY"), Arrays.asList(google.keySet().toArray()));
        ChannelCore pay = google.get("PAY");
        assertEquals("PAY", pay.getName());
        assertEquals("GOOGLE", pay.getChannel());
        assertEquals("com.solrotra.sdk.oversea.google.pay.GooglePayManager", pay.getClassName());
        assertEquals("1", pay.getChannelConfig().getChannelId());
        assertFalse(pay.getChannelConfig().isOnlyChannelLogin());
        assertFalse(pay.getChannelConfig().isOnlyChannelPay());
        // assertSame: modules of one channel share a single config object, not equal copies.
        assertSame(pay.getChannelConfig(), google.get("CORE").getChannelConfig());

        ChannelCore naver = channels.get("NAVER").get("USER");
        assertEquals("com.example.naver.NaverUser", naver.getClassName());
        assertEquals("7", naver.getChannelConfig().getChannelId());
        assertEquals("NAVER", naver.getChannelConfig().getChannelName());
        // NAVER's config sets both only-channel flags, unlike GOOGLE's.
        assertTrue(naver.getChannelConfig().isOnlyChannelLogin());
        assertTrue(naver.getChannelConfig().isOnlyChannelPay());
    }

    /**
     * The test passes only when parse throws exactly this exception type or a subclass of it.
     */
    @Test(expected = XmlPullParserException.class)
    public void malformedFileThrows() throws Exception {
        ChannelConfigParser.parse(getClass().getResourceAsStream("/channel/rsdk_channel_config_malformed.xml"));
    }
}
