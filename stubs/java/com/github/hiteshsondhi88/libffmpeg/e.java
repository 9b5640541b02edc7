// Stand-in for the ffmpeg runner library: runs the machine's ffmpeg in a background thread.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lornevex.NatureActivities.NatureEffectActivities.CommandRunException;
import com.lornevex.NatureActivities.NatureEffectActivities.FfmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class e {
    private static e instance;
    private final Handler main = new Handler(Looper.getMainLooper());
    private String binary = "ffmpeg";
    private volatile boolean running;

    public static synchronized e a(Context context) {
        if (instance == null) {
            instance = new e();
        }
        return instance;
    }

    // Looks for ffmpeg in /usr/bin, then on PATH; reports d() when found, else c().
    public void a(final k listener) throws FfmpegNotSupportedException {
        File found = null;
        for (String dir : ("/usr/bin" + File.pathSeparator + System.getenv("PATH")).split(File.pathSeparator)) {
            File file = new File(dir, "ffmpeg");
            if (file.isFile()) {
                found = file;
                break;
            }
        }
        if (found != null && !found.canExecute()) {
            throw new FfmpegNotSupportedException(found + " is not executable");
        }
        if (found != null) {
            binary = found.getPath();
        }
        final boolean ok = found != null;
        main.post(() -> {
            if (ok) {
                listener.d();
            } else {
                listener.c();
            }
        });
    }

    public synchronized void a(String[] cmd, final d listener) throws CommandRunException {
        if (running) {
            throw new CommandRunException("An ffmpeg command is already running");
        }
        running = true;
        final List<String> args = new ArrayList<String>();
        args.add(binary);
        args.addAll(Arrays.asList(cmd));
        main.post(() -> listener.a());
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
                        main.post(() -> listener.b(text));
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
                    listener.a(all);
                } else {
                    listener.c(all);
                }
                listener.b();
            });
        }).start();
    }
}
