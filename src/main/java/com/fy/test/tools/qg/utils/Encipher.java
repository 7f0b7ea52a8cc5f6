/*
 * Builds an encrypted request body by hybrid encryption. A fresh random key AES-encrypts the JSON,
 * and RSA under the caller's public key wraps that key. Both are returned with a millisecond
 * timestamp in one JSON object. Two further methods AES-encrypt and decrypt with one fixed key
 * instead.
 */
package com.fy.test.tools.qg.utils;

import cn.ishoping.encrypt.AesUtils;
import cn.ishoping.encrypt.Base64Util;
import cn.ishoping.encrypt.RSAUtils;

import com.alibaba.fastjson.JSONObject;

import java.time.Instant;

public class Encipher {

    public static synchronized String getEncryptData(String json, String publicKey) {
        String randomKey = RandomProvider.getRandomStr(16);

        byte[] encryptKeyBytes = RSAUtils.encryptByPublicKey(publicKey, randomKey.getBytes());
        String encryptKey = Base64Util.encode(encryptKeyBytes);
        // The same random string that RSA wrapped is the AES key, so the receiver must RSA-decrypt
        // encryptKey to read encryptData.
        String encryptData = AesUtils.encrypt(json, randomKey);
        long timeStamp = Instant.now().toEpochMilli();


        JSONObject jsonObject = new JSONObject();
        jsonObject.put("encryptKey", encryptKey);
        jsonObject.put("encryptData", encryptData);
        jsonObject.put("timestamp", timeStamp);


        return jsonObject.toString();
    }

    public static synchronized String getEncryptPasswd(String passwd) {
        return AesUtils.encrypt(passwd, "YOUR_AES_KEY_16B");
    }

    public static synchronized String getDecrypt(String content) {
        return AesUtils.decrypt(content, "YOUR_AES_KEY_16B");
    }
}
