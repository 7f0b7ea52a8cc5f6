/*
 * Gathers one item per timed request from any number of threads and at the end turns them into a
 * CSV file. The file holds a summary of user count, request count, test time and requests per
 * second. It then holds, per game type and request path, the count, average, median, 80th
 * percentile, maximum and minimum of the response times. Items are only read when report runs,
 * which works on a snapshot of what has been added so far.
 */
package com.fy.test.tools.qg;

import com.fy.test.tools.qg.model.TestReporrItem;
import com.fy.test.tools.qg.model.TestReportStatistic;
import com.fy.test.tools.qg.model.TestReportSummary;
import com.opencsv.bean.StatefulBeanToCsvBuilder;
import com.opencsv.exceptions.CsvException;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects the timed requests of every virtual user and writes the CSV report: a summary row, then
 * one statistic row for each game type and interface.
 */
public class TestReporter {
    private static final Logger LOG = LoggerFactory.getLogger(TestReporter.class);

    private final String reportFile;

    /**
     * A concurrent queue because the users' threads add to it while the run is on.
     */
    private final Queue<TestReporrItem> items = new ConcurrentLinkedQueue<>();

    public TestReporter(String reportFile) {
        this.reportFile = reportFile;
    }

    public void add(TestReporrItem item) {
        items.add(item);
    }

    public void report(int userAmount, long testSeconds) {
        // A snapshot copy, so items added while the report is built are left out.
        List<TestReporrItem> done = new ArrayList<>(items);
        TestReportSummary summary = new TestReportSummary();
        summary.setUserAmount(userAmount);
        summary.setReqAmount(done.size());
        summary.setTestTime((int) testSeconds);
        // Whole requests per second by integer division over at least one second: 250 requests in
        // 4 s give 62, and in 0 s give 250.
        summary.setTps((int) (done.size() / Math.max(1, testSeconds)));

        // game type -> interface -> response times in milliseconds
        Map<String, Map<String, List<Long>>> times = new TreeMap<>();
        // Keyed first by the item's des, which the HTTP pool sets to the game type name, then by
        // the URL path only, so host and query don't split rows; TreeMap keeps the rows sorted.
        done.forEach(item -> times.computeIfAbsent(item.getDes(), k -> new TreeMap<>())
                .computeIfAbsent(URI.create(item.getRequest()).getPath(), k -> new ArrayList<>())
                .add(Math.round(item.getResponseTime())));

        List<TestReportStatistic> statistics = new ArrayList<>();
        // Each list holds at least one time, since a list is only made when an item is added, so
        // the average, get(0) and the last element always exist.
        times.forEach((gameType, interfaces) -> interfaces.forEach((path, millis) -> {
            Collections.sort(millis);
            TestReportStatistic statistic = TestReportStatistic.newInstatnce();
            statistic.setGameType(gameType);
            statistic.setNetIterface(path);
            statistic.setCount((long) millis.size());
            statistic.setAvg((int) Math.round(millis.stream().mapToLong(Long::longValue).average().getAsDouble()));
            statistic.setMedian(percentile(millis, 50));
            statistic.setTopEightLine(percentile(millis, 80));
            statistic.setMax(millis.get(millis.size() - 1));
            statistic.setMin(millis.get(0));
            statistics.add(statistic);
        }));

        File file = new File(reportFile).getAbsoluteFile();
        file.getParentFile().mkdirs();
        // newBufferedWriter truncates any existing file; the summary and then the statistic rows
        // go into the same file.
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            new StatefulBeanToCsvBuilder<TestReportSummary>(writer).build().write(summary);
            new StatefulBeanToCsvBuilder<TestReportStatistic>(writer).build().write(statistics);
        } catch (IOException | CsvException e) {
            throw new IllegalStateException("failed to write report " + reportFile, e);
        }
        LOG.info("report of {} requests written to {}", done.size(), file);
    }

    /**
     * Nearest rank: the smallest time that at least p percent of the sorted times do not exceed.
     */
    private static long percentile(List<Long> sortedMillis, int p) {
        // With five times and p 80: ceil(5 * 80 / 100.0) = 4, index 3, the fourth smallest; p 50
        // gives ceil(2.5) = 3, index 2, the middle one.
        return sortedMillis.get((int) Math.ceil(sortedMillis.size() * p / 100.0) - 1);
    }
}
