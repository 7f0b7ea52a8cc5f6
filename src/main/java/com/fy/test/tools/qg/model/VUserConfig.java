package com.fy.test.tools.qg.model;

import lombok.Data;

/**
 * The player behind one virtual user. token and userID are filled in by the session.
 */
@Data
public class VUserConfig {
    //商户编码
    private String tenant;

    private String agentCode;

    private String playerId;

    private String userName;

    private String token;

    private int userID;
}
