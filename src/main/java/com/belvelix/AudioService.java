package com.belvelix;

public class AudioService {

    /** The player's state; its name() travels in the STATE extra. */
    public enum State {
        Preparing, Playing, Paused, Stopped
    }
}
