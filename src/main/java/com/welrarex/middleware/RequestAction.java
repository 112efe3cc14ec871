/*
 * Lists the two request kinds, TOKEN_DEVICE and UNBIND, as enum constants.
 */
package com.welrarex.middleware;

/**
 * What a request is for; logged with each reply.
 */
public enum RequestAction {
    TOKEN_DEVICE,
    UNBIND
}
