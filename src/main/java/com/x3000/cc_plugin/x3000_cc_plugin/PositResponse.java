/*
 * Mutable field holder for a response: action code, availability flag, numeric result code,
 * description, error code and detail lines.
 */
package com.x3000.cc_plugin.x3000_cc_plugin;

import java.util.ArrayList;

class PositResponse {

    String actionCode;
    boolean isAvailable = false;
    int resultCode = 0;
    String desc;
    String errorCode;
    ArrayList<String> transactionDetails;

    PositResponse() {
    }

}
