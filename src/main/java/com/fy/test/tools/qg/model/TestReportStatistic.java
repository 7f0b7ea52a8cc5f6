/*
 * Holds one row of per-interface response-time statistics, with opencsv binding each field to a
 * fixed CSV column from 0 to 7; newInstatnce hands out empty copies.
 */
package com.fy.test.tools.qg.model;

import com.opencsv.bean.CsvBindByPosition;
import lombok.Data;

import java.io.Serializable;

@Data
public class TestReportStatistic implements Serializable, Cloneable {
    /**
     * Private prototype with every field null; Lombok skips static fields, so only newInstatnce
     * reaches it.
     */
    private static TestReportStatistic testReportStatistic = new TestReportStatistic();
    private static final long serialVersionUID = 1L;
    @CsvBindByPosition(position = 0)
    private String gameType;
    @CsvBindByPosition(position = 1)
    private String netIterface;
    @CsvBindByPosition(position = 2)
    private Long count;
    @CsvBindByPosition(position = 3)
    private Integer avg;
    @CsvBindByPosition(position = 4)
    private Long median;
    @CsvBindByPosition(position = 5)
    private Long topEightLine;
    @CsvBindByPosition(position = 6)
    private Long max;
    @CsvBindByPosition(position = 7)
    private Long min;

    public static TestReportStatistic newInstatnce() {
        try {
            return (TestReportStatistic) testReportStatistic.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        // Reached only if clone throws, which implementing Cloneable prevents; both paths give an
        // all-null row.
        return new TestReportStatistic();
    }

}
