/*
 * Checks that a GameController passes the banker around every user of its group, and that a
 * BankerSelector draws nothing in its first second, then a banker within the group and the
 * configured interval, without adding a non-daemon thread.
 */
package com.fy.test.tools.qg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fy.test.tools.qg.controller.GameController;
import com.fy.test.tools.qg.model.GameConfig;
import com.fy.test.tools.qg.model.GameGroupConfig;
import com.google.common.collect.ImmutableSet;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class BankerTest {

    @Test
    void controllerHandsTheTurnToEveryUserOfTheGroup() {
        GameGroupConfig group = new GameGroupConfig();
        group.setVuserNums(3);
        GameController gameController = new GameController(group);
        assertTrue(gameController.hasUpdateBanker(), "starts with the banker it drew");

        Set<Integer> bankers = new HashSet<>();
        // 300 updates among three users; the set must be exactly 1 to 3, so no id outside the
        // group comes up.
        for (int i = 0; i < 300; i++) {
            gameController.updateBankerId();
            bankers.add(gameController.getNextBankerId());
        }
        assertEquals(ImmutableSet.of(1, 2, 3), bankers);
    }

    @Test
    void selectorDrawsBankerAndIntervalAfterOneSecond() throws InterruptedException {
        GameConfig gameConfig = new GameConfig();
        gameConfig.setVuserNums(3);
        gameConfig.setSendFrequencyMin(2);
        // Equal min and max leave 2 as the only possible interval.
        gameConfig.setSendFrequencyMax(2);
        // Counted before the selector exists, so any non-daemon thread it starts shows up as a
        // difference.
        long nonDaemonThreads = nonDaemonThreads();
        BankerSelector bankerSelector = new BankerSelector(gameConfig);
        assertEquals(0, bankerSelector.newBankerId());

        Thread.sleep(1500);
        assertTrue(bankerSelector.newBankerId() >= 1 && bankerSelector.newBankerId() <= 3);
        assertEquals(2, bankerSelector.getIntervalTime());
        assertEquals(nonDaemonThreads, nonDaemonThreads(), "the selector's thread does not keep the process alive");
    }

    private static long nonDaemonThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> !t.isDaemon()).count();
    }
}
