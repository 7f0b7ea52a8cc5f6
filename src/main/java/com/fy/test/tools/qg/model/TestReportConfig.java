package com.fy.test.tools.qg.model;

import lombok.Data;

/**
 * One report of the plan: the report is written to path/prefix + time + "." + format.
 */
@Data
public class TestReportConfig {
    private String path;

    private String prefix;

    private String format;
}
