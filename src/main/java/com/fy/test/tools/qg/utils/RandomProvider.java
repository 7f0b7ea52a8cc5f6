/*
 * Supplies random test values: integers, 11-digit phone numbers, dash-free UUIDs and UUID
 * substrings, drawn from ThreadLocalRandom or UUID.randomUUID.
 */
package com.fy.test.tools.qg.utils;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

public class RandomProvider {


    private static final List<String> PHONE_HEADER = Arrays.asList("135", "137", "138", "156", "187", "189");


    /**
     * 生成非负整数
     */
    public static int getPositiveInt() {
        return getRandomInt(0, Integer.MAX_VALUE);
    }


    /**
     * 获取随机手机号
     */
    public static String getPhonenNum() {
        // The bounds are exclusive, so the header index is 0–5 and the suffix is
        // 10000000–99999998, always eight digits.
        return PHONE_HEADER.get(getRandomInt(0, PHONE_HEADER.size())) + getRandomInt(10000000, 99999999);
    }

    /**
     * 生成随机整数
     */
    public static int getRandomInt(int start, int end) {
        // start is inclusive and end exclusive; start must be below end or nextInt throws
        // IllegalArgumentException.
        return ThreadLocalRandom.current().nextInt(start, end);
    }


    /**
     * uuid
     */
    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }


    /**
     * 从随机 UUID 中截取长度为 n 的字符串
     */
    public static String getRandomStr(int n) {
        // The index is 0–14 and the dash-free UUID has 32 characters, so any n up to 18 stays in
        // range; for n=16 the substring ends at 30 at most.
        int randomIndex = ThreadLocalRandom.current().nextInt(0, 15);

        return getUUID().substring(randomIndex, randomIndex + n);
    }

}
