package com.fy.test.tools.qg.model;

import lombok.Data;

/**
 * The data of getRobNiuNiuInfo: the round of a rob-banker game group.
 */
@Data
public class RobNiuniuInfo {
    //状态(0=等待开始,1=下注,2=抢庄,3=下注中,4=抢红包,5=发牌,6=结束)
    private int status;

    private int bankerId;

    private long endTime;
}
