/*
 * Loads thumbnails for the activity's found files on a background loop, keeping to the rows near
 * the visible part of the list. Each pass posts refillTask, which runs on the UI thread, drops
 * queued positions outside the visible range widened by five, and queues the visible positions
 * that are not yet cached or queued. The loop then takes the oldest queued position, builds a
 * drawable from the file handler's thumbnail or a fallback icon, and stores it in the activity's
 * thumbnail cache under that position. Once a thumbnail has been stored and more than 250 ms have
 * passed, pruneTask evicts far-off cache entries and asks the activity to apply thumbnails. The
 * queue and the cache are each guarded by locking the map itself.
 */
package com.dorvivio.diskdiggerpro;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.notification.FileInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

/**
 * Loads thumbnails for FileInfo objects in a background thread.
 */
public final class ThumbnailGetterThread extends Thread {

    /**
     * Maps a position in the found-files list to its FileInfo while it waits for a thumbnail;
     * insertion order makes the earliest queued position the next one taken.
     */
    private final Map pending;
    /**
     * Volatile so a requestStop call from another thread is seen by the loop in run, which exits
     * at its next check, after at most one thumbnail load or one 250 ms sleep.
     */
    private volatile boolean stopRequested;
    private final DigDeeperActivity activity;

    public ThumbnailGetterThread(DigDeeperActivity parentActivity) {
        super();  // Call Thread constructor
        Intrinsics.checkNotNullParameter(parentActivity, "parentActivity");
        activity = parentActivity;
        pending = new LinkedHashMap();
        // Both tasks are built once and posted again on every pass, so the UI thread runs the
        // static helpers against this thread's activity and queue.
        pruneTask = () -> pruneThumbnails(this);
        refillTask = () -> refillPending(this);
    }

    private final Runnable pruneTask;
    private final Runnable refillTask;

    public final void requestStop() {
        stopRequested = true;
    }

    @Override
    public void run() {
        // timestamp marks the last prune post, and flag records that a thumbnail has been cached
        // since then.
        long timestamp = System.currentTimeMillis();
        boolean flag = false;
        while (!stopRequested) {
            try {
                activity.postToUiThread(refillTask);
                // Prunes at most about once per 250 ms and only after new work: with thumbnails
                // cached 100 ms and 300 ms after the last prune, the pass after the second one
                // posts pruneTask and resets both values.
                if (flag && System.currentTimeMillis() - timestamp > 250L) {
                    activity.postToUiThread(pruneTask);
                    timestamp = System.currentTimeMillis();
                    flag = false;
                }
                int fileKey;
                Object pendingFile;
                // The queue lock is released before the cache lock is taken, so this thread never
                // holds both at once, while refillPending nests them cache first.
                synchronized (pending) {
                    if (!pending.isEmpty()) {
                        fileKey = ((Number) pending.keySet().iterator().next()).intValue();
                        pendingFile = pending.get(fileKey);
                        pending.remove(Integer.valueOf(fileKey));
                    } else {
                        pendingFile = null;
                        fileKey = -1;
                    }
                }

                if (fileKey != -1 && pendingFile != null) {
                    // Skip if in cache
                    synchronized (activity.getThumbnailCache()) {
                        // A position may have been cached since it was queued, so it is dropped
                        // here without being loaded again.
                        if (activity.getThumbnailCache().containsKey(fileKey)) {
                            fileKey = -1;
                        }
                    }

                    // continue skips the sleep and goes straight to the next queued entry.
                    if (fileKey == -1)
                        continue;

                    Log.d("ThumbnailGetterThread", "Getting thumbnail for #" + fileKey);
                    // The slow load runs with no lock held, so the UI thread can refill and prune
                    // in the meantime.
                    Bitmap thumb = ((FileInfo) pendingFile).getHandler().getThumbnail(
                        DiskDiggerApplication.Companion.getInstance().getDiskImage(),
                        (FileInfo) pendingFile
                    );

                    Drawable drawable;
                    if (thumb != null) {
                        drawable = new BitmapDrawable(activity.getResources(), thumb);
                    } else if ((((FileInfo) pendingFile).getFormat().getFlags() & 255) == 0) {
                        drawable = ContextCompat.getDrawable(activity, R.drawable.genericFile);
                    } else {
                        drawable = ContextCompat.getDrawable(activity, ((FileInfo) pendingFile).getFormat().getIconRes());
                    }

                    synchronized (activity.getThumbnailCache()) {
                        Map cache = activity.getThumbnailCache();
                        // Throws if no drawable could be loaded, so a null is never put in the
                        // cache; the throw lands in the catch below.
                        Intrinsics.checkNotNull(drawable);
                        cache.put(fileKey, drawable);
                    }
                    flag = true;
                    continue;
                }
                // Reached only when the queue was empty.
                Thread.sleep(250L);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the UI thread. Keeps cache keys from firstVisible - 5 through lastVisible + 5; with
     * 10 and 14 that is 5 to 19.
     */
    private static void pruneThumbnails(ThumbnailGetterThread thread) {
        int firstVisible = thread.activity.getFirstVisiblePosition();
        int lastVisible = thread.activity.getLastVisiblePosition();

        // Eviction is skipped only when both positions are negative; applyThumbnails below still
        // runs.
        if (firstVisible >= 0 || lastVisible >= 0) {
            synchronized (thread.activity.getThumbnailCache()) {
                Iterator cacheIterator = thread.activity.getThumbnailCache().keySet().iterator();
                while (cacheIterator.hasNext()) {
                    int position = (Integer) cacheIterator.next();
                    if (!(position >= firstVisible - 5 && position <= lastVisible + 5)) {
                        Log.d("ThumbnailGetterThread", "Throwing away thumbnail #" + position);
                        thread.activity.getThumbnailCache().remove(position);
                    }
                }
            }
        }

        Log.d("ThumbnailGetterThread", "Notifying to update thumbnails.");
        // Runs after every prune, whether or not any entry was removed.
        thread.activity.applyThumbnails();
    }

    private static void refillPending(ThumbnailGetterThread thread) {
        // Holds the cache lock and then the queue lock, so the cache checks and queue edits below
        // form one step as seen by the loader thread.
        synchronized (thread.activity.getThumbnailCache()) {
            int firstVisible = thread.activity.getFirstVisiblePosition();
            int lastVisible = thread.activity.getLastVisiblePosition();

            // Both positions must be non-negative, otherwise the queue is left untouched.
            if (firstVisible < 0 || lastVisible < 0)
                return;

            synchronized (thread.pending) {
                // Out-of-window positions are gathered first and removed after the walk, so the
                // key set is not changed while its iterator is in use. With 10 to 14 visible,
                // queued positions 3 and 25 are dropped and 5 stays.
                ArrayList invalidPositions = new ArrayList();
                Iterator pendingIterator = thread.pending.keySet().iterator();
                while (pendingIterator.hasNext()) {
                    int position = (Integer) pendingIterator.next();
                    if (!(position >= firstVisible - 5 && position <= lastVisible + 5)) {
                        invalidPositions.add(position);
                    }
                }

                Iterator positionsIterator = invalidPositions.iterator();
                while (positionsIterator.hasNext()) {
                    int position = (Integer) positionsIterator.next();
                    thread.pending.remove(position);
                }

                // Queues nothing when firstVisible exceeds lastVisible; stale entries have already
                // been dropped by then.
                if (firstVisible > lastVisible)
                    return;

                // Queues firstVisible through lastVisible inclusive and stops early at the end of
                // the found files. With 10 and 14, positions 10 to 14 are added if not already
                // cached or queued.
                for (int i = firstVisible; i < thread.activity.getFoundFiles().size(); i++) {
                    if (!thread.activity.getThumbnailCache().containsKey(i) &&
                            !thread.pending.containsKey(i)) {
                        thread.pending.put(i, thread.activity.getFoundFiles().get(i));
                    }
                    if (i == lastVisible)
                        break;
                }
            }
        }
    }
}
