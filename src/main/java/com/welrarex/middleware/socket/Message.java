/*
 * Fields of a decrypted socket message; SocketClient reads type, rq and djbh.
 */
package com.welrarex.middleware.socket;

class Message {
    String type;
    String rq;
    String sjc;
    String djbh;
}
