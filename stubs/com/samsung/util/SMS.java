/*
 * Stand-in for Samsung's SMS API (com.samsung.util), which no package registry serves.
 * Sends through the same switch as the WMA stand-in: org.microemu.cldc.sms.Connection.accept;
 * while it is false (the default) every send throws IOException.
 */
package com.samsung.util;

import java.io.IOException;
import org.microemu.cldc.sms.Connection;

public class SMS {
    public static void send(SM sm) throws IOException {
        Connection.send(sm.destAddress, sm.data);
    }
}
