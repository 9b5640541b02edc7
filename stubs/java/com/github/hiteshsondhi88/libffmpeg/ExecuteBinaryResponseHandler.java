// Stand-in for the ffmpeg runner library's command listener.
package com.github.hiteshsondhi88.libffmpeg;

public interface ExecuteBinaryResponseHandler {
    // command started
    void onStart();

    // one line of output
    void onProgress(String line);

    // command succeeded, with its whole output
    void onSuccess(String output);

    // command failed, with its whole output
    void onFailure(String output);

    // command finished
    void onFinish();
}
