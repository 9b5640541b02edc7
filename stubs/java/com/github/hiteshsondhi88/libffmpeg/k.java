// Stand-in for the ffmpeg runner library's load listener.
package com.github.hiteshsondhi88.libffmpeg;

public interface k {
    // ffmpeg is not available
    void c();

    // ffmpeg is ready
    void d();
}
