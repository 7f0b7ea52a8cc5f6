/*
 * Keeps one game group's shared state for its simulated users: the current banker id, a drawn next
 * banker id, and rob and bet interval times that a shared scheduler thread redraws every second.
 * Money amounts, red-packet amounts and red-packet intervals are drawn fresh on each call from
 * inclusive ranges in GameGroupConfig. The constructor draws a next banker and makes it the
 * banker, so hasUpdateBanker starts out true. updateBankerId by itself changes only nextBankerId;
 * bankerId follows only through setBankerId or advanceBanker.
 */
package com.fy.test.tools.qg.controller;

import com.fy.test.tools.qg.model.GameGroupConfig;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

public class GameController {
    /**
     * Group user id of the current banker; volatile so handler threads that call getBankerId
     * without the lock see writes made by advanceBanker or setBankerId.
     */
    private volatile int bankerId=1;

    /**
     * Stays 0, as does betIntervalTime, until the scheduled task first runs about one second after
     * construction.
     */
    private volatile int robIntervalTime;

    private volatile int betIntervalTime;

    private GameGroupConfig gameGroupConfig;

    /**
     * Always in 1..vuserNums inclusive once updateBankerId has run, which the constructor ensures.
     */
    private volatile int nextBankerId=1;

    /**
     * Static, so every controller shares this one scheduler thread, and each constructor adds one
     * more task to it. Its thread is a daemon, so it does not keep the process alive after a run.
     */
    private static ScheduledExecutorService executor= Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setDaemon(true).build());

    public GameController(GameGroupConfig gameGroupConfig) {
        this.gameGroupConfig=gameGroupConfig;

        // 每秒重新随机抢庄、下注的间隔时间
        executor.scheduleAtFixedRate(()->{
            // nextInt's upper bound is exclusive, so +1 makes the max reachable: min 2, max 5
            // yields 2..5, and min equal to max yields that value. If min exceeds max, nextInt
            // throws, and the executor then drops all later runs of this task.
            this.robIntervalTime= ThreadLocalRandom.current().nextInt(this.gameGroupConfig.getRobPeriodScopeMin(),this.gameGroupConfig.getRobPeriodScopeMax()+1);
            this.betIntervalTime=ThreadLocalRandom.current().nextInt(this.gameGroupConfig.getBetPeriodScopeMin(),this.gameGroupConfig.getBetPeriodScopeMax()+1);
        },1,1, TimeUnit.SECONDS);

        updateBankerId();
        // Right after the draw bankerId equals nextBankerId, so a new controller reports
        // hasUpdateBanker as true.
        bankerId=getNextBankerId();
    }

    public int getBankMoney(int previousBankerMoney){
        return ThreadLocalRandom.current().nextInt(gameGroupConfig.getRobMoneyScopeMin(),gameGroupConfig.getRobMoneyScopeMax()+1);
    }

    public int getBetMoney(){
        return ThreadLocalRandom.current().nextInt(gameGroupConfig.getBetMoneyScopeMin(),gameGroupConfig.getBetMoneyScopeMax()+1);
    }

    public synchronized void updateBankerId(){
        // Synchronized, like advanceBanker, so a draw cannot interleave with a draw and assign
        // inside advanceBanker; for example, vuserNums 10 yields 1..10.
        nextBankerId=ThreadLocalRandom.current().nextInt(1,gameGroupConfig.getVuserNums()+1);
    }

    /**
     * Draws the next banker, makes it the banker and wakes the users that wait on this controller
     * for their turn.
     */
    public synchronized void advanceBanker(){
        updateBankerId();
        setBankerId(getNextBankerId());
        notifyAll();
    }

    public int getRedPkgMoney(){
        return ThreadLocalRandom.current().nextInt(gameGroupConfig.getRedPkgScopeMin(),gameGroupConfig.getRedPkgScopeMax()+1);
    }

    public int getRedPkgInterval(){
        return ThreadLocalRandom.current().nextInt(gameGroupConfig.getRedPkgIntervalMin(),gameGroupConfig.getRedPkgIntervalMax()+1);
    }

    public int getBankerId() {
        return bankerId;
    }

    public void setBankerId(int bankerId) {
        this.bankerId = bankerId;
    }

    public int getRobIntervalTime() {
        return robIntervalTime;
    }

    public int getBetIntervalTime() {
        return betIntervalTime;
    }

    public int getBankMoney() {
        return getBankMoney(0);
    }

    public int getNextBankerId() {
        return nextBankerId;
    }

    /**
     * True after construction or advanceBanker, or when a new draw repeats the current banker;
     * false after updateBankerId picks another id, until setBankerId catches up.
     */
    public boolean hasUpdateBanker(){
        return bankerId==nextBankerId;
    }
}
