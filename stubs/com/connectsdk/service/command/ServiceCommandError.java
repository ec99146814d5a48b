package com.connectsdk.service.command;

/**
 * Stand-in for the Connect SDK's ServiceCommandError: a TV's refusal, with its code.
 */
public class ServiceCommandError extends Exception {
    private final int code;

    public ServiceCommandError(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
