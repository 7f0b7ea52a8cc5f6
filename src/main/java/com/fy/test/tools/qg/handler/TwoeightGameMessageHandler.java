/*
 * Accepts messages for its game type and takes no action on any.
 */
package com.fy.test.tools.qg.handler;

import com.fy.test.tools.qg.model.VUser;

public class TwoeightGameMessageHandler  implements GameMessageHandler {

    @Override
    public void handle(VUser vuser,String msg) {
    }
}
