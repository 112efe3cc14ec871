/*
 * Wraps one Fetch downloader and tags each download started through downloadFile with a
 * caller-supplied type string, kept in typeMap under the request id. The Fetch listener maps each
 * event back to its type and passes it to every registered DownloadCallback: completion and
 * failure go to onDownloadFile, cancellation to onDownloadCancel and progress to
 * onEstimatedTimeChange. Downloads that reach the queued or started state without a tag are
 * deleted from Fetch. A tag is removed once its download completes, fails or is cancelled. init
 * must be called before getInstance returns a manager.
 */
package com.welrarex.middleware.manager;

import android.content.Context;
import android.text.TextUtils;

import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2core.DownloadBlock;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DownloadManager {
    /**
     * Null until init runs; getInstance returns it unchanged, so a caller before init gets null.
     */
    static DownloadManager manager;

    public static DownloadManager getInstance(){
        return manager;
    }

    public static void init(Context context) {
        if (manager == null){
            manager = new DownloadManager(context);
        }
    }

    public interface DownloadCallback{
        void onDownloadFile(boolean isSuccess, String filePath, String tag);
        void onEstimatedTimeChange(String tag, long estimatedTime);
        void onDownloadCancel(String tag);
    }

    /**
     * Copy-on-write, so a callback may add or remove callbacks during dispatch without breaking
     * the loop in progress.
     */
    private final List<DownloadCallback> callbackList = new CopyOnWriteArrayList<>();
    /**
     * Request id to type tag. An entry lives from downloadFile until the download completes,
     * fails, is cancelled or cannot be enqueued.
     */
    private final Map<Integer, String> typeMap = new HashMap<>();
    private final Fetch fetch;
    private final FetchListener fetchListener = new FetchListener() {
        @Override
        public void onStarted(@NotNull Download download, @NotNull List<? extends DownloadBlock> downloadBlocks, int totalBlocks) {
            // Queued and started events are the points where downloads without a tag get deleted.
            removeUntypedRequest(download.getRequest());
        }

        @Override
        public void onError(@NotNull Download download, @NotNull com.tonyodev.fetch2.Error error, @Nullable Throwable throwable) {
            // The tag is removed first, so removeUntypedRequest below finds no tag and deletes the
            // failed download from Fetch. Callbacks then receive the failure with the target path.
            String type = typeMap.remove(download.getRequest().getId());
            String filePath = download.getRequest().getFile();
            removeUntypedRequest(download.getRequest());
            for (DownloadCallback callback:callbackList) {
                callback.onDownloadFile(false, filePath, type);
            }
        }

        @Override
        public void onCancelled(@NotNull Download download) {
            // The type passed on is null when the id had no tag. Cancelled downloads are not
            // deleted from Fetch here.
            String type = typeMap.remove(download.getRequest().getId());
            for (DownloadCallback callback:callbackList) {
                callback.onDownloadCancel(type);
            }
        }

        @Override
        public void onCompleted(@NotNull Download download) {
            // Removing the tag here also stops further progress reports for this id.
            String type = typeMap.remove(download.getRequest().getId());
            for (DownloadCallback callback:callbackList) {
                callback.onDownloadFile(true, download.getRequest().getFile(), type);
            }
        }

        @Override
        public void onQueued(@NotNull Download download, boolean waitingOnNetwork) {
            removeUntypedRequest(download.getRequest());
        }

        @Override
        public void onProgress(@NotNull Download download, long estimatedTimeInMilliSeconds, long downloadedBytesPerSecond) {
            // Only tagged downloads report progress; untagged ones are skipped rather than
            // reported with a null type.
            String type = typeMap.get(download.getRequest().getId());
            if (!TextUtils.isEmpty(type)) {
                for (DownloadCallback callback:callbackList) {
                    callback.onEstimatedTimeChange(type, estimatedTimeInMilliSeconds);
                }
            }
        }

        @Override
        public void onWaitingNetwork(@NotNull Download download) {
        }

        @Override
        public void onResumed(@NotNull Download download) {
        }

        @Override
        public void onRemoved(@NotNull Download download) {
        }

        @Override
        public void onPaused(@NotNull Download download) {
        }

        @Override
        public void onDownloadBlockUpdated(@NotNull Download download, @NotNull DownloadBlock downloadBlock, int totalBlocks) {
        }

        @Override
        public void onDeleted(@NotNull Download download) {
        }

        @Override
        public void onAdded(@NotNull Download download) {
        }

        // requests not started through downloadFile have no tag and are dropped
        private void removeUntypedRequest (Request request) {
            String type = typeMap.get(request.getId());
            if (type == null) {
                fetch.delete(request.getId());
            }
        }
    };

    /**
     * Builds a Fetch instance with default settings from the context and keeps the listener
     * registered for the life of the manager.
     */
    private DownloadManager(Context context) {
        FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(context)
                .build();
        fetch = Fetch.Impl.getInstance(fetchConfiguration);
        fetch.addListener(fetchListener);
    }

    public void addDownloadCallback(DownloadCallback callback) {
        callbackList.add(callback);
    }

    public void removeDownloadCallback(DownloadCallback callback) {
        callbackList.remove(callback);
    }

    /**
     * Cancels one download whose tag equals type, the first one met in the HashMap's unordered
     * iteration; other downloads with the same type keep running. The tag stays until onCancelled
     * removes it.
     */
    public void cancel(String type) {
        for (Integer requestId:typeMap.keySet()) {
            if (requestId != null && TextUtils.equals(type, typeMap.get(requestId))) {
                fetch.cancel(requestId);
                break;
            }
        }
    }

    public void downloadFile(String url, String filePath, String type) {
        Request request = new Request(url, filePath);
        // The tag is stored before enqueue so the queued and started handlers see it and do not
        // delete the new request.
        typeMap.put(request.getId(), type);
        // Runs when Fetch cannot enqueue the request: the tag is dropped and every callback gets a
        // failure for this path and type.
        fetch.enqueue(request, null, error ->  {
            typeMap.remove(request.getId());
            for (DownloadCallback callback:callbackList) {
                callback.onDownloadFile(false, filePath, type);
            }
        });
    }

}
