/*
 * Groups a merchant's keys with its game groups and test plan; Lombok generates all accessors.
 */
package com.fy.test.tools.qg.model;

import java.util.List;

import lombok.Data;

@Data
public class MerchantConfig {
    /** 游戏id */
    private String rootKey;

    /** 厂商id */
    private String agentCode;

    /** 密钥 */
    private String secretKey;

    /** 游戏组（一个厂商对应多个游戏类型） */
    private List<GameGroupConfig> gameList;

    /** 游戏参与者plan **/
    private TestPlanConfig testPlanConfig;
}
