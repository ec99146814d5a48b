package com.connectsdk.service.capability;

/**
 * Stand-in for the Connect SDK's VolumeControl; the TVs of the stand-in offer none.
 */
public interface VolumeControl {
}
