/*
 * Describes one game group: its type, id and password, how many virtual users of which class, the
 * min/max ranges for rob and bet amounts and intervals, the red packet count, interval and amount
 * ranges, plus the merchant and test plan it belongs to.
 */
package com.fy.test.tools.qg.model;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over every field here,
 * groupPasswd included, so a field added later joins all of them.
 */
@Data
public class GameGroupConfig {

    /** 游戏类型 */
    private GameType gameType;

    /** 描述 */
    private String description;

    /** 游戏组id */
    private int groupId;

    /** 游戏组密码 */
    private String groupPasswd;

    /** 虚拟用户数量 */
    private int vuserNums;

    /** 虚拟用户类 */
    private String vuserClass;

    /** 抢注最小注数 */
    private int robMoneyScopeMin;

    /** 抢注最大注数 */
    private int robMoneyScopeMax;

    /** 下注最小注数 */
    private int betMoneyScopeMin;

    /** 下注最大注数 */
    private int betMoneyScopeMax;

    /** 抢注最小时间间隔 */
    private int robPeriodScopeMin;

    /** 抢注最大时间间隔 */
    private int robPeriodScopeMax;

    /** 下注最小时间间隔 */
    private int betPeriodScopeMin;

    /** 下注最大时间间隔 */
    private int betPeriodScopeMax;

    /** 最小红包个数 */
    private int redPkgScopeMin;

    /** 最大红包个数 */
    private int redPkgScopeMax;

    /** 红包最小间隔时间 */
    private int redPkgIntervalMin;

    /** 红包最大间隔时间 */
    private int redPkgIntervalMax;

    /** 红包最小金额数 */
    private int redPkgNumsMin;

    /** 红包最大金额数 */
    private int redPkgNumsMax;

    /** 是否使用GameController进行通信 */
    private boolean useGameController = false;

    /** 单次下注范围上限 */
    private int betScopeMax;

    /** 供应商配置 */
    private MerchantConfig merchantConfig;

    /** 测试计划(一个游戏组对应一个测试计划) */
    private TestPlanConfig testPlanConfig;

}
