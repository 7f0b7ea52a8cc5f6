/*
 * Stand-in for the game platform's servers (gateway open API, game API and IM WebSocket), which
 * cannot be had here. It is not the platform: it listens on 127.0.0.1 only, answers each request
 * that the virtual users make from the request itself, posts sent red packets to the IM
 * connections of the group's members, and prints one line for each request. Test code: it is not
 * part of the program's jar.
 */
package standin;

import cn.ishoping.encrypt.AesUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;

public class PlatformStandIn {
    /** the key with which VUser decrypts the getAppConfig answer */
    private static final String APP_CONFIG_KEY = "AES_KEY_16_BYTES";

    private final KeyPair keyPair;
    private final String publicKey;
    private final int requestedHttpPort;
    private final int requestedImPort;
    private HttpServer http;
    private Channel imServer;
    private final NioEventLoopGroup imLoops = new NioEventLoopGroup(0, new DefaultThreadFactory("standin-im", true));

    private final AtomicInteger lastUserId = new AtomicInteger(100);
    private final AtomicInteger lastPacketId = new AtomicInteger();
    /** login token -> the player of the login's param */
    private final Map<String, JSONObject> loginTokens = new ConcurrentHashMap<>();
    private final Map<String, Integer> userIds = new ConcurrentHashMap<>();
    private final Map<String, Integer> accessTokens = new ConcurrentHashMap<>();
    private final Map<Integer, Set<Integer>> groups = new ConcurrentHashMap<>();
    private final Map<Integer, Channel> imChannels = new ConcurrentHashMap<>();
    private final List<String> lines = new CopyOnWriteArrayList<>();
    private volatile String round = "{\"status\":0,\"bankerId\":0,\"endTime\":0}";

    public PlatformStandIn(int httpPort, int imPort) throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        publicKey = Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
        requestedHttpPort = httpPort;
        requestedImPort = imPort;
    }

    public static void main(String[] args) throws Exception {
        PlatformStandIn standIn = new PlatformStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8090,
                args.length > 1 ? Integer.parseInt(args[1]) : 8091);
        standIn.start();
        System.out.println("stand-in listening: http://127.0.0.1:" + standIn.httpPort() + ", ws://127.0.0.1:" + standIn.imPort());
    }

    public void start() throws IOException, InterruptedException {
        // answers go out at once, not held back for the client's delayed acknowledgement
        System.setProperty("sun.net.httpserver.nodelay", "true");
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, requestedHttpPort), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(new DefaultThreadFactory("standin-http", true)));
        http.start();

        imServer = new ServerBootstrap().group(imLoops).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(65536), new ImHandler());
                    }
                }).bind(loopback, requestedImPort).sync().channel();
    }

    public void stop() {
        http.stop(0);
        imLoops.shutdownGracefully();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int imPort() {
        return ((InetSocketAddress) imServer.localAddress()).getPort();
    }

    public String publicKey() {
        return publicKey;
    }

    /** one line a request: the path, then the body as it came or, when encrypted, decrypted */
    public List<String> lines() {
        return lines;
    }

    public int imConnections() {
        return imChannels.size();
    }

    /** the round that getRobNiuNiuInfo answers: {"status":S,"bankerId":B,"endTime":E} */
    public void round(String round) {
        this.round = round;
    }

    /** sends an IM text to every IM connection */
    public void push(String text) {
        imChannels.values().forEach(channel -> channel.writeAndFlush(new TextWebSocketFrame(text)));
    }

    /** the body that Encipher encrypted: encryptKey under the private key, then encryptData under that key */
    public String decrypt(JSONObject body) throws GeneralSecurityException {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        String aesKey = new String(rsa.doFinal(Base64.getDecoder().decode(body.getString("encryptKey"))), StandardCharsets.UTF_8);
        return AesUtils.decrypt(body.getString("encryptData"), aesKey);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(ByteStreams.toByteArray(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String answer;
        try {
            JSONObject request = new JSONObject();
            if (body.startsWith("{")) {
                request = JSON.parseObject(body);
                if (request.containsKey("encryptKey")) {
                    body = decrypt(request);
                    request = JSON.parseObject(body);
                }
            } else if (!body.isEmpty()) {
                for (String pair : body.split("&")) {
                    String[] nameValue = pair.split("=", 2);
                    request.put(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
                }
            }
            log(path + " " + body);
            answer = answer(path, request, body, accessTokens.get(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"))));
        } catch (RuntimeException | GeneralSecurityException e) {
            log(path + " failed: " + e);
            answer = failure(e.toString());
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String path, JSONObject request, String body, Integer user) {
        switch (path) {
            case "/openapi/player/login":
                String token = UUID.randomUUID().toString();
                loginTokens.put(token, JSON.parseObject(request.getString("param")));
                return success("200", new JSONObject().fluentPut("token", token));
            case "/openapi/player/balanceExchange":
            case "/openapi/player/gameLogin":
                return success("200", null);
            case "/laya/auth/basic/getAppConfig":
                return success(0, AesUtils.encrypt("{\"ws_url\":\"ws://127.0.0.1:" + imPort() + "\"}", APP_CONFIG_KEY));
            case "/laya/auth/open/api/secure":
            case "/auth/oauth/mobile/token":
                JSONObject player = loginTokens.get(request.getString("token"));
                if (player == null) {
                    return failure("unknown token");
                }
                int userId = userIds.computeIfAbsent(player.getString("playerId"), k -> lastUserId.incrementAndGet());
                String accessToken = UUID.randomUUID().toString();
                accessTokens.put(accessToken, userId);
                return success(0, new JSONObject().fluentPut("access_token", accessToken).fluentPut("public_key", publicKey)
                        .fluentPut("userName", player.getString("playerName")).fluentPut("userId", userId));
            case "/laya/social/skChatGroup/join":
                if (user == null) {
                    return failure("not logged in");
                }
                groups.computeIfAbsent(request.getIntValue("id"), k -> ConcurrentHashMap.newKeySet()).add(user);
                return success(0, null);
            case "/laya/social/skChatGroup/quit":
                members(request.getIntValue("id")).remove(user);
                return success(0, null);
            case "/social/skChatGroup/listOfficialGroup":
                JSONArray chatGroups = new JSONArray();
                groups.keySet().forEach(id -> chatGroups.add(new JSONObject().fluentPut("id", id)));
                return success(0, new JSONObject().fluentPut("skChatGroups", chatGroups));
            case "/laya/redpacket/redpacket/send":
                postPacket(request.getIntValue("groupId"), user, request.getIntValue("type"), request.getIntValue("count"));
                return success(0, null);
            case "/laya/redpacket/rabniuniu/sendRedpacket":
                int chatId = request.getIntValue("chatId");
                postPacket(chatId, user, 4, members(chatId).size());
                return success(0, null);
            case "/laya/redpacket/redpacket/grab":
            case "/laya/redpacket/redpacket/detail":
            case "/laya/redpacket/rabniuniu/bett":
            case "/laya/redpacket/rabniuniu/robBankeer":
            case "/laya/redpacket/rabniuniu/continueBanker":
            case "/auth/authentication/removeToken":
                return success(0, null);
            case "/laya/redpacket/rabniuniu/getUserFinance":
                return success(0, new JSONObject().fluentPut("frozenMoney", 0));
            case "/laya/redpacket/rabniuniu/getRobNiuNiuInfo":
                return success(0, JSON.parseObject(round));
            case "/push":
                push(body);
                return success(0, null);
            case "/round":
                round(body);
                return success(0, null);
            default:
                return failure("no such path");
        }
    }

    private void postPacket(int groupId, Integer from, int type, int count) {
        String content = new JSONObject().fluentPut("type", type).fluentPut("count", count)
                .fluentPut("redpacketId", lastPacketId.incrementAndGet()).toJSONString();
        String text = new JSONObject().fluentPut("command", 11).fluentPut("data", new JSONObject().fluentPut("chatId", groupId)
                .fluentPut("msgType", 6).fluentPut("from", from).fluentPut("content", content)).toJSONString();
        members(groupId).forEach(member -> {
            Channel channel = imChannels.get(member);
            if (channel != null) {
                channel.writeAndFlush(new TextWebSocketFrame(text));
            }
        });
    }

    /** the members of a group, none when it is not known */
    private Set<Integer> members(int groupId) {
        return groups.getOrDefault(groupId, Collections.emptySet());
    }

    private static String success(Object code, Object data) {
        return new JSONObject().fluentPut("code", code).fluentPut("data", data).toJSONString();
    }

    private static String failure(String msg) {
        return new JSONObject().fluentPut("code", 1).fluentPut("msg", msg).toJSONString();
    }

    private void log(String line) {
        lines.add(line);
        System.out.println(line);
    }

    /** the IM WebSocket: knows its user by the token of the handshake, then pushes the login message */
    private class ImHandler extends SimpleChannelInboundHandler<Object> {
        private WebSocketServerHandshaker handshaker;

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, Object msg) {
            Channel channel = ctx.channel();
            if (msg instanceof FullHttpRequest) {
                FullHttpRequest request = (FullHttpRequest) msg;
                List<String> token = new QueryStringDecoder(request.uri()).parameters().get("token");
                Integer userId = token == null ? null : accessTokens.get(token.get(0));
                log("IM " + request.uri() + " user " + userId);
                handshaker = new WebSocketServerHandshakerFactory("ws://127.0.0.1:" + imPort() + "/", null, false, 1280000)
                        .newHandshaker(request);
                if (userId == null || handshaker == null) {
                    channel.writeAndFlush(new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.UNAUTHORIZED))
                            .addListener(ChannelFutureListener.CLOSE);
                    return;
                }
                handshaker.handshake(channel, request).addListener(done -> {
                    imChannels.put(userId, channel);
                    channel.closeFuture().addListener(closed -> imChannels.remove(userId, channel));
                    channel.writeAndFlush(new TextWebSocketFrame("{\"command\":6,\"data\":{\"userId\":" + userId + "}}"));
                });
            } else if (msg instanceof CloseWebSocketFrame) {
                handshaker.close(channel, ((CloseWebSocketFrame) msg).retain());
            } else if (msg instanceof PingWebSocketFrame) {
                channel.writeAndFlush(new PongWebSocketFrame(((PingWebSocketFrame) msg).content().retain()));
            }
        }
    }
}
