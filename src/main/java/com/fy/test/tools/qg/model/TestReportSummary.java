/*
 * Holds the overall summary row of users, requests, test time and TPS, which opencsv maps to
 * columns 0 to 3.
 */
package com.fy.test.tools.qg.model;

import com.opencsv.bean.CsvBindByPosition;
import lombok.Data;

@Data
public class TestReportSummary {
    @CsvBindByPosition(position = 0)
    private int userAmount;
    @CsvBindByPosition(position = 1)
    private int reqAmount;
    @CsvBindByPosition(position = 2)
    private int testTime;
    @CsvBindByPosition(position = 3)
    private int tps;
}
