/*
 * Each instance adds itself to the static CREATED list on construction, so tests reach the users
 * that Runner made, in the order they were made. Each override records a call name in calls, and
 * sendPackage also records its time in sendTimes. startGame stores when it was entered and the
 * latch count at that moment. CREATED and offline are static, so they outlive a test within one
 * JVM and must be reset by whoever depends on them.
 */
package com.fy.test.tools.qg;

import com.fy.test.tools.qg.model.GameGroupConfig;
import com.fy.test.tools.qg.model.VUser;
import com.fy.test.tools.qg.model.VUserConfig;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * A VUser that records the game calls made on it. Offline, it records them only, answers
 * getRobNiuNiuInfo with {@link #round} and runs its tasks on {@link #executor}; online, it does
 * the real calls too.
 */
public class ProbeVUser extends VUser {
    /**
     * A copy-on-write list, so users made on other threads can be added while a test iterates over
     * it.
     */
    static final List<ProbeVUser> CREATED = new CopyOnWriteArrayList<>();
    /**
     * Set by the test thread and read by the run's threads, hence volatile.
     */
    static volatile boolean offline;

    final Queue<String> calls = new ConcurrentLinkedQueue<>();
    final Queue<Long> sendTimes = new ConcurrentLinkedQueue<>();
    final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    volatile String round;
    /**
     * Taken on entry, before any real start, so it reflects when Runner started this user.
     */
    volatile long startedAt;
    /**
     * Stays -1 when startGame ran without a latch. Otherwise it holds the count at entry, and 0
     * shows every user had counted down first.
     */
    volatile long latchCountAtStart = -1;

    public ProbeVUser(int groupUserId, VUserConfig vuConfig, GameGroupConfig gameGroupConfig) {
        super(groupUserId, vuConfig, gameGroupConfig);
        CREATED.add(this);
    }

    @Override
    public void startGame() {
        startedAt = System.currentTimeMillis();
        if (getCountDownLatch() != null) {
            latchCountAtStart = getCountDownLatch().getCount();
        }
        if (!offline) {
            super.startGame();
        }
    }

    @Override
    public void sendPackage() {
        // Recorded online and offline alike, before the call.
        sendTimes.add(System.currentTimeMillis());
        call("send", super::sendPackage);
    }

    @Override
    public void grabPackage(int redPacketId) {
        call("grab " + redPacketId, () -> super.grabPackage(redPacketId));
    }

    @Override
    public void getFinance() {
        call("finance", super::getFinance);
    }

    @Override
    public String getRobNiuNiuInfo() {
        // Recorded directly rather than through call because this method must return a value.
        calls.add("info");
        return offline ? round : super.getRobNiuNiuInfo();
    }

    @Override
    public void determineContinueBanker() {
        call("continue", super::determineContinueBanker);
    }

    @Override
    public void robBanker() {
        call("rob", super::robBanker);
    }

    @Override
    public void bet() {
        call("bet", super::bet);
    }

    @Override
    public void sendRobniuniuPkg() {
        call("sendPkg", super::sendRobniuniuPkg);
    }

    @Override
    public ScheduledExecutorService getExecutors() {
        return offline ? executor : super.getExecutors();
    }

    private void call(String name, Runnable real) {
        // The name is added before the real call, so a call that throws is still recorded.
        calls.add(name);
        if (!offline) {
            real.run();
        }
    }
}
