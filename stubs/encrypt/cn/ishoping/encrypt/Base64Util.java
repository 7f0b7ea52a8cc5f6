/*
 * Stand-in for Base64Util of the private library cn.ishoping.encrypt, which no registry serves:
 * standard Base64 through the JDK.
 */
package cn.ishoping.encrypt;

import java.util.Base64;

public class Base64Util {

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
