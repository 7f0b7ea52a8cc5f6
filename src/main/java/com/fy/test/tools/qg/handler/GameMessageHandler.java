/*
 * Contract for game-specific handling of a virtual user's incoming text messages.
 */
package com.fy.test.tools.qg.handler;

import com.fy.test.tools.qg.model.VUser;

public interface GameMessageHandler {
    public void handle(VUser vuser,String msg);
}
