package com.lornevex.NatureActivities.NatureEffectActivities;

// Thrown by the ffmpeg runner when ffmpeg cannot be used on this machine.
public class FfmpegNotSupportedException extends Exception {
    public FfmpegNotSupportedException(String message) {
        super(message);
    }
}
