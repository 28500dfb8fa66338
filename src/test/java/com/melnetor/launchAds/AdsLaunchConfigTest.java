/*
 * Checks that AdsLaunchConfig turns the ad JSON under the adInfo key into an AdsLaunchInfo, field
 * by field, and how it copes with bad input. A non-numeric number field and a click_position of 3
 * both come back as -1. Truncated JSON still yields an info object with default values. A null
 * string yields no info at all.
 */
package com.melnetor.launchAds;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launch ad JSON parsed into AdsLaunchInfo. */
@RunWith(RobolectricTestRunner.class)
public class AdsLaunchConfigTest {
    @Test
    public void parsesTheAdJson() {
        // impress_notice_urls is the tricky field. The Java literal holds http:\\/\\/..., and JSON
        // decoding leaves http:\/\/.... The config must strip those remaining backslashes for the
        // value to equal the plain URL asserted below.
        String json = "{\"adInfo\":{\"img_url\":\"http://ads.example/a.jpg\",\"click_url\":\"http://ads.example/go\","
                + "\"impress_notice_urls\":\"http:\\\\/\\\\/ads.example\\\\/imp\",\"before_impress_notice_urls\":\"b\","
                + "\"ac_type\":2,\"click_position\":1,\"click_notice_urls\":\"c\",\"download_start_notice_urls\":\"ds\","
                + "\"download_notice_urls\":\"d\",\"app_package\":\"com.example.game\",\"title\":\"Spring Game\",\"install_notice_urls\":\"i\"}}";
        AdsLaunchConfig config = new AdsLaunchConfig(json);
        AdsLaunchInfo info = config.getLaunchInfo();
        // The JSON key img_url lands in the field image_url.
        assertEquals("http://ads.example/a.jpg", info.image_url);
        assertEquals("http://ads.example/go", info.click_url);
        assertEquals("http://ads.example/imp", info.impress_notice_urls);
        assertEquals("b", info.before_impress_notice_urls);
        assertEquals(2, info.ac_type);
        assertEquals(1, info.click_position);
        assertEquals("c", info.click_notice_urls);
        assertEquals("ds", info.download_start_notice_urls);
        assertEquals("d", info.download_notice_urls);
        assertEquals("com.example.game", info.app_package);
        assertEquals("i", info.install_notice_urls);
        assertEquals("Spring Game", info.title);
        // Each getLaunchInfo call builds a new object rather than handing back one cached
        // instance.
        assertNotSame(info, config.getLaunchInfo());
    }

    @Test
    public void brokenOrMissingJson() {
        // ac_type given as the string "two" falls back to -1, and click_position 3 is rejected
        // while 1 was kept above.
        AdsLaunchInfo info = new AdsLaunchConfig("{\"adInfo\":{\"img_url\":\"a.jpg\",\"ac_type\":\"two\",\"click_position\":3}}").getLaunchInfo();
        assertEquals("a.jpg", info.image_url);
        assertEquals(-1, info.ac_type);
        assertEquals(-1, info.click_position);
        // Unparseable JSON still returns an object, but the defaults differ by field: image_url
        // stays null while click_url is empty.
        info = new AdsLaunchConfig("{\"adInfo\":").getLaunchInfo();
        assertNull(info.image_url);
        assertEquals("", info.click_url);
        assertEquals(-1, info.ac_type);
        assertNull(new AdsLaunchConfig(null).getLaunchInfo());
    }
}
