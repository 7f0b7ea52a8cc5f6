package com.fy.test.tools.qg;

import com.fy.test.tools.qg.model.GameConfig;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

/**
 * description:  获取新的庄
 *
 */
public class BankerSelector {

    private GameConfig gameConfig;
    private volatile int bankerId;
    private volatile int intervalTime;

    /**
     * Starts its own background thread that redraws the banker and the interval every
     * sendFrequencyMax seconds, with the first draw after 1 second. The thread is a daemon, so it
     * does not keep the process alive.
     */
    public BankerSelector(GameConfig gameConfig){
        this.gameConfig = gameConfig;
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setDaemon(true).build());
        executor.scheduleAtFixedRate(() -> {
            // Inclusive range 1..vuserNums, e.g. 5 users gives 1 to 5. vuserNums must be at least
            // 1, or nextInt throws.
            bankerId = ThreadLocalRandom.current().nextInt(1, this.gameConfig.getVuserNums()+1);
            // Drawn from min..max inclusive. min must not exceed max. The period below must be
            // positive, or scheduleAtFixedRate throws.
            intervalTime = ThreadLocalRandom.current().nextInt(this.gameConfig.getSendFrequencyMin(), this.gameConfig.getSendFrequencyMax()+1);
        }, 1L, this.gameConfig.getSendFrequencyMax(), TimeUnit.SECONDS);
    }

    /**
     * Returns 0 until the first scheduled draw has run.
     */
    public int newBankerId() {
        return bankerId;
    }

    public int getIntervalTime() {
        return intervalTime;
    }
}
