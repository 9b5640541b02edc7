// Stand-in for the ffmpeg runner library's load listener.
package com.github.hiteshsondhi88.libffmpeg;

public interface LoadBinaryResponseHandler {
    // ffmpeg is not available
    void onFailure();

    // ffmpeg is ready
    void onSuccess();
}
