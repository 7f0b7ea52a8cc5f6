/*
 * Checks that a body encrypted with a server public key carries a timestamp and reads back with
 * the matching private key, that password encryption round-trips, and that RandomProvider values
 * stay in their formats and ranges.
 */
package com.fy.test.tools.qg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fy.test.tools.qg.utils.Encipher;
import com.fy.test.tools.qg.utils.RandomProvider;
import com.google.common.collect.ImmutableSet;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import standin.PlatformStandIn;

class EncipherTest {

    @Test
    void encryptedBodyIsReadWithTheServersPrivateKey() throws Exception {
        PlatformStandIn server = new PlatformStandIn(0, 0);
        String json = "{\"id\":2,\"pwd\":\"654321\"}";
        // The encrypted JSON holds the timestamp and encryptData fields read below.
        JSONObject body = JSON.parseObject(Encipher.getEncryptData(json, server.publicKey()));
        assertTrue(body.getLongValue("timestamp") > 0);
        assertNotEquals(json, body.getString("encryptData"));
        assertEquals(json, server.decrypt(body));
    }

    @Test
    void passwordEncryptionIsReversible() {
        String encrypted = Encipher.getEncryptPasswd("pass-123");
        assertNotEquals("pass-123", encrypted);
        assertEquals("pass-123", Encipher.getDecrypt(encrypted));
    }

    @Test
    void randomProviderStaysInItsRanges() {
        assertTrue(RandomProvider.getRandomStr(16).matches("[0-9a-f]{16}"));
        assertTrue(RandomProvider.getUUID().matches("[0-9a-f]{32}"));
        // One of six prefixes followed by eight digits.
        assertTrue(RandomProvider.getPhonenNum().matches("(135|137|138|156|187|189)\\d{8}"));
        assertTrue(RandomProvider.getPositiveInt() >= 0);
        Set<Integer> drawn = new HashSet<>();
        // 200 draws of getRandomInt(0, 3) must give exactly 0, 1 and 2, so the upper bound is
        // never returned.
        for (int i = 0; i < 200; i++) {
            drawn.add(RandomProvider.getRandomInt(0, 3));
        }
        assertEquals(ImmutableSet.of(0, 1, 2), drawn);
    }
}
