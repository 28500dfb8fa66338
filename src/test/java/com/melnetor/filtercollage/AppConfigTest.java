/*
 * Tests go through the AppConfig singleton against Robolectric's application, so per-test state is
 * reset by hand: setUp nulls the cached preferences, and tearDown removes the channel switch
 * properties and the cached channel name. Flags read true until written, and the free channel
 * depends on both the channel name and its switch.
 */
package com.melnetor.filtercollage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.Host;

/** The app's settings store, version and channel switches. */
@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
    private final AppConfig config = AppConfig.getInstance();
    private final String key = "test_flag";

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        // the singleton keeps the preferences of the first test's application: take this test's
        Field pref = AppConfig.class.getDeclaredField("mPref");
        pref.setAccessible(true);
        pref.set(config, null);
    }

    @After
    public void tearDown() {
        System.clearProperty("umeng.param.CHL_YOUDAO_QQA");
        System.clearProperty("umeng.param.CHL_YOUDAO_360A");
        config.channelName = null;
    }

    @Test
    public void keepsFlagsVersionChannelAndAdMaps() {
        assertEquals("1.3", config.getVersionName());
        assertEquals(13, config.getVersionCode());
        // A key that was never written reads as on.
        assertTrue(config.isHelpViewOn(key));
        config.setHelpViewOn(key, false);
        assertFalse(config.isHelpViewOn(key));
        config.setHelpViewOn(AppConfig.SP_KEY_MASK_QIUBITE_LOCK, true);
        config.setHelpViewOn(AppConfig.SP_KEY_MASK_THREE_LOCK, true);
        // setLockOn turns both mask lock flags off, even though they were just set on.
        config.setLockOn();
        assertFalse(config.isHelpViewOn(AppConfig.SP_KEY_MASK_QIUBITE_LOCK));
        assertFalse(config.isHelpViewOn(AppConfig.SP_KEY_MASK_THREE_LOCK));

        assertFalse(config.isFreeChannel());
        System.setProperty("umeng.param.CHL_YOUDAO_QQA", "on");
        assertTrue(config.isFreeChannel());

        // These are two maps: setAdId files an id under a url and setUrl files a url under an id,
        // so asking the url map for a1, which was stored only as an id, gives null; clearAdMap
        // empties both.
        config.setAdId("http://ad.example/1", "a1");
        config.setUrl("a2", "http://ad.example/2");
        assertEquals("a1", config.getAdId("http://ad.example/1"));
        assertEquals("http://ad.example/2", config.getAdUrl("a2"));
        assertNull(config.getAdUrl("a1"));
        config.clearAdMap();
        assertNull(config.getAdId("http://ad.example/1"));
        assertNull(config.getAdUrl("a2"));
    }

    @Test
    public void firstLoadOnceAndAgainAfterAnUpdate() {
        assertTrue(config.isFirstLoad(key));
        assertFalse(config.isFirstLoad(key));
        String upd = key + "u";
        assertTrue(config.isFirstLoadAfterUpdate(upd));
        assertFalse(config.isFirstLoadAfterUpdate(upd));
        // Writing version code 12 under the key, below the current 13, makes the next check report
        // an update again; isFirstLoad then finds the key already present and answers false.
        RuntimeEnvironment.getApplication().getSharedPreferences("config_pref", Context.MODE_PRIVATE)
                .edit().putInt(upd, 12).commit();
        assertTrue(config.isFirstLoadAfterUpdate(upd));
        assertFalse(config.isFirstLoadAfterUpdate(upd));
        assertFalse(config.isFirstLoad(upd));
    }

    @Test
    public void freeChannelOnlyByItsOwnSwitchSetOn() {
        System.setProperty("umeng.param.CHL_YOUDAO_QQA", "on");
        config.channelName = "CHL_360A";
        assertFalse(config.isFreeChannel());
        // The switch must read exactly on: upper-case ON leaves the channel not free, and CHL_360A
        // is matched to the CHL_YOUDAO_360A property, not the QQA one.
        System.setProperty("umeng.param.CHL_YOUDAO_360A", "ON");
        assertFalse(config.isFreeChannel());
        System.setProperty("umeng.param.CHL_YOUDAO_360A", "on");
        assertTrue(config.isFreeChannel());
        config.channelName = "CHL_OTHER";
        assertFalse(config.isFreeChannel());
        config.channelName = null; // looked up from the manifest: CHL_QQA
        assertTrue(config.isFreeChannel());
        assertEquals("CHL_QQA", config.channelName);
    }
}
