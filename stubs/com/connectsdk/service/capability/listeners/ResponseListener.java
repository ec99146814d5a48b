package com.connectsdk.service.capability.listeners;

import com.connectsdk.service.command.ServiceCommandError;

/**
 * Stand-in for the Connect SDK's ResponseListener: the answer to a command sent to a TV.
 */
public interface ResponseListener<T> {
    void onSuccess(T object);

    void onError(ServiceCommandError error);
}
