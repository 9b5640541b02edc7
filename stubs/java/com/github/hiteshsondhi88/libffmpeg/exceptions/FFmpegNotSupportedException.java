// Stand-in for the ffmpeg runner library's exception: thrown when ffmpeg cannot be used on this machine.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {
    public FFmpegNotSupportedException(String message) {
        super(message);
    }
}
