// Not a Firebase class: what the Firebase stand-ins share. Their link to the stub server that plays Firebase's servers
// (origin from the system property reco99fm.server), delivery of results on the main thread as Firebase does, and the
// current Application, to which their state is tied.
package com.google.firebase;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {
    private static final ExecutorService IO = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "firebase-stub-io");
        t.setDaemon(true);
        return t;
    });

    private StubServer() {}

    public static Application app() {
        return ActivityThread.currentApplication();
    }

    public static SharedPreferences prefs(String name) {
        return app().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Runs work later on the main thread and completes the task there with its result or exception. */
    public static <T> Task<T> later(Callable<T> work) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        onMain(() -> complete(source, work));
        return source.getTask();
    }

    /** Runs work (network) off the main thread; the task completes on the main thread. */
    public static <T> Task<T> inBackground(Callable<T> work) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        IO.execute(() -> {
            try {
                T result = work.call();
                onMain(() -> source.setResult(result));
            } catch (Exception e) {
                onMain(() -> source.setException(e));
            }
        });
        return source.getTask();
    }

    private static <T> void complete(TaskCompletionSource<T> source, Callable<T> work) {
        T result;
        try {
            result = work.call();
        } catch (Exception e) {
            source.setException(e);
            return;
        }
        source.setResult(result);
    }

    public static final class Response {
        public final int code;
        public final byte[] body;

        Response(int code, byte[] body) {
            this.code = code;
            this.body = body;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    public static String origin() throws IOException {
        String origin = System.getProperty("reco99fm.server");
        if (origin == null || origin.isEmpty()) throw new IOException("No server: reco99fm.server is not set");
        return origin.replaceAll("/+$", "");
    }

    /** A blocking call to the stub server; never on the main thread. */
    public static Response request(String method, String path, String contentType, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(origin() + path).openConnection();
        try {
            c.setRequestMethod(method);
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = c.getResponseCode();
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream i = in) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = i.read(buf)) > 0; ) bytes.write(buf, 0, n);
                }
            }
            return new Response(code, bytes.toByteArray());
        } finally {
            c.disconnect();
        }
    }
}
