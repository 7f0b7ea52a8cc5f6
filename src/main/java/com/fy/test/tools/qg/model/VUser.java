/*
 * Simulates one player account as a thread that drives a game server over HTTP and then WebSocket.
 * startGame, called from run, chains these steps, and each runs only if the one before returned
 * true: open-API login for a token, a balance exchange, a game login, finding the WebSocket
 * address, fetching an access token and public key, joining the group, and finally a blocking
 * WebSocket connection. Later game requests depend on state that earlier steps fill in: the
 * headers map gains Authorization, and publicKey encrypts every game request body. Red packages
 * are sent by packageSender, which loops while the volatile gameStarted flag is set and, in
 * controller mode, takes turns on the shared GameController monitor. stopGame clears that flag,
 * shuts the executors and the shared event loop, and leaves the group.
 */
package com.fy.test.tools.qg.model;

import cn.ishoping.encrypt.AesUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;
import com.fy.test.tools.qg.ConfigLoader;
import com.fy.test.tools.qg.controller.GameController;
import com.fy.test.tools.qg.handler.CommonGameMessageHandler;
import com.fy.test.tools.qg.handler.GameMessageHandler;
import com.fy.test.tools.qg.handler.RobniuniuGameMessageHandler;
import com.fy.test.tools.qg.handler.WebSocketClientHandler;
import com.fy.test.tools.qg.utils.Encipher;
import com.fy.test.tools.qg.utils.HttpClientPoolUtil;
import com.fy.test.tools.qg.utils.RandomProvider;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.util.internal.ThreadLocalRandom;

import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.Header;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * run waits on the optional latch and then calls startGame, so the whole login-to-WebSocket
 * sequence happens on this thread.
 */
public class VUser extends Thread {
	private static final Logger LOG = LoggerFactory.getLogger(VUser.class);

	private String loginToken;

	/**
	 * common headers
	 */
	private Map<String, String> headers = Maps.newHashMap();
	List<Header> headerList = Lists.newArrayList();
	Set<Integer> joinedGroupList = Sets.newHashSet();
	/**
	 * Static, so every VUser shares one loop; the first stopGame on any instance shuts it down,
	 * and after that openWebSocketConnection refuses to connect for all instances.
	 */
	private static NioEventLoopGroup eventLoopGroup = new NioEventLoopGroup();

	/**
	 * Set only through setGroupConifg; every request in this class reads gameGroupConfig, the one
	 * passed to the constructor, instead.
	 */
	private GameGroupConfig groupConifg;

	private double balance;

	private double frozenMoney;

	private boolean inGroup;

	private String serialNumber;

	private int userId;

	private String nickName;

	private String accessToken;

	private String publicKey;

	/**
	 * The user's position in the group. It is compared with the controller's banker id in the
	 * turn-taking sender and with the 5 to 99 range in grabPackage.
	 */
	private int groupUserId;
	private VUserConfig vuConfig;

	private GameGroupConfig gameGroupConfig;

	private GameController gameController;

	/**
	 * Volatile because the packageSender loop reads it on another thread while stopGame and
	 * startGame write it.
	 */
	private volatile boolean gameStarted = false;

	private String wsAddrss;

	/**
	 * Built in init and handed out by getPackageSender; this class never starts it itself.
	 */
	private Runnable packageSender;

	private GameMessageHandler gameMessageHandler;

	/**
	 * Form-encoded headers for the open-API calls, which send signed form bodies; the JSON headers
	 * map is used for the gateway and game endpoints.
	 */
	private final Map<String, String> formHeaders = Maps.newHashMap();

	/**
	 * One single-thread scheduler per user, created in init and shut down in stopGame; it is
	 * exposed through getExecutors.
	 */
	private ScheduledExecutorService executors;

	/**
	 * Set from outside. run waits on it for at most 5 seconds when concurrency is configured,
	 * while getWsAddress waits on it with no limit.
	 */
	private CountDownLatch countDownLatch;

	/**
	 * These request bodies are reused across calls. Each call overwrites its keys, so a key stays
	 * until it is replaced or removed, which is why determineContinueBanker puts money back every
	 * time.
	 */
	private JSONObject redPacketDetailJson = new JSONObject();
	private String gameAddr;

	private JSONObject grabPackageJson = new JSONObject();
	private JSONObject sendRobniuniuPkgJson = new JSONObject();
	private JSONObject determineContinueBankerJson = new JSONObject();
	private JSONObject robBankerJson = new JSONObject();
	private JSONObject betJson = new JSONObject();
	private JSONObject robniuniuInfoJson = new JSONObject();
	private JSONObject commonRedPackageJson = new JSONObject();
	private JSONObject commonRedPackageExtJson = new JSONObject();
	private JSONObject financeJson = new JSONObject();

	public Runnable getPackageSender() {
		return packageSender;
	}

	/**
	 * The fields are assigned before init because init reads vuConfig and gameGroupConfig.
	 */
	public VUser(int groupUserId, VUserConfig vuConfig, GameGroupConfig gameGroupConfig) {
		this.gameGroupConfig = gameGroupConfig;
		this.groupUserId = groupUserId;
		this.vuConfig = vuConfig;
		init();
	}

	/**
	 * Builds the two header sets, picks the package-sending loop and picks the message handler.
	 * All of them depend on configuration that is fixed for the life of the user.
	 */
	private void init() {
		gameAddr = ConfigLoader.getTestPlanConfig().getGameAddr();
		executors = Executors.newSingleThreadScheduledExecutor();
		headers.put("Content-Type", "application/json");
		headers.put("Type", "APP");
		headers.put("Tenant", vuConfig.getTenant());

		formHeaders.put("Accept", "application/json");
		formHeaders.put("tenant", vuConfig.getTenant());
		formHeaders.put("Content-Type", "application/x-www-form-urlencoded");
		formHeaders.put("Type", "APP");

		// Turn-taking mode. A sender holds the controller's monitor and sends only when its
		// groupUserId equals the banker id, then sleeps for the interval while still holding the
		// monitor and advances the banker. Other senders call wait(), which releases the monitor
		// until something notifies gameController. gameController must be set before the loop
		// runs, because synchronizing on null throws.
		if (gameGroupConfig.isUseGameController()) {
			packageSender = () -> {
				while (gameStarted) {
					synchronized (gameController) {
						if (groupUserId == gameController.getBankerId()) {
							sendPackage();

							if (LOG.isDebugEnabled()) {
								LOG.debug("{} will sleep for {} seconds", userId, gameController.getRedPkgInterval());
							}

							try {
								TimeUnit.SECONDS.sleep(gameController.getRedPkgInterval());
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							gameController.advanceBanker();
						} else {
							try {
								gameController.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			};
		} else {
			// Without a controller every user sends on its own each interval, but the interval is
			// still read from gameController, so that field must be set here too.
			packageSender = () -> {
				while (gameStarted) {
					sendPackage();
					try {
						TimeUnit.SECONDS.sleep(gameController.getRedPkgInterval());
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};
		}

		// Type ids 4, 5 and 6 all get the Robniuniu handler; any other id gets the common handler.
		switch (gameGroupConfig.getGameType().getTypeId()) {
		case 4:
			gameMessageHandler = new RobniuniuGameMessageHandler();
			break;
		case 5:
			gameMessageHandler = new RobniuniuGameMessageHandler();
			break;
		case 6:
			gameMessageHandler = new RobniuniuGameMessageHandler();
			break;
		default:
			gameMessageHandler = new CommonGameMessageHandler();
			break;
		}
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	private boolean checkSuccess(String response, String msg) {
		// A code that is not an integer makes parseInt throw NumberFormatException instead of
		// returning false. A code of 0 means success for the gateway and game endpoints.
		int code = Integer.parseInt(JSONPath.extract(response, "$.code").toString());

		if (code == 0) {
			// success
			if (LOG.isDebugEnabled()) {
				LOG.info("{} {} with gorup {} recieved {}", vuConfig.getUserName(), msg,
						getGameGroupConfig().getGroupId(), response);
			}
			return true;
		} else {
			LOG.error("{} {} with gorup {} recieved {}", vuConfig.getUserName(), msg,
					getGameGroupConfig().getGroupId(), response);
			return false;
		}
	}

	/**
	 * Signs open-API requests. The sign is the MD5 hex of rootKey, agentCode, secretKey, params,
	 * time and num concatenated in that order. For example, rootKey "r", agentCode "a", secretKey
	 * "s", params "{}", time 1000 and num 12345678 hash "ras{}100012345678". The secret key itself
	 * is not sent, only the hash.
	 */
	private String buildRequestParams(String params) {
		MerchantConfig merchantConfig = getGameGroupConfig().getMerchantConfig();
		long time = Instant.now().toEpochMilli();
		// The upper bound is exclusive, so num is an eight-digit value from 10000000 to 99999998.
		int num = ThreadLocalRandom.current().nextInt(10000000, 99999999);
		String sign = DigestUtils
				.md5Hex(merchantConfig.getRootKey() + merchantConfig.getAgentCode() + merchantConfig.getSecretKey() + params + time + num);

		return "rootKey=" + merchantConfig.getRootKey() + "&agentcode=" + merchantConfig.getAgentCode() + "&param=" + params + "&time="
				+ time + "&num=" + num + "&sign=" + sign;
	}

	/**
	 * The first step of startGame. It posts a signed player login and, on a "200" code, stores the
	 * returned token in loginToken, which later steps need.
	 */
	private boolean getLoginToken() {
		LOG.info("{} vuser login: ", vuConfig.getUserName());

		JSONObject params = new JSONObject();
		params.put("playerId", vuConfig.getPlayerId());
		params.put("playerName", vuConfig.getUserName());
		String formParams = buildRequestParams(params.toJSONString());

		if (LOG.isDebugEnabled()) {
			LOG.debug("{} 获取Token: {} ", vuConfig.getUserName(), formParams);
		}

		String responseStr = HttpClientPoolUtil.execute(getGameGroupConfig().getTestPlanConfig().getGateWayUrl() + "/openapi/player/login",
				formParams, formHeaders, this);

		boolean result = openApiResponseChecker(responseStr, "/openapi/player/login");
		if (result) {
			String token = JSONPath.extract(responseStr, "$.data.token").toString();
			vuConfig.setToken(token);
			loginToken = token;
			vuConfig.setToken(token);
		}

		return result;
	}

	/**
	 * Open-API responses succeed on code "200", unlike checkSuccess, which expects 0.
	 */
	private boolean openApiResponseChecker(String responseStr, String url) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("{} request: {}, reponse: {}", vuConfig.getUserID(), url, responseStr);
		}

		// The code is compared as a string, so 200 and "200" both pass. Failures are not logged
		// here, unlike in checkSuccess.
		if ("200".equals(JSONPath.extract(responseStr, "$.code").toString())) {
			return true;
		}

		return false;
	}

	/**
	 * startGame uses getTokenAndPublicKey instead. This method posts the login token to the
	 * gateway's oauth endpoint and on success fills in the same access token, public key, headers
	 * and user identity.
	 */
	public boolean login() {
		JSONObject loginJson = new JSONObject();
		loginJson.put("token", loginToken);

		String response = HttpClientPoolUtil.execute(getGameGroupConfig().getTestPlanConfig().getGateWayUrl() + "/auth/oauth/mobile/token",
				loginJson.toJSONString(), this.headers, this);
		boolean checkSuccess = checkSuccess(response, "get token");
		if (checkSuccess) {
			JSONObject data = JSONObject.parseObject(response).getJSONObject("data");
			setAccessToken(data.get("access_token").toString());
			setPublicKey(data.get("public_key").toString());
			// The raw access token goes into the Authorization header, and every encrypted game
			// request after this sends it.
			headers.put("Authorization", accessToken);
			headers.put("userName", vuConfig.getUserName());

			String userName = JSONPath.extract(response, "$.data.userName").toString();
			String userId = JSONPath.extract(response, "$.data.userId").toString();

			vuConfig.setUserName(userName);
			vuConfig.setUserID(Integer.parseInt(userId));
			this.setUserId(Integer.parseInt(userId));
		}

		return checkSuccess;
	}

	public void getGameInfo() {
		// The body's type field carries the group id.
		JSONObject jsonObject = JSONObject.parseObject("{\"type\": " + getGameGroupConfig().getGroupId() + "}");
		String responseBody = HttpClientPoolUtil.execute(getGameGroupConfig().getTestPlanConfig().getGateWayUrl() + "/social/skChatGroup/listOfficialGroup",
				jsonObject.toJSONString(), this.headers, this);
		JSONObject responseJson = JSONObject.parseObject(responseBody);
		JSONArray jsonArray = responseJson.getJSONObject("data").getJSONArray("skChatGroups");
		jsonArray.stream().forEach(jobj -> {
			JSONObject gameGroupInfoJson = JSONObject.parseObject(jobj.toString());
			gameGroupInfoJson.getIntValue("id");
		});
	}

	public void getFinance() {
		// The body is filled only on the first call, so userId and chatId stay as they were at
		// that time even if setUserId runs again later.
		if (!financeJson.containsKey("userId")) {
			financeJson.put("userId", getUserId());
			financeJson.put("chatId", getGameGroupConfig().getGroupId());
		}

		String encryptData = Encipher.getEncryptData(financeJson.toJSONString(), this.publicKey);
		String responseBody = HttpClientPoolUtil.execute(this.gameAddr + "/laya/redpacket/rabniuniu/getUserFinance", encryptData, this.headers,
				this);
		boolean checkSuccess = checkSuccess(responseBody, "get finance");
		if (checkSuccess) {
			// The parsed value is a local variable that is only logged; the frozenMoney field
			// changes only through its setter.
			double frozenMoney = Double.parseDouble(JSONPath.extract(responseBody, "$.data.frozenMoney").toString());
			if (frozenMoney > 0) {
				LOG.warn("{} has frozen money: {}", userId, frozenMoney);
			}
		}
	}

	public void openWebSocketConnection() {

		// Connects only while the game is running and the shared event loop is alive; otherwise it
		// logs a warning and returns.
		if (gameStarted && !eventLoopGroup.isShutdown()) {

		} else {
			LOG.warn("game stoped or vuser event loop havs shutdown already, will not connect to IM server");
			return;
		}

		NioSocketChannel nioSocketChannel = new NioSocketChannel();
		// 1,200,000 ms is 20 minutes for the connect timeout, and 600,000 ms is 10 minutes for the
		// socket timeout.
		nioSocketChannel.config().setOption(ChannelOption.CONNECT_TIMEOUT_MILLIS, 1200000);
		nioSocketChannel.config().setOption(ChannelOption.SO_TIMEOUT, 600000);
		nioSocketChannel.config().setOption(ChannelOption.SO_KEEPALIVE, true);
		eventLoopGroup.register(nioSocketChannel);

		WebSocketClientHandler webSocketClientHandler = new WebSocketClientHandler(this, gameMessageHandler);

		ChannelPipeline pipeline = nioSocketChannel.pipeline();
		pipeline.addLast("http-codec", new HttpClientCodec());
		// Joins HTTP fragments such as the WebSocket handshake response into a full message of up
		// to 65536 bytes before the WebSocket handler sees it.
		pipeline.addLast("aggregator", new HttpObjectAggregator(65536));
		pipeline.addLast("ws-handler", webSocketClientHandler);

		String[] wsStrArr = wsAddrss.replace("ws://", "").split(":");
		String hostname = wsStrArr[0];
		int port = 80;

		if (wsStrArr.length > 1) {
			port = Integer.parseInt(wsStrArr[1]);
		}

		InetSocketAddress socketAddress = new InetSocketAddress(hostname, port);
		try {
			LOG.info("{} TRY TO CONNECT IM SERVER {} port: {} NOW", getUserId(), socketAddress.getHostName(), socketAddress.getPort());
			// sync blocks this thread until the connection is made. The closeFuture sync below
			// then blocks until the channel closes, so startGame does not return while the
			// connection is open.
			ChannelFuture channelFuture = nioSocketChannel.connect(socketAddress).sync();

			// The listener is added after the close future has already completed, so Netty runs it
			// immediately.
			channelFuture.channel().closeFuture().sync().addListener(new ChannelFutureListener() {
				@Override
				public void operationComplete(ChannelFuture future) throws Exception {
					if (future.isSuccess()) {
						LOG.info("IM SERVER CLOSEED TCP CONNECTION!");
					}
				}
			});
		} catch (Exception e) {
			LOG.error("连接IM失败: {}", e.getCause());
			e.printStackTrace();
		}
	}

	/**
	 * Needs publicKey, access token and headers from getTokenAndPublicKey first. The group id and
	 * password are encrypted with the server's public key.
	 */
	public boolean joinGroup() {
		JSONObject requestJson = new JSONObject();
		requestJson.put("id", getGameGroupConfig().getGroupId());
		requestJson.put("pwd", getGameGroupConfig().getGroupPasswd());

		String encryptData = Encipher.getEncryptData(requestJson.toJSONString(), getPublicKey());
		String response = HttpClientPoolUtil.execute(gameAddr + "/laya/social/skChatGroup/join", encryptData, this.headers, this);
		return checkSuccess(response, "join group");
	}

	public void getChatGamePage() {

	}

	public void quit() {
		// accessToken is set only after a token step succeeds, so a user whose startup failed
		// before that point sends no quit request.
		if (!Strings.isNullOrEmpty(this.accessToken)) {
			quitByGroupId(getGameGroupConfig().getGroupId());
		} else {
			// no need to out, user did not join any game group
		}
	}

	public void quitByGroupId(int groupId) {
		JSONObject requestJson = new JSONObject();
		requestJson.put("id", groupId);
		String encryptData = Encipher.getEncryptData(requestJson.toJSONString(), getPublicKey());
		String response = HttpClientPoolUtil.execute(gameAddr + "/laya/social/skChatGroup/quit", encryptData, this.headers, this);
		checkSuccess(response, "quit group");
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public void logout() {
		// Sends a null body; the user is identified only by the Authorization header, if it was
		// set.
		HttpClientPoolUtil.execute(getGameGroupConfig().getTestPlanConfig().getGateWayUrl() + "/auth/authentication/removeToken", null, headers, this);

		LOG.info("{} , id: {} , logout", getSerialNumber(), getUserId());
	}

	public double getBalance() {
		return balance;
	}

	public void setBalance(double balance) {
		this.balance = balance;
	}

	public double getFrozenMoney() {
		return frozenMoney;
	}

	public void setFrozenMoney(double frozenMoney) {
		this.frozenMoney = frozenMoney;
	}

	public void updateReaminingBankMoney(int betMoney) {
	}

	public String getVuserBasicInfo() {
		// The value labelled phone is the configured user name.
		return "vuser { vid: " + getSerialNumber() + ", id: " + getUserId() + ", phone: " + vuConfig.getUserName() + "}";
	}

	public void bet() {
		betJson.put("chatId", gameGroupConfig.getGroupId());
		betJson.put("money", gameController.getBetMoney());
		betJson.put("userId", getUserId());

		if (gameGroupConfig.getGameType() == GameType.DRAGON_TIGER) {
			// Dragon-tiger bets pick betAttr from 0, 1 or 2 at random. Since the game type is
			// fixed per user, betJson never carries a stale betAttr for other types.
			betJson.put("betAttr", ThreadLocalRandom.current().nextInt(0, 3));
		}

		String encryptData = Encipher.getEncryptData(betJson.toJSONString(), getPublicKey());
		String response = HttpClientPoolUtil.execute(gameAddr + "/laya/redpacket/rabniuniu/bett", encryptData, this.headers, this);

		checkSuccess(response, "bett");
	}

	@Override
	public void run() {
		try {
			// If the latch does not reach zero within 5 seconds, await returns false and the game
			// starts anyway. An interrupt is printed and the game also starts.
			if (ConfigLoader.getTestPlanConfig().isConcurrency()) {
				if (Objects.nonNull(countDownLatch)) {
					countDownLatch.await(5, TimeUnit.SECONDS);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		startGame();
	}

	public GameGroupConfig getGroupConifg() {
		return groupConifg;
	}

	public void setGroupConifg(GameGroupConfig groupConifg) {
		this.groupConifg = groupConifg;
	}

	public int getGroupUserId() {
		return groupUserId;
	}

	public GameGroupConfig getGameGroupConfig() {
		return gameGroupConfig;
	}

	public void startGame() {

		// Set first so that openWebSocketConnection's precondition holds and packageSender loops
		// can run. If a later step fails, the flag stays true and the method just stops.
		gameStarted = true;

		boolean result = getLoginToken();

		if (result) {
			result = balanceExchenge();
		}

		if (result) {
			result = gameLogin();
		}

		if (result) {
			// A WebSocket address in the test plan takes priority over fetching it from the
			// server's app config.
			if (Strings.isNullOrEmpty(ConfigLoader.getTestPlanConfig().getWsAddr())) {
				result = getWsAddr();
			} else {
				wsAddrss = ConfigLoader.getTestPlanConfig().getWsAddr();
			}
		}

		if (result) {
			result = getTokenAndPublicKey();
		}

		if (result) {
			result = joinGroup();
			// Records whether the join succeeded, so callers can tell a user that logged in but is
			// not in the group.
			inGroup = result;
		}

		if (result) {
			openWebSocketConnection();
		}

	}

	private boolean gameLogin() {
		JSONObject params = new JSONObject();
		params.put("token", loginToken);
		// The game id is picked at random from 0 to 5, and every call sends player type 2.
		params.put("gameid", ThreadLocalRandom.current().nextInt(0, 6));
		params.put("playerId", vuConfig.getPlayerId());
		params.put("playerName", vuConfig.getUserName());
		params.put("playerType", 2);

		if (LOG.isDebugEnabled()) {
			// keep the login token out of the log
			JSONObject logParams = (JSONObject) params.clone();
			logParams.remove("token");
			LOG.debug("{} 游戏登陆: {} ", getVuConfig().getUserID(), logParams.toJSONString());
		}

		String responseStr = HttpClientPoolUtil.execute(getGameGroupConfig().getTestPlanConfig().getGateWayUrl() + "/openapi/player/gameLogin",
				buildRequestParams(params.toJSONString()), formHeaders, this);

		return openApiResponseChecker(responseStr, "/openapi/player/gameLogin");
	}

	/**
	 * Exchanges the open-API loginToken at the game address for an access token and public key. It
	 * also overwrites the user name and id with what the server returns, then sets the auth
	 * headers that later encrypted calls use.
	 */
	private boolean getTokenAndPublicKey() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("token", loginToken);
		String responseStr = HttpClientPoolUtil.execute(gameAddr + "/laya/auth/open/api/secure", jsonObject.toJSONString(), this.headers, this);
		boolean checkSuccess = checkSuccess(responseStr, "get public key");

		if (checkSuccess) {
			accessToken = JSONPath.extract(responseStr, "$.data.access_token").toString();
			publicKey = JSONPath.extract(responseStr, "$.data.public_key").toString();

			String userName = JSONPath.extract(responseStr, "$.data.userName").toString();
			String userId = JSONPath.extract(responseStr, "$.data.userId").toString();

			vuConfig.setUserName(userName);
			vuConfig.setUserID(Integer.parseInt(userId));
			this.setUserId(Integer.parseInt(userId));

			headers.put("Authorization", accessToken);
			headers.put("userName", vuConfig.getUserName());
		}

		return checkSuccess;
	}

	private boolean getWsAddr() {
		String responseStr = HttpClientPoolUtil.execute(gameAddr + "/laya/auth/basic/getAppConfig", null, this.headers, this);
		boolean checkSuccess = checkSuccess(responseStr, "/laya/auth/basic/getAppConfig");

		if (checkSuccess) {

			String aesKey = "AES_KEY_16_BYTES";

			// The app config data comes back AES-encrypted with a fixed key; ws_url is read from
			// the decrypted JSON.
			String decryptStr = AesUtils.decrypt(JSONPath.extract(responseStr, "$.data").toString(), aesKey);
			String wsUrl = JSONPath.extract(decryptStr, "ws_url").toString();

			this.wsAddrss = wsUrl;
		}

		return checkSuccess;
	}

	/**
	 * Each call sends a fresh UUID order id and a random amount between 10000 and 99999 as
	 * RandomProvider draws it. This is the second startup step and needs loginToken.
	 */
	public boolean balanceExchenge() {
		JSONObject params = new JSONObject();
		params.put("token", loginToken);
		params.put("orderId", RandomProvider.getUUID());
		params.put("type", 1);
		params.put("money", RandomProvider.getRandomInt(10000, 99999));

		if (LOG.isDebugEnabled()) {
			// keep the login token out of the log
			JSONObject logParams = (JSONObject) params.clone();
			logParams.remove("token");
			LOG.debug("{} 交换额度: {} ", getVuConfig().getUserID(), logParams.toJSONString());
		}

		String responseStr = HttpClientPoolUtil.execute(getGameGroupConfig().getTestPlanConfig().getGateWayUrl() + "/openapi/player/balanceExchange",
				buildRequestParams(params.toJSONString()), formHeaders, this);

		return openApiResponseChecker(responseStr, "/openapi/player/balanceExchange");
	}

	private boolean getWsAddress() {
		try {
			// Blocks with no timeout until the latch reaches zero; a null latch would throw here.
			countDownLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		String response = HttpClientPoolUtil.execute(getGameGroupConfig().getTestPlanConfig().getGateWayUrl() + "/auth/basic/getAppConfig", null,
				this.headers, this);
		boolean checkSuccess = checkSuccess(response, "get ws address");

		if (checkSuccess) {
			String decryptData = Encipher.getDecrypt(JSONPath.extract(response, "$.data").toString());
			String wsUrl = JSONPath.extract(decryptData, "ws_url").toString();

			LOG.info("vuser {} get ws address {}", getVuConfig().getUserName(), wsUrl);

			setWsAddrss(wsUrl);
		}

		return checkSuccess;
	}

	public void stopGame() {
		// The flag is cleared first so that sender loops exit after their current pass. A sender
		// blocked in gameController.wait() sees the change only after it is notified.
		setGameStarted(false);
		if (this.executors.isShutdown()) {
			// already closed
		} else {
			this.executors.shutdown();
		}

		// final shutdown
		if (eventLoopGroup.isShutdown()) {

		} else {
			// The group is shared by all users, so stopping one user stops WebSocket connections
			// for every user.
			eventLoopGroup.shutdownGracefully();
		}

		quit();
	}

	public void setGameController(GameController gameController) {
		this.gameController = gameController;
	}

	public GameController getGameController() {
		return gameController;
	}

	public boolean isGameStarted() {
		return gameStarted;
	}

	public void setGameStarted(boolean gameStarted) {
		this.gameStarted = gameStarted;
	}

	public boolean getGameStarted() {
		return gameStarted;
	}

	public String getWsAddrss() {
		return wsAddrss;
	}

	public void setWsAddrss(String wsAddrss) {
		this.wsAddrss = wsAddrss;
	}

	public String getRobNiuNiuInfo() {
		// A new body is built on each call. The method returns the data part of the response as a
		// string, or null when the code is not 0.
		robniuniuInfoJson = new JSONObject();
		robniuniuInfoJson.put("chatId", this.gameGroupConfig.getGroupId());
		robniuniuInfoJson.put("money", 0);
		robniuniuInfoJson.put("userId", getUserId());

		String encryptData = Encipher.getEncryptData(robniuniuInfoJson.toJSONString(), getPublicKey());
		String response = HttpClientPoolUtil.execute(gameAddr + "/laya/redpacket/rabniuniu/getRobNiuNiuInfo", encryptData, this.headers, this);

		boolean checkSuccess = checkSuccess(response, "get rob_niuniu info");
		if (!checkSuccess) {
			return null;
		}

		return JSONPath.extract(response, "$.data").toString();
	}

	public void grabPackage(int redPacketId) {
		// In controller mode, users whose groupUserId is from 5 to 99 never grab: 7 returns here,
		// while 3 or 100 go on.
		if (gameGroupConfig.isUseGameController() && getGroupUserId() >= 5 && getGroupUserId() < 100) {
			return;
		}

		grabPackageJson.put("packetId", redPacketId);
		String encryptData = Encipher.getEncryptData(grabPackageJson.toJSONString(), publicKey);

		if (gameGroupConfig.getGameType() == GameType.NO_GRAB) {
			// packages of this game type are not grabbed
			return;
		}

		// After a successful grab, the packet detail and the user's finance are fetched in that
		// order.
		if (gameStarted) {
			String response = HttpClientPoolUtil.execute(gameAddr + "/laya/redpacket/redpacket/grab", encryptData, headers, this);
			boolean checkSuccess = checkSuccess(response, "grab red package " + redPacketId);

			if (checkSuccess) {
				redPacketDetail(redPacketId);
				getFinance();
			}
		}
	}

	public void redPacketDetail(int redpacketId) {
		redPacketDetailJson.put("packetId", redpacketId);
		String encryptData = Encipher.getEncryptData(redPacketDetailJson.toJSONString(), publicKey);
		String response = HttpClientPoolUtil.execute(gameAddr + "/laya/redpacket/redpacket/detail", encryptData, this.headers, this);
		checkSuccess(response, "get redpacket detail " + redpacketId);
	}

	public void sendPackage() {
		if (gameGroupConfig.isUseGameController()) {
			// In controller mode, each turn sends only on a true coin flip, so a banker's turn may
			// pass without a package.
			if (!ThreadLocalRandom.current().nextBoolean()) {
				return;
			}
		}

		JSONArray extJsonArray = new JSONArray();

		commonRedPackageJson.put("userId", userId);

		GameType currentGameType = getGameGroupConfig().getGameType();
		// The upper bound is made inclusive: a minimum of 3 and a maximum of 5 call nextInt(3, 6),
		// which gives 3, 4 or 5 packets.
		int count = ThreadLocalRandom.current().nextInt(this.gameGroupConfig.getRedPkgNumsMin(), this.gameGroupConfig.getRedPkgNumsMax() + 1);
		int type = currentGameType.getTypeId();

		// One random number is drawn. Mine sweep sends it as bombNum, and the no-grab type sends
		// the one-element array as bombList with ext type 1.
		extJsonArray.add(RandomProvider.getRandomInt(0, 9));

		if (currentGameType == GameType.MINE_SWEEP) {
			commonRedPackageExtJson.put("bombNum", extJsonArray.get(0));
		}

		if (currentGameType == GameType.NO_GRAB) {
			commonRedPackageExtJson.put("bombList", extJsonArray);
			commonRedPackageExtJson.put("type", 1);
		}

		commonRedPackageJson.put("ext", commonRedPackageExtJson);
		commonRedPackageJson.put("groupId", this.getGameGroupConfig().getGroupId());
		commonRedPackageJson.put("money", gameController.getRedPkgMoney());
		commonRedPackageJson.put("type", type);
		commonRedPackageJson.put("count", count);

		String jsonString = commonRedPackageJson.toJSONString();
		String encryptData = Encipher.getEncryptData(jsonString, this.publicKey);

		// The body is built and encrypted even after the game stops, but the request is sent only
		// while the game is running.
		if (gameStarted) {
			String response = HttpClientPoolUtil.execute(gameAddr + "/laya/redpacket/redpacket/send", encryptData, this.headers, this);
			LOG.info("{} 发包: {}, 返回: {} ", userId, jsonString, response);
		}
	}

	public void sendRobniuniuPkg() {
		sendRobniuniuPkgJson.put("chatId", this.gameGroupConfig.getGroupId());
		sendRobniuniuPkgJson.put("userId", getUserId());
		String encryptData = Encipher.getEncryptData(sendRobniuniuPkgJson.toJSONString(), publicKey);
		String response = HttpClientPoolUtil.execute(gameAddr + "/laya/redpacket/rabniuniu/sendRedpacket", encryptData, headers, this);
		checkSuccess(response, "send redpackage");
	}

	public void robBanker() {
		robBankerJson.put("chatId", this.gameGroupConfig.getGroupId());
		// The stake comes from the controller's bank money.
		robBankerJson.put("money", gameController.getBankMoney());
		robBankerJson.put("userId", getUserId());

		String encryptData = Encipher.getEncryptData(robBankerJson.toJSONString(), publicKey);
		String response = HttpClientPoolUtil.execute(gameAddr + "/laya/redpacket/rabniuniu/robBankeer", encryptData, this.headers, this);
		checkSuccess(response, "rob banker");
	}

	public void determineContinueBanker() {
		determineContinueBankerJson.put("chatId", this.gameGroupConfig.getGroupId());
		determineContinueBankerJson.put("money", 0);

		// On a true coin flip, the money key is dropped and the controller's banker advances.
		// Otherwise money 0 is sent.
		if (ThreadLocalRandom.current().nextBoolean()) {
			determineContinueBankerJson.remove("money");

			// The turn-based senders that wait on the controller are woken to see the new banker.
			getGameController().advanceBanker();
		}

		determineContinueBankerJson.put("userId", getUserId());
		String encryptData = Encipher.getEncryptData(determineContinueBankerJson.toJSONString(), publicKey);
		String response = HttpClientPoolUtil.execute(gameAddr + "/laya/redpacket/rabniuniu/continueBanker", encryptData, this.headers, this);
		checkSuccess(response, "continue banker");
	}

	public void setInGroup(boolean inGroup) {
		this.inGroup = inGroup;
	}

	public boolean isInGroup() {
		return inGroup;
	}

	public VUserConfig getVuConfig() {
		return vuConfig;
	}

	public ScheduledExecutorService getExecutors() {
		return executors;
	}

	/**
	 * Must be set before the thread starts for run to wait on it. A null latch makes run skip the
	 * wait.
	 */
	public void setCountDownLatch(CountDownLatch countDownLatch) {
		this.countDownLatch = countDownLatch;
	}

	public CountDownLatch getCountDownLatch() {
		return countDownLatch;
	}
}
