/*
 * Stand-in for the Fetch2 download library (com.tonyodev.fetch2), which no registry serves. It
 * downloads over HTTP with okhttp, one file at a time, and reports to its listeners as Fetch2 does.
 */
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.Func;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Downloads enqueued requests one at a time on a background thread, reporting to every listener.
 */
public interface Fetch {
    Fetch addListener(FetchListener listener);

    Fetch enqueue(Request request, Func<Request> onOk, Func<Error> onError);

    Fetch cancel(int id);

    Fetch delete(int id);

    class Impl implements Fetch {
        private static Impl instance;

        private final List<FetchListener> listeners = new CopyOnWriteArrayList<>();
        private final Map<Integer, Request> active = new ConcurrentHashMap<>();
        private final ExecutorService executor = Executors.newSingleThreadExecutor();
        private final OkHttpClient client = new OkHttpClient();

        /**
         * Ignores the configuration and always returns one shared instance; Fetch2 applies the
         * configuration's settings.
         */
        public static synchronized Fetch getInstance(FetchConfiguration configuration) {
            if (instance == null) {
                instance = new Impl();
            }
            return instance;
        }

        @Override
        public Fetch addListener(FetchListener listener) {
            listeners.add(listener);
            return this;
        }

        @Override
        public Fetch enqueue(Request request, Func<Request> onOk, Func<Error> onError) {
            if (active.putIfAbsent(request.getId(), request) != null) {
                if (onError != null) {
                    onError.call(Error.REQUEST_ALREADY_EXIST);
                }
                return this;
            }
            Download download = () -> request;
            for (FetchListener listener : listeners) {
                listener.onAdded(download);
                listener.onQueued(download, false);
            }
            if (onOk != null) {
                onOk.call(request);
            }
            executor.execute(() -> run(download));
            return this;
        }

        private void run(Download download) {
            Request request = download.getRequest();
            if (!active.containsKey(request.getId())) {
                return;
            }
            for (FetchListener listener : listeners) {
                listener.onStarted(download, Collections.emptyList(), 1);
            }
            long start = System.currentTimeMillis();
            try (Response response = client.newCall(new okhttp3.Request.Builder().url(request.getUrl()).build()).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    fail(download, Error.REQUEST_NOT_SUCCESSFUL, null);
                    return;
                }
                long total = response.body().contentLength();
                long done = 0;
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(request.getFile())) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        if (!active.containsKey(request.getId())) {
                            for (FetchListener listener : listeners) {
                                listener.onCancelled(download);
                            }
                            return;
                        }
                        out.write(buffer, 0, read);
                        done += read;
                        long elapsed = Math.max(1, System.currentTimeMillis() - start);
                        long speed = done * 1000 / elapsed;
                        long eta = total > 0 && speed > 0 ? (total - done) * 1000 / speed : -1;
                        for (FetchListener listener : listeners) {
                            listener.onProgress(download, eta, speed);
                        }
                    }
                }
                active.remove(request.getId());
                for (FetchListener listener : listeners) {
                    listener.onCompleted(download);
                }
            } catch (Exception e) {
                fail(download, Error.CONNECTION_FAILED, e);
            }
        }

        private void fail(Download download, Error error, Throwable throwable) {
            active.remove(download.getRequest().getId());
            for (FetchListener listener : listeners) {
                listener.onError(download, error, throwable);
            }
        }

        @Override
        public Fetch cancel(int id) {
            active.remove(id);
            return this;
        }

        @Override
        public Fetch delete(int id) {
            Request request = active.remove(id);
            if (request != null) {
                new File(request.getFile()).delete();
                for (FetchListener listener : listeners) {
                    listener.onDeleted(() -> request);
                }
            }
            return this;
        }
    }
}
