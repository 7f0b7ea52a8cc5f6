/*
 * Starts a test run: loads the plan, logs it as indented JSON, picks the first report configured
 * with csv format, opens a reporter on a timestamped file and runs the plan with it on the calling
 * thread.
 */
package com.fy.test.tools.qg;

import com.alibaba.fastjson.JSONObject;
import com.fy.test.tools.qg.model.TestPlanConfig;
import com.fy.test.tools.qg.model.TestReportConfig;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * description: 测试开始
 *
 */
public class Main {
    private static final Logger LOG = LoggerFactory.getLogger(Main.class);

    public static void main(String[] args) {
        LOG.info("START TEST...");
        LOG.info("LOAD CONFIG FILE,,,");
        TestPlanConfig testPlanConfig = ConfigLoader.load();
        LOG.info("压测配置文件: \n{}", JSONObject.toJSONString(testPlanConfig, true));
        DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd_HHmmss");
        // The pattern yields names such as path/prefix2024-01-31_142530.csv once joined below.
        String reportTime = LocalDateTime.now().format(timeFormatter);
        // load has already filled the cache, so this reads the same plan object.
        List<TestReportConfig> csvReports = ConfigLoader.getTestPlanConfig()
                .getReportConfigList().parallelStream().filter(r -> r.getFormat().equalsIgnoreCase("csv")).collect(Collectors.toList());

            // If no report has format csv, get(0) throws IndexOutOfBoundsException before any test
            // starts.
            TestReportConfig reportConfig = csvReports.get(0);
            TestReporter testReporter = new TestReporter(reportConfig.getPath() + "/" + reportConfig.getPrefix() + reportTime + ".csv");
            new Runner(testPlanConfig, testReporter).run();
    }
}
