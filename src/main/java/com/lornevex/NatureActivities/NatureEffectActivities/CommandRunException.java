package com.lornevex.NatureActivities.NatureEffectActivities;

// Thrown by the ffmpeg runner when a command is already running.
public class CommandRunException extends Exception {
    public CommandRunException(String message) {
        super(message);
    }
}
