/*
 * Stand-in for Samsung's SMS API (com.samsung.util), which no package registry serves.
 * An SMS to be sent by SMS.send: destination number and text.
 */
package com.samsung.util;

public class SM {
    String destAddress;
    String data;

    public void setDestAddress(String address) {
        destAddress = address;
    }

    public void setData(String textMessage) {
        data = textMessage;
    }
}
