/*
 * Plays a banker-style game for a virtual user by reacting to IM messages. A login reply fetches
 * the game info and acts on its status. System notices inside chat messages trigger a banker's
 * continue decision, bets, robbing or sending a packet, and red-packet messages are grabbed on the
 * user's executor. Notice messages handle continued robbing. Whether a user acts is decided either
 * by the server's bankerId against getUserId or by the shared GameController's bankerId or
 * nextBankerId against getGroupUserId. Nested content strings are reparsed with JSONObject before
 * further JSONPath lookups.
 */
package com.fy.test.tools.qg.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;
import com.fy.test.tools.qg.IMConstant;
import com.fy.test.tools.qg.model.RobNiuniuInfo;
import com.fy.test.tools.qg.model.VUser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RobniuniuGameMessageHandler implements GameMessageHandler {
    private static final Logger LOG = LoggerFactory.getLogger(RobniuniuGameMessageHandler.class);
    @Override
    public void handle(VUser vuser,String msg) {
        //json中的特殊字符($,.,@,[)都是可以用<\>进行转义
        int imCommand = Integer.parseInt(JSONPath.extract(msg, "$.command").toString());
        switch (imCommand){
            case IMConstant.Command.LOGIN_MSG:
                  String robNiuNiuInfoJson=vuser.getRobNiuNiuInfo();
                  RobNiuniuInfo robNiuniuInfo=JSON.parseObject(robNiuNiuInfoJson,RobNiuniuInfo.class);
                  //如果服务器返回的end time 小于1, 则再次执行
                if(robNiuniuInfo.getEndTime()<1){
                    robNiuNiuInfoJson=vuser.getRobNiuNiuInfo();
                    robNiuniuInfo=JSON.parseObject(robNiuNiuInfoJson,RobNiuniuInfo.class);
                }
                  LOG.info("in {}, the current game info {}",vuser.getGameGroupConfig().getGroupId(),robNiuniuInfo);
                  robNiuniuInfoProcess(vuser,robNiuniuInfo);
                break;
            case IMConstant.Command.CHAT_MSG:
                chatMessageProcess(vuser,msg);
                break;
            case IMConstant.Command.NOTICE_MSG:
                noticeMessageProcess(vuser,msg);
                break;
            default:
                break;
        }

    }

    /**
     * Statuses 1, 3 and 4 compare the server's bankerId with getUserId, while status 2 compares
     * getGroupUserId with the controller's bankerId. Statuses 5, 6 and unlisted values do nothing
     * beyond the getFinance call.
     */
    private void robNiuniuInfoProcess(VUser vuser,RobNiuniuInfo robNiuniuInfo){
        vuser.getFinance();
        switch (robNiuniuInfo.getStatus()){//状态(0=等待开始,1=下注,2=抢庄,3=下注中,4=抢红包,5=发牌,6=结束)
            case 1: //下注
                if(robNiuniuInfo.getBankerId()==vuser.getUserId()) {// 庄家调用, 决定是否连庄
                    vuser.determineContinueBanker();
                }
                break;
            case 2: //抢庄
                if(vuser.getGroupUserId()==vuser.getGameController().getBankerId()){
                    vuser.robBanker();
                }
                break;
            case 3://下注中
                // Every non-banker bets; the banker only takes part through status 4.
                if(robNiuniuInfo.getBankerId()!=vuser.getUserId()){
                    vuser.bet();
                }
                break;
            case 4://抢红包
                if(robNiuniuInfo.getBankerId()==vuser.getUserId()){
                    vuser.sendRobniuniuPkg();
                }
                break;
            case 5://发牌
                break;
            case 6://结束
                break;
        }
    }

    //涉及到上庄换庄、加入游戏、退出游戏等等操作
    private void noticeMessageProcess(VUser vuser,String msg){
        // The content value is itself JSON, so it is parsed and reserialized into a string that
        // JSONPath can query.
        String contentStr=JSONObject.parseObject(JSONPath.extract(msg,"$.data.content").toString()).toJSONString();
        // Only notices whose content carries a msg key are acted on; type is then read from that
        // same content.
        if(JSONPath.contains(contentStr,"$.msg")){
            int contentType=Integer.parseInt(JSONPath.extract(contentStr,"$.type").toString());
            // Only the user drawn as next banker in the shared controller robs, so at most one
            // user per group responds.
            if(contentType==IMConstant.NoticeType.CONTIUE_ROB && vuser.getGameController().getNextBankerId()==vuser.getGroupUserId()){
                vuser.robBanker();
            }
        }
    }
    private void chatMessageProcess(VUser vuser,String msg){
        //json中的特殊字符($,.,@,[)都是可以用<\>进行转义
        int msgType= Integer.parseInt(JSONPath.extract(msg,"$.data.msgType").toString());
        if(msgType==IMConstant.MsgType.NOTICE){//系统消息
            // The notice type sits inside the nested content JSON, so content is parsed and
            // reserialized before $.type is read.
            int type=Integer.parseInt(JSONPath.extract(JSONObject.parseObject(JSONPath.extract(msg,"$.data.content").toString()).toJSONString(),"$.type").toString());
            switch (type){
                // Refreshes finance and game info, then lets the server-side banker decide whether
                // to continue.
                case 3:
                    vuser.getFinance();
                    String robNiuNiuInfoJson=vuser.getRobNiuNiuInfo();
                    RobNiuniuInfo robNiuniuInfo=JSON.parseObject(robNiuNiuInfoJson,RobNiuniuInfo.class);
                    if(robNiuniuInfo.getBankerId()==vuser.getUserId()) // 庄家调用, 决定是否连庄
                        vuser.determineContinueBanker();
                    break;
                // Types 4 and 7 both make every non-banker bet; only type 4 refreshes finance
                // first.
                case 4: // 下注
                    vuser.getFinance();
                    if (vuser.getGroupUserId()!=vuser.getGameController().getBankerId()){
                        vuser.bet();
                    }
                    break;
                case 7: // 下注
                    if (vuser.getGroupUserId()!=vuser.getGameController().getBankerId()){
                        vuser.bet();
                    }
                    break;
                case 5: // 抢庄
                    vuser.getFinance();
                    // Matches the drawn next banker rather than the current one, unlike status 2
                    // in robNiuniuInfoProcess.
                    if(vuser.getGroupUserId()==vuser.getGameController().getNextBankerId()){
                        vuser.robBanker();
                    }
                    break;
                case 8://发红包
                    if(vuser.getGroupUserId()==vuser.getGameController().getBankerId()){
                        vuser.sendRobniuniuPkg();
                    }
                    break;
                default:
                    break;
            }
        }else if(msgType==IMConstant.MsgType.REDPACKAGE){//红包消息
           String contentJsonStr=JSONObject.parseObject(JSONPath.extract(msg,"$.data.content").toString()).toString();
           int pkgType=Integer.parseInt(JSONPath.extract(contentJsonStr,"$.type").toString());
           Integer.parseInt(JSONPath.extract(msg,"$.data.from").toString());
           // Type-3 packets return before count and redpacketId are read.
           if (pkgType == 3) return;  //pkgType == 3 接龙红包

           Integer.parseInt(JSONPath.extract(contentJsonStr,"$.count").toString());
           int redpacketId=Integer.parseInt(JSONPath.extract(contentJsonStr,"$.redpacketId").toString());
           // Runs on the user's executor so the grab stays off the connection's event loop thread.
           vuser.getExecutors().execute(()->{
               vuser.grabPackage(redpacketId);
           });
        }
    }
}
