/*
 * Handles IM messages for the common game types. On a login reply in a non-solitaire group, a user
 * that is already in the group gets a repeating sendPackage task. On a red-packet chat message,
 * every packet type except 3 is grabbed on the user's executor. All other commands are ignored.
 */
package com.fy.test.tools.qg.handler;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;
import com.fy.test.tools.qg.IMConstant;
import com.fy.test.tools.qg.model.GameType;
import com.fy.test.tools.qg.model.VUser;

import io.netty.util.internal.ThreadLocalRandom;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonGameMessageHandler implements GameMessageHandler {
    private static final Logger LOG = LoggerFactory.getLogger(CommonGameMessageHandler.class);

    @Override
    public void handle(VUser vuser, String msg) {
        //json中的特殊字符($,.,@,[)都是可以用<\>进行转义
        int imCommand = Integer.parseInt(JSONPath.extract(msg, "$.command").toString());
        if (imCommand == IMConstant.Command.LOGIN_MSG && vuser.getGameGroupConfig().getGameType() != GameType.SOLITAIRE) {
            LOG.info("{}", msg);
            if (vuser.isInGroup()) { //加入群聊后，才定时执行
                // Netty's nextInt(1, 10) gives a first delay of 1 to 9 seconds, and the period is
                // groupUserId % 50 + 5, e.g. user 123 sends every 28 seconds. This spreads users'
                // sends apart in time.
                vuser.getExecutors().scheduleAtFixedRate(vuser::sendPackage, ThreadLocalRandom.current().nextInt(1, 10),
                        vuser.getGroupUserId()%50+5, TimeUnit.SECONDS);
            }
        }
        if (imCommand == IMConstant.Command.CHAT_MSG) {
            int msgType = Integer.parseInt(JSONPath.extract(msg, "$.data.msgType").toString());
            if (msgType == IMConstant.MsgType.REDPACKAGE) {// 抢红包
                String contentJsonStr = JSONObject.parseObject(JSONPath.extract(msg, "$.data.content").toString()).toString();
                int pkgType = Integer.parseInt(JSONPath.extract(contentJsonStr, "$.type").toString());
                Integer.parseInt(JSONPath.extract(msg, "$.data.from").toString());
                // Type-3 packets return before count and redpacketId are read.
                if (pkgType == 3) return;  //pkgType == 3 接龙红包

                Integer.parseInt(JSONPath.extract(contentJsonStr, "$.count").toString());
                int redpacketId = Integer.parseInt(JSONPath.extract(contentJsonStr, "$.redpacketId").toString());

                // handle is called from the connection's event loop, so the grab runs on the
                // user's executor instead of that thread.
                vuser.getExecutors().execute(() -> {
                    vuser.grabPackage(redpacketId);
                });
            }
        }
    }
}
