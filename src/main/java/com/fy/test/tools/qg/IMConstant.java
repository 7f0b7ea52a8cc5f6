/*
 * Integer codes for the IM protocol, grouped by meaning into nested interfaces, whose fields are
 * implicitly public static final: command ids, message types, notice types, red-packet types and
 * game status values. Numbers repeat across groups (11 is both MsgType.NOTICE and
 * NoticeType.LOTTERY), so a code is meaningful only together with the field it came from.
 */
package com.fy.test.tools.qg;

/**
 * description: IM 类型说明
 *
 */
public interface IMConstant {
    interface Command {
        int CHAT_MSG = 11;
        int NOTICE_MSG = 36;
        int LOGIN_MSG = 6;
    }

    interface MsgType {

        int TEXT = 0;
        int IMAGE = 1;
        int VOICE = 2;
        int VIDEO = 3;
        int MUSIC = 4;
        int NEWS = 5;
        int REDPACKAGE = 6;
        int NIUNIU_REWARD = 7;
        int NOGRAB_REWARD = 8;
        int BETT = 9;
        int ROB_BANKER = 10;
        int NOTICE = 11;
        int ROB_REPORT = 12;
        int SYS_TEXT = 50;
    }

    /**
     * The numbering skips 2, and codes run 1 and 3 through 14.
     */
    interface NoticeType {
        int START_GAME = 1;//可以开始抢庄
        int WAIT_ROB = 3;//等待抢庄(已抢过)
        int CONTIUE_ROB = 4;//抢庄继续
        int QUIT_ROB = 5;//抢庄剔除
        int ELEC_ROB = 6;//选定庄家
        int START_BETT = 7;//开始下注
        int END_BETT = 8;//结束下注
        int START_GRAB = 9;//可以抢包
        int HAVE_GRAB = 10;//已抢包
        int LOTTERY = 11;//开奖
        int ROB_PASS_KILL = 12;//通杀
        int ROB_LOST_ALL = 13;//通赔
        int GAME_RESULT = 14;//游戏结算
    }

    /**
     * Values are not contiguous: 6 and 7 are unused before ENIUNIU at 8.
     */
    interface RedPkgType {
        int WELFARE = 0;//福利
        int MINESWEEP = 1;//扫雷
        int NIUNIU = 2;//牛牛
        int NOGRAB = 3;//通比
        int ROBNIUNIU = 4;
        int TWOEIGHT = 5;
        int ENIUNIU = 8;
    }

    interface NograbType {
        int NOGRAB = 1;
        int REVERSE = 2;
    }

    interface MultiStatus {
        int CONTINUE_BANKER = 1;
        int ROB_BANKER = 2;
        int BET = 3;
        int SEND_PKG = 4;
        int GRAB = 5;
        int SETTLE = 6;
    }

    interface GameStatusNotice{
        int GAME_ROB = 1;
        int BANKER_CONTIUE = 2;
        int UPDATE_MONEY = 3;
        int NO_ROB = 4;
        int NO_BETT = 5;
        int SOLITAIRE_INFO = 6;
        int SUPER_BOMB_MSG = 9;
    }

}
