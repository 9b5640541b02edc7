// Stand-in for the ffmpeg runner library's command listener.
package com.github.hiteshsondhi88.libffmpeg;

public interface d {
    // command started
    void a();

    // one line of output
    void b(String line);

    // command succeeded, with its whole output
    void a(String output);

    // command failed, with its whole output
    void c(String output);

    // command finished
    void b();
}
