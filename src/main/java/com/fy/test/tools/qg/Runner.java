/*
 * Starts the load test and waits it out: each virtual user of every group takes the next row of
 * the CSV test data as its player, and all users of one group share one GameController. Users
 * start either together behind a latch or one by one with a pause, and each gets a daemon sender
 * thread that waits until the user is in its group. After the run time every user is told to stop
 * and then joined, and the reporter, which the HTTP pool has fed with timed requests, writes the
 * report.
 */
package com.fy.test.tools.qg;

import com.fy.test.tools.qg.controller.GameController;
import com.fy.test.tools.qg.model.GameGroupConfig;
import com.fy.test.tools.qg.model.MerchantConfig;
import com.fy.test.tools.qg.model.TestPlanConfig;
import com.fy.test.tools.qg.model.VUser;
import com.fy.test.tools.qg.model.VUserConfig;
import com.fy.test.tools.qg.utils.HttpClientPoolUtil;
import com.opencsv.CSVReader;
import com.opencsv.exceptions.CsvException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the plan: starts one virtual user per player of each running group, stops them all after
 * runTime seconds and writes the report.
 */
public class Runner {
    private static final Logger LOG = LoggerFactory.getLogger(Runner.class);

    private final TestPlanConfig plan;

    private final TestReporter reporter;

    public Runner(TestPlanConfig plan, TestReporter reporter) {
        this.plan = plan;
        this.reporter = reporter;
    }

    public void run() {
        // Set before any user starts, so that every request the users make is timed into this
        // reporter.
        HttpClientPoolUtil.setTestReporter(reporter);
        // Rows are consumed in order, one per user; a plan with more users than rows ends in
        // NoSuchElementException from next().
        Iterator<String[]> players = readPlayers().iterator();
        CountDownLatch countDownLatch = new CountDownLatch(plan.getVuserAmount());
        List<VUser> vusers = new ArrayList<>();
        // Taken before the users start, so the reported test time also covers the start-up pauses
        // and the stop and join at the end.
        long start = System.currentTimeMillis();

        for (MerchantConfig merchant : plan.getMerchantList()) {
            for (GameGroupConfig group : merchant.getGameList()) {
                GameController gameController = new GameController(group);
                for (int groupUserId = 1; groupUserId <= group.getVuserNums(); groupUserId++) {
                    String[] player = players.next();
                    VUserConfig vuConfig = new VUserConfig();
                    vuConfig.setTenant(plan.getTenant());
                    vuConfig.setAgentCode(merchant.getAgentCode());
                    // Column 0 is the player id and column 1 the user name; a row with fewer than
                    // two columns throws ArrayIndexOutOfBoundsException.
                    vuConfig.setPlayerId(player[0].trim());
                    vuConfig.setUserName(player[1].trim());

                    VUser vuser = newVUser(group.getVuserClass(), groupUserId, vuConfig, group);
                    vuser.setGameController(gameController);
                    vusers.add(vuser);
                    start(vuser, countDownLatch);
                }
            }
        }
        LOG.info("{} vusers started, running for {} seconds", vusers.size(), plan.getRunTime());
        sleep(TimeUnit.SECONDS.toMillis(plan.getRunTime()));

        LOG.info("run time is over, stopping the vusers");
        // Every user is asked to stop before any is joined, so they wind down in parallel instead
        // of one after another.
        vusers.forEach(VUser::stopGame);
        for (VUser vuser : vusers) {
            try {
                vuser.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Elapsed milliseconds are truncated to whole seconds, so 4999 ms is reported as 4.
        reporter.report(plan.getVuserAmount(), TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - start));
    }

    private void start(VUser vuser, CountDownLatch countDownLatch) {
        if (plan.isConcurrency()) {
            // every user waits on the latch until the last one is started
            vuser.setCountDownLatch(countDownLatch);
            vuser.start();
            countDownLatch.countDown();
        } else {
            vuser.start();
            // waitInterval is taken as milliseconds here and is paid after every user, the last
            // one included.
            sleep(plan.getWaitInterval());
        }

        // the sender needs gameStarted and the public key, so it starts once the user is in its group
        Thread sender = new Thread(() -> {
            // Polls every 100 ms; if the user thread ends before it joins its group, the loop
            // stops and no sender runs.
            while (!vuser.isInGroup() && vuser.isAlive()) {
                sleep(100);
            }
            if (vuser.isInGroup()) {
                vuser.getPackageSender().run();
            }
        }, vuser.getName() + "-sender");
        // a turn-based sender may wait on its controller for a turn that never comes
        sender.setDaemon(true);
        sender.start();
    }

    private List<String[]> readPlayers() {
        // The test data is read from the class path, not the file system, and held fully in
        // memory.
        try (CSVReader reader = new CSVReader(new InputStreamReader(
                Runner.class.getClassLoader().getResourceAsStream(plan.getTestDataPath()), StandardCharsets.UTF_8))) {
            return reader.readAll();
        } catch (IOException | CsvException e) {
            throw new IllegalStateException("failed to read test data " + plan.getTestDataPath(), e);
        }
    }

    private static VUser newVUser(String vuserClass, int groupUserId, VUserConfig vuConfig, GameGroupConfig group) {
        try {
            // The class must extend VUser and have a public (int, VUserConfig, GameGroupConfig)
            // constructor; a class outside VUser fails with ClassCastException from asSubclass,
            // which is not wrapped here.
            return Class.forName(vuserClass).asSubclass(VUser.class)
                    .getConstructor(int.class, VUserConfig.class, GameGroupConfig.class)
                    .newInstance(groupUserId, vuConfig, group);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create vuser of class " + vuserClass, e);
        }
    }

    private static void sleep(long millis) {
        try {
            // An interrupt ends the sleep early and leaves the interrupt flag set for the caller.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
