/*
 * Netty inbound handler for one virtual user's WebSocket connection to the IM server. The
 * constructor builds a handshaker for the user's ws address, passing the URL-encoded access token
 * and a random deviceType. handlerAdded creates handshakeFuture, channelActive sends the upgrade
 * request, and the first FullHttpResponse read finishes the handshake and completes that future.
 * After that, text frames that are not for another group go to the GameMessageHandler, close
 * frames close the channel, and exceptions fail a still-pending handshake and close the
 * connection. handlerAdded must run before channelActive or exceptionCaught, since both rely on
 * handshakeFuture.
 */
package com.fy.test.tools.qg.handler;

import com.alibaba.fastjson.JSONPath;
import com.fy.test.tools.qg.model.VUser;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.EmptyHttpHeaders;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketHandshakeException;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.util.CharsetUtil;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;
import io.netty.util.internal.ThreadLocalRandom;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ChannelHandler.Sharable
public class WebSocketClientHandler extends SimpleChannelInboundHandler<Object> {

    private static final Logger LOG = LoggerFactory.getLogger(WebSocketClientHandler.class);
    private static final DateTimeFormatter DATETIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd hh:mm:ss");
    private GameMessageHandler gameMessageHandler;
    private final WebSocketClientHandshaker handshaker;
    /**
     * Null until handlerAdded; completed in channelRead0 with success or the handshake exception,
     * or failed in exceptionCaught if still pending.
     */
    private ChannelPromise handshakeFuture;

    private VUser vUser;

    public WebSocketClientHandler(VUser vUser,GameMessageHandler gameMessageHandler) {
        this.vUser=vUser;
        this.gameMessageHandler=gameMessageHandler;
        String encode = null;
        try {
            // Encoding keeps characters such as +, / and = in the token from breaking the query
            // string. UTF-8 is a charset every JVM must support.
            encode = URLEncoder.encode(vUser.getAccessToken(),"utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Netty's nextInt(2, 4) excludes 4, so deviceType is 2 or 3.
        int deviceType= ThreadLocalRandom.current().nextInt(2,4);
        String url=vUser.getWsAddrss()+"/?token="+encode+"&deviceType="+deviceType;
        // Uses no subprotocol and no extensions, and accepts frames of up to 1280000 bytes of
        // payload.
        handshaker = WebSocketClientHandshakerFactory.newHandshaker(
                URI.create(url), WebSocketVersion.V13, null, false, EmptyHttpHeaders.INSTANCE, 1280000);
    }

    public ChannelFuture handshakeFuture() { return handshakeFuture; }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
        // The promise is created from this context, so it belongs to this channel and its event
        // loop.
        handshakeFuture = ctx.newPromise();
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("{} shake hands with IM server with url: {}", vUser.getVuConfig().getUserName(),vUser.getWsAddrss());
        }

        // This future covers only sending the upgrade request, and it is not waited for: this runs
        // on the event loop. The server's reply is handled in channelRead0, which completes
        // handshakeFuture.
        ChannelFuture handshake = handshaker.handshake(ctx.channel());
        handshake.addListener(new GenericFutureListener<Future<? super Void>>() {
            @Override
            public void operationComplete(Future<? super Void> future) throws Exception {
                if (!future.isSuccess()) {
                    LOG.error("shake hands with  IM server failed");
                }
            }
        });
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
        Channel ch = ctx.channel();
        // Before the handshake completes only the HTTP upgrade response is expected; anything else
        // is logged and dropped.
        if (!handshaker.isHandshakeComplete()) {
            if (msg instanceof FullHttpResponse) {
                FullHttpResponse response = (FullHttpResponse) msg;
                try {
                    // On success, finishHandshake switches the pipeline from HTTP to WebSocket
                    // frame handling, so later reads arrive as frames.
                    handshaker.finishHandshake(ch, response);
                    handshakeFuture.setSuccess();
                    LOG.info("{} sucessfully shake hands with IM", vUser.getVuConfig().getUserID());
                } catch (WebSocketHandshakeException e) {
                    LOG.error("user {} failed to shake hands with IM: response: {}, exception: {}", vUser.getVuConfig().getUserID(), response.content().toString(CharsetUtil.UTF_8), e.getCause());
                    // The failure is recorded, but the channel is left open.
                    handshakeFuture.setFailure(e);
                }
            } else {
                LOG.error("bad response when handshake: {}, {}", msg.getClass(), msg);
            }
            return;
        }

        if (msg instanceof FullHttpResponse) {
            FullHttpResponse response = (FullHttpResponse) msg;
            String umsg="Unexpected FullHttpResponse (getStatus=" + response.status().code() + ", content="+ response.content().toString(CharsetUtil.UTF_8) + ')';
            LOG.error(umsg);
            // Throwing routes the error to exceptionCaught, which closes the channel.
            throw new Exception(umsg);
        }

        // Once the handshake is complete, only frames are expected; any other type fails this cast
        // and reaches exceptionCaught.
        WebSocketFrame frame = (WebSocketFrame)msg;
        if (frame instanceof TextWebSocketFrame) {
            TextWebSocketFrame textFrame = (TextWebSocketFrame) frame;
            String text=textFrame.text();
            if (LOG.isDebugEnabled()) {
                LOG.debug("{} received message :\n{}", vUser.getVuConfig().getUserName() ,text);
            }

            // The substring check avoids a JSON lookup on most messages. Texts without a numeric
            // $.data.chatId reach the handler regardless of group.
            if(text.contains("chatId")){
                String chatId = String.valueOf(JSONPath.extract(text,"$.data.chatId"));
                // The regex keeps parseInt from failing on values like "null", but a digit string
                // beyond int range still throws NumberFormatException.
                if(chatId.matches("-?\\d+") && Integer.parseInt(chatId) != vUser.getGameGroupConfig().getGroupId()){//not my group,ignore it
                    return;
                }
            }
            // Runs on this channel's event loop, so one connection's messages are handled one at a
            // time and in order.
            gameMessageHandler.handle(vUser,text);
        } else if (frame instanceof PongWebSocketFrame) {
            // pong 不做处理
        } else if (frame instanceof CloseWebSocketFrame) {
            // The close frame is not answered; the channel is simply closed.
            ch.close();
        }else if(frame instanceof BinaryWebSocketFrame){
            LOG.info("receieve binary data");
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        cause.printStackTrace();
        LOG.error("{} Exception occur: {} ",this,cause.getStackTrace());
        // Failing a pending handshake lets anyone waiting on handshakeFuture see the cause instead
        // of waiting on a closed channel.
        if(!handshakeFuture.isDone()){
            handshakeFuture.setFailure(cause);
        }
        ctx.close();
    }
}
