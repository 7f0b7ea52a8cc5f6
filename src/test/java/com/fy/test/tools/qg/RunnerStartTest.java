/*
 * Runs Runner with run time 0 and every game of the plan switched to ProbeVUser, with offline set,
 * so no server is needed. The sequential test checks start order, the gaps between starts, each
 * user's player data, group user ids and shared controllers. The concurrent test checks through
 * the latch count that each user started only after all had counted down.
 */
package com.fy.test.tools.qg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fy.test.tools.qg.model.TestPlanConfig;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * How Runner makes and starts the users, with offline probes for every group.
 */
class RunnerStartTest {
    /**
     * Shared by both tests; each writes its own report file name.
     */
    @TempDir
    static java.nio.file.Path reports;

    private TestPlanConfig plan;

    @BeforeEach
    void offlinePlan() {
        // ProbeVUser's static flag and list outlive earlier tests, so both are reset before each
        // run.
        ProbeVUser.offline = true;
        ProbeVUser.CREATED.clear();
        plan = ConfigLoader.load();
        plan.setRunTime(0);
        plan.getMerchantList().get(0).getGameList().forEach(g -> g.setVuserClass(ProbeVUser.class.getName()));
    }

    @Test
    void sequentialUsersStartOneByOneWithTheirPlayersAndControllers() {
        new Runner(plan, new TestReporter(reports.resolve("sequential.csv").toString())).run();

        List<ProbeVUser> users = ProbeVUser.CREATED;
        assertEquals(5, users.size());
        List<ProbeVUser> byStart = users.stream().sorted(Comparator.comparingLong(u -> u.startedAt)).collect(Collectors.toList());
        // Sorting by start time must not change the creation order: users start in the order they
        // are made.
        assertEquals(users, byStart);
        for (int i = 1; i < byStart.size(); i++) {
            // 150 ms leaves 50 ms of slack under the 200 ms interval named in the message.
            assertTrue(byStart.get(i).startedAt - byStart.get(i - 1).startedAt >= 150, "wait-interval 200 ms apart");
        }
        assertEquals("1001,1002,1003,1004,1005", users.stream().map(u -> u.getVuConfig().getPlayerId()).collect(Collectors.joining(",")));
        assertEquals("player4", users.get(3).getVuConfig().getUserName());
        assertEquals("QG001", users.get(3).getVuConfig().getAgentCode());
        // Group user ids restart at 1 for each game: 1, 2, 3 for the first three users, then 1, 2.
        assertEquals("1,2,3,1,2", users.stream().map(u -> String.valueOf(u.getGroupUserId())).collect(Collectors.joining(",")));
        // Users 0 and 2 are in the same game and share a controller. User 3 is in the other game
        // and has its own.
        assertSame(users.get(0).getGameController(), users.get(2).getGameController());
        assertNotSame(users.get(0).getGameController(), users.get(3).getGameController());
    }

    @Test
    void concurrentUsersStartTogetherThroughTheLatch() {
        plan.setConcurrency(true);
        new Runner(plan, new TestReporter(reports.resolve("concurrent.csv").toString())).run();

        assertEquals(5, ProbeVUser.CREATED.size());
        ProbeVUser.CREATED.forEach(u -> assertEquals(0, u.latchCountAtStart, "starts only when all are started"));
    }
}
