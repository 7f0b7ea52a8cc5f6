/*
 * Drives the IM message handlers and the WebSocket handler with probe users and checks which game
 * calls each message leads to. Probes keep a list of the calls they made, and handler work queued
 * on a probe's executor is waited for before that list is checked. Users that must reach the game
 * address are plain VUsers, whose requests fail because nothing listens there. Rob-banker cases
 * share one GameController between two users, and the handshake test runs in an EmbeddedChannel
 * with a writer that holds the outgoing bytes.
 */
package com.fy.test.tools.qg;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.fy.test.tools.qg.controller.GameController;
import com.fy.test.tools.qg.handler.CommonGameMessageHandler;
import com.fy.test.tools.qg.handler.GameMessageHandler;
import com.fy.test.tools.qg.handler.RobniuniuGameMessageHandler;
import com.fy.test.tools.qg.handler.WebSocketClientHandler;
import com.fy.test.tools.qg.model.GameGroupConfig;
import com.fy.test.tools.qg.model.GameType;
import com.fy.test.tools.qg.model.VUser;
import com.fy.test.tools.qg.model.VUserConfig;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.util.CharsetUtil;

import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import standin.PlatformStandIn;

/**
 * What the handlers make a user do for each IM message, on offline probes.
 */
class GameMessageHandlerTest {
    /**
     * A command 6 message carrying the user's id, used as the login push by the scheduling test.
     */
    private static final String LOGIN_PUSH = "{\"command\":6,\"data\":{\"userId\":101}}";

    @BeforeAll
    static void offline() {
        // Set once before any test, on the static flag shared by every probe.
        ProbeVUser.offline = true;
    }

    /**
     * Two users of a rob-banker group: A (groupUserId 1, userId 101) is both the server's banker
     * of the round and the controller's banker and next banker; B (2, 102) is neither.
     */
    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', value = {
            "status 1 continue    | 6  | 0  | {}                                     | 1 | 5 | info finance continue | info finance",
            "status 2 rob         | 6  | 0  | {}                                     | 2 | 5 | info finance rob      | info finance",
            "status 3 bet         | 6  | 0  | {}                                     | 3 | 5 | info finance          | info finance bet",
            "status 4 send        | 6  | 0  | {}                                     | 4 | 5 | info finance sendPkg  | info finance",
            "no end time, ask again | 6 | 0 | {}                                     | 0 | 0 | info info finance     | info info finance",
            "system 3 continue    | 11 | 11 | {\"type\":3}                           | 0 | 5 | finance info continue | finance info",
            "system 4 bet         | 11 | 11 | {\"type\":4}                           | 0 | 5 | finance               | finance bet",
            "system 7 bet         | 11 | 11 | {\"type\":7}                           | 0 | 5 | -                     | bet",
            "system 5 rob         | 11 | 11 | {\"type\":5}                           | 0 | 5 | finance rob           | finance",
            "system 8 send        | 11 | 11 | {\"type\":8}                           | 0 | 5 | sendPkg               | -",
            "notice 4 rob         | 36 | 0  | {\"type\":4,\"msg\":\"again\"}         | 0 | 5 | rob                   | -",
            "notice without msg   | 36 | 0  | {\"type\":4}                           | 0 | 5 | -                     | -",
            "red packet grabbed   | 11 | 6  | {\"type\":1,\"count\":2,\"redpacketId\":9} | 0 | 5 | grab 9         | grab 9",
            "type 3 not grabbed   | 11 | 6  | {\"type\":3,\"count\":2,\"redpacketId\":9} | 0 | 5 | -              | -",
    })
    void robniuniuHandlerActsOnStatusesSystemMessagesAndNotices(String name, int command, int msgType, String content,
            int status, int endTime, String callsOfA, String callsOfB) throws Exception {
        // Each row gives command, msgType, content, round status and endTime, then the calls
        // expected of A and of B, with - for none; for example, status 3 expects info finance of A
        // but info finance bet of B, so only the non-banker bets, and endTime 0 makes both ask for
        // info twice.
        GameGroupConfig group = group(GameType.ROB_NIUNIU);
        // A single controller for both users, so A and B see the same banker state.
        GameController gameController = new GameController(group);
        ProbeVUser a = probe(group, 1, 101, gameController);
        ProbeVUser b = probe(group, 2, 102, gameController);
        String msg = message(command, msgType, content);
        for (ProbeVUser user : new ProbeVUser[] {a, b}) {
            // bankerId 101 makes A the server's banker of the round in every row.
            user.round = "{\"status\":" + status + ",\"bankerId\":101,\"endTime\":" + endTime + "}";
            new RobniuniuGameMessageHandler().handle(user, msg);
            // Waits on an empty task so that the work the handler queued on the executor has run
            // before the calls are read.
            user.executor.submit(() -> { }).get();
        }
        assertEquals(callsOfA, calls(a), "A");
        assertEquals(callsOfB, calls(b), "B");
    }

    @Test
    void loginPushStartsPeriodicSendingOfUsersInTheirGroupExceptSolitaire() {
        // A task is queued only for a mine-sweep user already in its group; out of the group, or
        // in solitaire, nothing is scheduled.
        assertEquals(1, scheduledAfterLoginPush(GameType.MINE_SWEEP, true));
        assertEquals(0, scheduledAfterLoginPush(GameType.MINE_SWEEP, false));
        assertEquals(0, scheduledAfterLoginPush(GameType.SOLITAIRE, true));
    }

    @Test
    void commonHandlerGrabsRedPacketsButNotTypeThree() throws Exception {
        ProbeVUser user = probe(group(GameType.NIU_NIU), 1, 101, null);
        GameMessageHandler handler = new CommonGameMessageHandler();
        // The red packet of type 2 with id 7 is grabbed; the next one, of type 3 with id 8, is
        // not, so only grab 7 is recorded.
        handler.handle(user, message(11, 6, "{\"type\":2,\"count\":3,\"redpacketId\":7}"));
        handler.handle(user, message(11, 6, "{\"type\":3,\"count\":3,\"redpacketId\":8}"));
        user.executor.submit(() -> { }).get();
        assertEquals("grab 7", calls(user));
    }

    @Test
    void noGrabGroupMakesNoGrabRequest() throws Exception {
        String publicKey = new PlatformStandIn(0, 0).publicKey();
        // Plain VUsers, not probes, so grabPackage goes to the network.
        VUser noGrab = new VUser(1, new VUserConfig(), group(GameType.NO_GRAB));
        VUser mineSweep = new VUser(1, new VUserConfig(), group(GameType.MINE_SWEEP));
        for (VUser user : new VUser[] {noGrab, mineSweep}) {
            // Both get the same key and started flag, so only the game type differs.
            user.setPublicKey(publicKey);
            user.setGameStarted(true);
        }
        // nothing listens at the config's game address, so a request fails
        assertDoesNotThrow(() -> noGrab.grabPackage(5));
        assertThrows(UncheckedIOException.class, () -> mineSweep.grabPackage(5));
    }

    @Test
    void givingUpTheBankerWakesTheWaitingTurnBasedSenders() throws Exception {
        GameGroupConfig group = group(GameType.ROB_NIUNIU);
        group.setVuserNums(2);
        group.setUseGameController(true);
        group.setRedPkgIntervalMin(1);
        group.setRedPkgIntervalMax(1);
        GameController gameController = new GameController(group);
        // Banker 3 is neither sender's id, so both senders wait for a turn.
        gameController.setBankerId(3);
        ProbeVUser[] senders = {probe(group, 1, 101, gameController), probe(group, 2, 102, gameController)};
        for (ProbeVUser sender : senders) {
            sender.setGameStarted(true);
            Thread thread = new Thread(sender.getPackageSender());
            // Daemon threads, since a sender that is never woken would otherwise keep the JVM
            // running.
            thread.setDaemon(true);
            thread.start();
        }
        // A separate plain user on the same controller, which gives up the banker.
        VUser banker = new VUser(1, new VUserConfig(), group);
        banker.setGameController(gameController);
        banker.setPublicKey(new PlatformStandIn(0, 0).publicKey());
        // Up to 20 tries 50 ms apart, about one second, stopping as soon as either sender has
        // sent.
        for (int i = 0; i < 20 && senders[0].sendTimes.isEmpty() && senders[1].sendTimes.isEmpty(); i++) {
            // nothing listens at the config's game address, so the request itself fails
            assertThrows(UncheckedIOException.class, banker::determineContinueBanker);
            Thread.sleep(50);
        }
        assertTrue(senders[0].sendTimes.size() + senders[1].sendTimes.size() > 0, "the new banker takes its turn");
    }

    /**
     * The upgrade request stays unwritten while channelActive runs, as when the socket can't take
     * it at once; then the handshake completes and the group filter passes or drops each text.
     */
    @Test
    void imHandlerShakesHandsWhileTheUpgradeIsPendingAndFiltersByGroup() {
        ProbeVUser user = probe(group(GameType.NIU_NIU), 1, 101, null);
        user.setAccessToken("token");
        user.setWsAddrss("ws://127.0.0.1:1");
        List<String> handled = new ArrayList<>();
        List<Object> held = new ArrayList<>();
        List<ChannelPromise> pending = new ArrayList<>();
        // Placed first, next to the channel, so it receives the encoded upgrade request; it keeps
        // the bytes and the promise and completes nothing, which leaves the write pending.
        EmbeddedChannel channel = new EmbeddedChannel(new ChannelOutboundHandlerAdapter() {
            @Override
            public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
                held.add(msg);
                pending.add(promise);
            }
        }, new HttpClientCodec(), new HttpObjectAggregator(65536), new WebSocketClientHandler(user, (vuser, msg) -> handled.add(msg)));
        assertTrue(channel.isOpen(), "the pending upgrade write does not close the connection");

        // Completing the held promise reports the upgrade request as written.
        pending.get(0).setSuccess();
        // The key is read from the raw request bytes that the codec encoded.
        Matcher key = Pattern.compile("(?i)sec-websocket-key: (\\S+)").matcher(((ByteBuf) held.get(0)).toString(CharsetUtil.US_ASCII));
        assertTrue(key.find());
        // The accept value the WebSocket standard requires: Base64 of SHA-1 over the key followed
        // by the standard's fixed GUID.
        String accept = Base64.getEncoder().encodeToString(DigestUtils.sha1(key.group(1) + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"));
        // A 101 response carrying that value completes the handshake.
        channel.writeInbound(Unpooled.copiedBuffer("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n", CharsetUtil.US_ASCII));
        // The group id is 2, so chatId 2 passes and chatId 3 is dropped; texts with no chatId or a
        // non-numeric one are passed on, as the expected list shows.
        for (String text : new String[] {"{\"data\":{\"chatId\":2}}", "{\"data\":{\"chatId\":3}}", "{\"data\":{\"content\":\"chatId?\"}}",
                "{\"data\":{\"chatId\":\"none\"}}"}) {
            channel.writeInbound(new TextWebSocketFrame(text));
        }
        assertTrue(channel.isOpen(), "a text without a numeric chatId does not close the connection");
        assertEquals("[{\"data\":{\"chatId\":2}}, {\"data\":{\"content\":\"chatId?\"}}, {\"data\":{\"chatId\":\"none\"}}]", handled.toString());
    }

    /**
     * Counts the tasks waiting in the user's executor queue right after the push.
     */
    private static int scheduledAfterLoginPush(GameType gameType, boolean inGroup) {
        ProbeVUser user = probe(group(gameType), 1, 101, null);
        user.setInGroup(inGroup);
        new CommonGameMessageHandler().handle(user, LOGIN_PUSH);
        return user.executor.getQueue().size();
    }

    private static GameGroupConfig group(GameType gameType) {
        GameGroupConfig group = new GameGroupConfig();
        group.setGameType(gameType);
        // groupId 2 is the chatId the handshake test lets through.
        group.setGroupId(2);
        group.setVuserNums(1);
        return group;
    }

    private static ProbeVUser probe(GameGroupConfig group, int groupUserId, int userId, GameController gameController) {
        ProbeVUser user = new ProbeVUser(groupUserId, new VUserConfig(), group);
        user.setUserId(userId);
        user.setGameController(gameController);
        return user;
    }

    private static String message(int command, int msgType, String content) {
        // Builds {command, data: {msgType, from: 7, content}}, with content as a JSON string
        // inside the JSON.
        return new JSONObject().fluentPut("command", command)
                .fluentPut("data", new JSONObject().fluentPut("msgType", msgType).fluentPut("from", 7).fluentPut("content", content))
                .toJSONString();
    }

    private static String calls(ProbeVUser user) {
        // - stands for no calls, matching the CSV rows.
        return user.calls.isEmpty() ? "-" : String.join(" ", user.calls);
    }
}
