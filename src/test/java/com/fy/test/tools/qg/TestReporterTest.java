/*
 * Feeds TestReporter five MINE_SWEEP timings and one ROB_NIUNIU timing, calls report(2, 3) and
 * compares every line of the CSV, quoting included. The file lies under a folder that does not
 * exist yet, so the reporter must create it.
 */
package com.fy.test.tools.qg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fy.test.tools.qg.model.TestReporrItem;
import com.fy.test.tools.qg.model.VUserConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TestReporterTest {

    @Test
    void reportHoldsTheSummaryAndTheFiguresOfEachGameTypeAndInterface(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("new-folder/report.csv");
        TestReporter reporter = new TestReporter(file.toString());
        // The mean of the five timings is 30.08 and is written as 30. The smallest, 10.4, is
        // written as 10, and 7.6 below comes out as 8, so figures are rounded rather than cut off.
        for (double millis : new double[] {30, 10.4, 50, 20, 40}) {
            // Host and port are dropped; the report row keeps only the URL's path.
            reporter.add(item("MINE_SWEEP", "http://127.0.0.1:9/laya/redpacket/redpacket/grab", millis));
        }
        reporter.add(item("ROB_NIUNIU", "http://127.0.0.1:9/laya/redpacket/rabniuniu/bett", 7.6));
        reporter.report(2, 3);

        assertEquals(Arrays.asList(
                "\"2\",\"6\",\"3\",\"2\"",
                "\"MINE_SWEEP\",\"/laya/redpacket/redpacket/grab\",\"5\",\"30\",\"30\",\"40\",\"50\",\"10\"",
                "\"ROB_NIUNIU\",\"/laya/redpacket/rabniuniu/bett\",\"1\",\"8\",\"8\",\"8\",\"8\",\"8\""),
                Files.readAllLines(file));
    }

    private static TestReporrItem item(String gameType, String url, double millis) {
        TestReporrItem item = new TestReporrItem(new VUserConfig(), millis, url, "{\"code\":0}");
        // des carries the game type that the report groups by.
        item.setDes(gameType);
        return item;
    }
}
