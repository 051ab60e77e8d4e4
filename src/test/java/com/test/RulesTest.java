/*
 * Tests of the main helpers on their own: URL finding, decrypting a login with the key Host
 * encrypts with, JSON parsing and a post to a closed port.
 */
package com.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the share screen and the service rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void findUrlGivesEveryLinkInOrder() {
        assertEquals(Arrays.asList("http://a.example/x?y=1", "https://b.example/"),
                StringUtils.findUrl("先看http://a.example/x?y=1 再看 https://b.example/，完"));
        // "http:" has no "//" and no following character, so nothing matches.
        assertTrue(StringUtils.findUrl("没有链接 http:").isEmpty());
    }

    @Test
    public void decryptReadsStoredLoginAndThrowsOnOtherData() throws Exception {
        assertEquals("1001", AesUtil.decrypt("AES_KEY_PLACEHOLDER", Host.encrypt("1001")));
        // Data not made by the matching encryption fails in doFinal, and decrypt passes the
        // exception on.
        assertThrows(Exception.class, () -> AesUtil.decrypt("AES_KEY_PLACEHOLDER", "bm90IHRoZSBsb2dpbg=="));
    }

    @Test
    public void getJsonObjectOfNonJsonIsNull() {
        assertNull(JsonHelper.getJsonObject("<html>busy</html>"));
    }

    @Test
    public void postWhereNothingListensGivesNull() throws Exception {
        // Binding port 0 and closing it gives a local port with no listener, so the connection is
        // refused and post returns null. This class does not extend Host, so fav.server is unset
        // and the URL is used as given.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        assertNull(HttpUtil.post("http://localhost:" + port + "/addFavTask.do", Collections.singletonMap("url", "https://a.example/1")));
    }
}
