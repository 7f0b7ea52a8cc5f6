/*
 * Starts Runner on its own thread against a PlatformStandIn and, while the run is still going,
 * plays a rob-banker round over IM. It then waits for the run to end. The test methods share only
 * what this setup leaves behind: the server's request log, the probes' records, a few flags and
 * the CSV report. Most tests only read that state. startedUserLogsInListsGroupsAndLogsOut also
 * makes new requests of its own. It checks only paths that no other test counts.
 */
package com.fy.test.tools.qg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fy.test.tools.qg.model.MerchantConfig;
import com.fy.test.tools.qg.model.TestPlanConfig;
import com.fy.test.tools.qg.model.TestReportConfig;
import com.opencsv.CSVReader;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.PlatformStandIn;

/**
 * One load test as Main runs it, against the stand-in on free ports: 3 MINE_SWEEP users and 2
 * ROB_NIUNIU users (probes, turn-based), with a rob-banker round driven by hand while it runs.
 */
class LoadTestRunTest {
    /**
     * Started before the run and stopped after every test has read its log, so each test sees the
     * requests of the whole run.
     */
    private static PlatformStandIn standIn;
    private static TestPlanConfig plan;
    private static String reportFile;
    /**
     * Taken before the Runner thread exists. That thread is dead after join, so the isAlive filter
     * keeps it out of the later comparison.
     */
    private static Set<Thread> nonDaemonBefore;
    /**
     * Saved during the run because the connections close when the run ends. The assertion on it is
     * made later, in everyUserRunsItsSession.
     */
    private static boolean allConnected;
    /**
     * Expected path to whether it was logged within the wait. drive fills it once per call, so
     * four drives give four keys.
     */
    private static final Map<String, Boolean> roundCalls = new HashMap<>();

    @BeforeAll
    static void runLoadTest() throws Exception {
        // Port 0 binds each server to a free port. httpPort() reads the port that was actually
        // bound.
        standIn = new PlatformStandIn(0, 0);
        standIn.start();
        plan = ConfigLoader.load();
        // Gateway and game address both name the one HTTP server, which tells the two APIs apart
        // only by path.
        plan.setGateWayUrl("http://127.0.0.1:" + standIn.httpPort());
        plan.setGameAddr("http://127.0.0.1:" + standIn.httpPort());
        TestReportConfig reportConfig = plan.getReportConfigList().get(0);
        // The same name is given to TestReporter and later read back by the report test. The
        // timestamp keeps runs from overwriting each other.
        reportFile = reportConfig.getPath() + "/" + reportConfig.getPrefix() + System.currentTimeMillis() + ".csv";

        nonDaemonBefore = nonDaemonThreads();
        // Runner runs off this thread so the round below can be driven while users play;
        // runner.join then waits for the run to finish.
        Thread runner = new Thread(() -> new Runner(plan, new TestReporter(reportFile)).run());
        runner.start();
        // Five is three MINE_SWEEP plus two ROB_NIUNIU users. await gives up after 6 s with false
        // rather than throwing.
        allConnected = await(() -> standIn.imConnections() == 5);

        // The first probe made; its userId is read only once all five users are connected, and it
        // goes into every round as the banker.
        int banker = ProbeVUser.CREATED.get(0).getUserId();
        // Each drive returns only when its call shows up or its wait runs out, so the statuses are
        // set strictly in the order 2, 3, 4, 1.
        drive(2, banker, "/laya/redpacket/rabniuniu/robBankeer");
        drive(3, banker, "/laya/redpacket/rabniuniu/bett");
        drive(4, banker, "/laya/redpacket/rabniuniu/sendRedpacket");
        // last: giving up the banker waits for the controller's monitor, which a turn holds
        drive(1, banker, "/laya/redpacket/rabniuniu/continueBanker");
        // Every test below starts only after Runner.run has returned.
        runner.join();
    }

    @AfterAll
    static void stopStandIn() {
        // Closes both the HTTP server and the IM event loops.
        standIn.stop();
    }

    /** sets the round and pushes a game-state message to group 2 until the expected call comes */
    private static void drive(int status, int bankerId, String expectedPath) {
        // The round is set once, before any push, so each push makes the users read this status.
        standIn.round("{\"status\":" + status + ",\"bankerId\":" + bankerId + ",\"endTime\":1}");
        // Each attempt pushes, sleeps 300 ms and checks the log, and await adds 100 ms. That is
        // about 15 attempts in 6 s. A miss is stored as false and fails later, in
        // robBankerRoundLeadsToItsCalls.
        roundCalls.put(expectedPath, await(() -> {
            // push writes to every IM connection, not only group 2's members; the message itself
            // names chatId 2.
            standIn.push("{\"command\":6,\"data\":{\"chatId\":2}}");
            sleep(300);
            return count(expectedPath) > 0;
        }));
    }

    @Test
    void everyUserRunsItsSession() {
        for (String path : Arrays.asList("/openapi/player/login", "/openapi/player/balanceExchange", "/openapi/player/gameLogin",
                "/laya/auth/basic/getAppConfig", "/laya/auth/open/api/secure", "/laya/social/skChatGroup/join")) {
            // Each of the six session steps must be logged once per user, no more and no fewer:
            // five in all.
            assertEquals(5, count(path), path);
        }
        assertTrue(allConnected, "all 5 users hold an IM connection");
        // ImHandler logs each handshake as "IM <uri> user <id>". Exactly five lines with a known
        // user means one accepted IM connection per user.
        assertEquals(5, standIn.lines().stream().filter(l -> l.startsWith("IM ") && !l.endsWith("user null")).count());
    }

    @Test
    void openApiRequestsAreSignedWithTheMerchantSecret() {
        MerchantConfig merchant = plan.getMerchantList().get(0);
        // Takes the first login line, drops the path before the first space and splits the form on
        // "&" and the first "=". Values stay URL-encoded as sent, and a repeated field name would
        // make toMap throw.
        Map<String, String> form = Arrays.stream(lines("/openapi/player/login").get(0).split(" ", 2)[1].split("&"))
                .map(p -> p.split("=", 2)).collect(Collectors.toMap(p -> p[0], p -> p[1]));
        // The sign is the MD5 hex of rootKey, agentCode, secretKey, param, time and num joined in
        // exactly that order.
        assertEquals(DigestUtils.md5Hex(merchant.getRootKey() + merchant.getAgentCode() + merchant.getSecretKey()
                + form.get("param") + form.get("time") + form.get("num")), form.get("sign"));
    }

    @Test
    void redPacketsAreSentAndGrabbed() {
        // At least one send must be a type 1 packet that carries a bombNum.
        assertTrue(lines("/laya/redpacket/redpacket/send").stream().anyMatch(l -> l.contains("\"type\":1") && l.contains("bombNum")));
        assertTrue(count("/laya/redpacket/redpacket/grab") > 0);
        assertTrue(count("/laya/redpacket/redpacket/detail") > 0);
        assertTrue(count("/laya/redpacket/rabniuniu/getUserFinance") > 0);
    }

    @Test
    void controllerGroupSendsInTurnsIntervalSecondsApart() {
        // Send times of every probe in one sorted list, so gaps between different users count too.
        List<Long> turns = ProbeVUser.CREATED.stream().flatMap(p -> p.sendTimes.stream()).sorted().collect(Collectors.toList());
        assertTrue(turns.size() >= 2, "turns: " + turns.size());
        for (int i = 1; i < turns.size(); i++) {
            // The 900 ms floor leaves 100 ms of timer slack below the 1 s interval. For example,
            // sends at 1000, 2005 and 3001 pass, while sends at 1000 and 1500 fail.
            assertTrue(turns.get(i) - turns.get(i - 1) >= 900, "a turn lasts redPkgInterval (1) seconds");
        }
    }

    @Test
    void robBankerRoundLeadsToItsCalls() {
        // One key per drive call; a false value names its path in the failure message.
        assertEquals(4, roundCalls.size());
        roundCalls.forEach((path, seen) -> assertTrue(seen, path));
    }

    @Test
    void afterRunTimeEveryUserQuitsAndNothingKeepsTheProcess() {
        // Every one of the five users must quit its group exactly once.
        assertEquals(5, count("/laya/social/skChatGroup/quit"));
        // Polled because a connection may close a moment after the run returns.
        assertTrue(await(() -> standIn.imConnections() == 0), "IM connections closed");
        // The sets must be equal. A non-daemon thread started by the run and still alive breaks
        // this, and so does one from before that has since ended.
        assertTrue(await(() -> nonDaemonThreads().equals(nonDaemonBefore)), "no thread of the run keeps the process alive");
    }

    @Test
    void reportHasSummaryAndStatisticsPerGameTypeAndInterface() throws Exception {
        List<String[]> rows;
        try (CSVReader reader = new CSVReader(new FileReader(reportFile))) {
            rows = reader.readAll();
        }
        assertEquals("5", rows.get(0)[0]);
        assertTrue(Integer.parseInt(rows.get(0)[1]) > 30);
        assertTrue(Integer.parseInt(rows.get(0)[2]) >= plan.getRunTime());
        // The regex removes the last five comma-separated fields, leaving game type, path and
        // count. For example, "MINE_SWEEP,/x,5,30,30,40,50,10" becomes "MINE_SWEEP,/x,5". A field
        // that itself held a comma would shift this.
        List<String> statistics = rows.subList(1, rows.size()).stream().map(r -> String.join(",", r).replaceAll("(,[^,]*){5}$", ""))
                .collect(Collectors.toList());
        // The three MINE_SWEEP users and the two ROB_NIUNIU users each logged in once, so the
        // report splits the login count by game type.
        assertTrue(statistics.contains("MINE_SWEEP,/openapi/player/login,3"), statistics.toString());
        assertTrue(statistics.contains("ROB_NIUNIU,/openapi/player/login,2"), statistics.toString());
    }

    @Test
    void startedUserLogsInListsGroupsAndLogsOut() {
        // Uses the first probe again after its session has ended, so a fresh login must still
        // work.
        ProbeVUser vuser = ProbeVUser.CREATED.get(0);
        String accessToken = vuser.getAccessToken();
        assertTrue(vuser.login());
        // A second login must give a new token, and the Authorization header must be switched to
        // it.
        assertNotEquals(accessToken, vuser.getHeaders().get("Authorization"));
        assertEquals(vuser.getAccessToken(), vuser.getHeaders().get("Authorization"));
        vuser.getGameInfo();
        // Exactly one each, because only this test's own calls reach these two paths.
        assertEquals(1, count("/social/skChatGroup/listOfficialGroup"));
        vuser.logout();
        assertEquals(1, count("/auth/authentication/removeToken"));
    }

    private static List<String> lines(String path) {
        // The trailing space stops "/a" from matching "/a/b". Lines "path failed: ..." also start
        // this way, so failed requests are counted too.
        return standIn.lines().stream().filter(l -> l.startsWith(path + " ")).collect(Collectors.toList());
    }

    private static long count(String path) {
        return lines(path).size();
    }

    private static Set<Thread> nonDaemonThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> !t.isDaemon() && t.isAlive()).collect(Collectors.toSet());
    }

    private static boolean await(BooleanSupplier condition) {
        // The condition is checked before each 100 ms sleep, so it runs at least once. The method
        // returns false once 6 s have passed.
        for (long end = System.currentTimeMillis() + 6000; System.currentTimeMillis() < end; sleep(100)) {
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Turned into an unchecked exception so lambdas such as BooleanSupplier can call
            // sleep; the thread's interrupt flag is not set again.
            throw new IllegalStateException(e);
        }
    }
}
