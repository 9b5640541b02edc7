// Stand-in for the ffmpeg runner library: runs the machine's ffmpeg in a background thread.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs an ffmpeg program found on this machine as a child process on a background thread, and
 * posts each listener callback to the main looper; the running flag allows only one command at a
 * time.
 */
public class FFmpeg {
    private static FFmpeg instance;
    private final Handler main = new Handler(Looper.getMainLooper());
    private String binary = "ffmpeg";
    private volatile boolean running;

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    // Looks for ffmpeg in /usr/bin, then on PATH; reports onSuccess() when found, else onFailure().
    public void loadBinary(final LoadBinaryResponseHandler listener) throws FFmpegNotSupportedException {
        File found = null;
        // This stub looks for an ffmpeg already on the machine, unlike the library, which installs
        // the ffmpeg binary it bundles for the device's processor.
        for (String dir : ("/usr/bin" + File.pathSeparator + System.getenv("PATH")).split(File.pathSeparator)) {
            File file = new File(dir, "ffmpeg");
            if (file.isFile()) {
                found = file;
                break;
            }
        }
        if (found != null && !found.canExecute()) {
            throw new FFmpegNotSupportedException(found + " is not executable");
        }
        if (found != null) {
            binary = found.getPath();
        }
        final boolean ok = found != null;
        main.post(() -> {
            if (ok) {
                listener.onSuccess();
            } else {
                listener.onFailure();
            }
        });
    }

    public synchronized void execute(String[] cmd, final ExecuteBinaryResponseHandler listener) throws FFmpegCommandAlreadyRunningException {
        if (running) {
            throw new FFmpegCommandAlreadyRunningException("An ffmpeg command is already running");
        }
        running = true;
        final List<String> args = new ArrayList<String>();
        args.add(binary);
        args.addAll(Arrays.asList(cmd));
        main.post(() -> listener.onStart());
        new Thread(() -> {
            StringBuilder output = new StringBuilder();
            int code;
            try {
                Process process = new ProcessBuilder(args).redirectErrorStream(true)
                        .redirectInput(new File("/dev/null")).start();
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                StringBuilder line = new StringBuilder();
                int c;
                // progress lines end in \r, the others in \n
                while ((c = reader.read()) != -1) {
                    output.append((char) c);
                    if (c != '\r' && c != '\n') {
                        line.append((char) c);
                    } else if (line.length() > 0) {
                        final String text = line.toString();
                        main.post(() -> listener.onProgress(text));
                        line.setLength(0);
                    }
                }
                code = process.waitFor();
            } catch (Exception ex) {
                output.append(ex);
                code = -1;
            }
            final String all = output.toString();
            final boolean ok = code == 0;
            running = false;
            main.post(() -> {
                if (ok) {
                    listener.onSuccess(all);
                } else {
                    listener.onFailure(all);
                }
                listener.onFinish();
            });
        }).start();
    }
}
