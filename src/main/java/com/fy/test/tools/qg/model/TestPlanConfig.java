/*
 * Holds the settings of one load-test plan as a plain bean, and Lombok's @Data generates the
 * getters and setters used to fill and read it.
 */
package com.fy.test.tools.qg.model;

import lombok.Data;

import java.util.List;

/**
 *  压测配置参数
 */
@Data
public class TestPlanConfig {
    //模拟虚拟用户数
    private int vuserAmount;

    private String testDataPath;
    //商户编码
    private String tenant;
    //游戏地址
    private String wsAddr;
    //运行时间设置
    private long runTime;
    //网关地址
    private String gateWayUrl;
    //游戏入口地址
    private String gameAddr;

    /**
     * Nested per-merchant settings; null until set, since no default list is created.
     */
    private List<MerchantConfig> merchantList;

    private List<TestReportConfig> reportConfigList;
    //是否开启并发
    private boolean concurrency;
    //用户登陆间隔时间
    private int waitInterval;
}
