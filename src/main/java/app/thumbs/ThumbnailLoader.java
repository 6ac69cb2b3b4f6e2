/*
 * Keeps a per-row thumbnail cache, owned by the activity, filled around the visible rows. Each
 * loop posts trimRunnable to the UI thread; it drops queued rows more than five positions outside
 * the visible range and queues visible rows not yet cached or queued. The worker then takes the
 * earliest queued row, builds a drawable or a placeholder, and caches it. At most every 250 ms it
 * posts refreshRunnable, which evicts cached thumbnails outside that window and asks the activity
 * to redraw. The cache and queue each lock on themselves; trimCache takes the cache lock before
 * the queue lock.
 */
package app.thumbs;

import filetype.FileTypeHandler;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.dorvivio.diskdiggerpro.CleanUpActivity;
import com.dorvivio.diskdiggerpro.DiskDiggerApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

import com.dorvivio.diskdiggerpro.R;
import app.notification.FileInfo;

/**
 * Background thread that decodes thumbnails for rows near the visible range. queue holds
 * the entries queued for decoding, keyed by row position.
 */
public final class ThumbnailLoader extends Thread {
	
  private final CleanUpActivity activity;
  /**
   * A LinkedHashMap keeps insertion order, so the run loop takes rows in the order trimCache
   * queued them.
   */
  private final Map queue;
  /**
   * Volatile so a stopThread call from another thread is seen by the loop's next check.
   */
  private volatile boolean stopped;
  private final Runnable refreshRunnable;
  private final Runnable trimRunnable;

  public ThumbnailLoader(CleanUpActivity parentActivity) {
    Intrinsics.checkNotNullParameter(parentActivity, "parentActivity");
    activity = parentActivity;
    queue = (Map)(new LinkedHashMap());
    this.refreshRunnable = (Runnable)(new Runnable() {
      public final void run() {
		refreshVisible(ThumbnailLoader.this);
      }
    });
    this.trimRunnable = (Runnable)(new Runnable() {
      public final void run() {
        trimCache(ThumbnailLoader.this);
      }
    });
  }

  // Draws up to four thumbnails of the records, each shifted diagonally from the previous one.
  private final Bitmap renderThumbnail(ThumbnailEntry entry) throws IOException {

    List records = entry.getFileRecords();
	Intrinsics.checkNotNull(records);
	
	// At most four records are drawn; for example, three records give offsetStep 80 / 2 = 40, so
	// the images shift by 0, 40 and 80 pixels, while one record keeps offsetStep 0.
	int numSelected = RangesKt.coerceAtMost(4, records.size());
    int numToShow = numSelected;
    int offsetStep = 0;
	if (numToShow > 1) {
      offsetStep = 80 / (numToShow - 1);
	}

    // Each image is fitted into a 160x160 box centred at (80, 80) plus its offset, so with an
    // 80-pixel offset the last one reaches the 240-pixel edge.
    Bitmap thumb = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
    Intrinsics.checkNotNullExpressionValue(thumb, "createBitmap(...)");
    Canvas canvas = new Canvas(thumb);
    int ctr1 = 0;
    int ctr2 = 0;

    for (int ctr3 = 0; ctr3 < numToShow; ++ctr3) {
      String fileToShow = entry.getPath();
      List records1 = entry.getFileRecords();
	  Intrinsics.checkNotNull(records1);
	  
      // Every record is decoded from the same file path, each at its own offset.
      Bitmap thumb2 = FileTypeHandler.decodeBitmap(fileToShow, ((FileInfo) records1.get(ctr3)).getOffset());
      // Failed decodes and images under 16 pixels on a side are skipped without advancing the
      // offset, so the remaining images close the gap.
      if ((thumb2 != null) && (thumb2.getWidth() >= 16) && (thumb2.getHeight() >= 16)) {
        // For example, a 400x200 image gives scaleX 0.4 and scaleY 0.8; the smaller, 0.4, yields a
        // 160x80 draw that fits the box.
        float scaleX = (float)80 * (float)2 / (float)thumb2.getWidth();
        float scaleY = (float)80 * (float)2 / (float)thumb2.getHeight();
        float scaleFactor = RangesKt.coerceAtMost(scaleX, scaleY);
        int oW = (int)((float)thumb2.getWidth() * scaleFactor);
        int oH = (int)((float)thumb2.getHeight() * scaleFactor);
        canvas.drawBitmap(thumb2, null, new Rect(80 - oW / 2 + ctr1, 80 - oH / 2 + ctr2, 80 + oW / 2 + ctr1, 80 + oH / 2 + ctr2), null);
        ctr1 += offsetStep;
        ctr2 += offsetStep;
        thumb2.recycle();
      }
    }

    return thumb;
  }

  private static final void trimCache(ThumbnailLoader loader) {
    
	// Runs on the UI thread; the run loop never holds the cache and queue locks at the same time,
	// so this nesting cannot deadlock with it.
	synchronized(loader.activity.getThumbnailCache()) {
      int visFirst = loader.activity.getFirstVisiblePosition();
      int visLast = loader.activity.getLastVisiblePosition();
      // A negative position means no rows are visible, so the queue is left as it is.
      if (visFirst < 0 || visLast < 0) {
        return;
	  }

      synchronized(loader.queue) {
        List toDelete = (List)(new ArrayList());
        Iterator keysIterator = loader.queue.keySet().iterator();

        Number pos;
        while(keysIterator.hasNext()) {
          pos = (Number)keysIterator.next();
          int p = pos.intValue();
          // For example, with rows 10 to 20 visible, queued rows 5 to 25 are kept and all others
          // dropped.
          if (p < visFirst - 5 || p > visLast + 5) {
            toDelete.add(pos.intValue());
		  }
        }

        // Removal happens after the key scan so the key set is not changed while being iterated.
        Iterator deleteIterator = toDelete.iterator();

        while(deleteIterator.hasNext()) {
          pos = (Number)deleteIterator.next();
          loader.queue.remove(pos.intValue());
	    }

        // Only the visible rows themselves, not the five-row margin, are queued, in ascending
        // order, skipping positions past the end of the entry list and rows already cached or
        // queued.
        if (visFirst <= visLast) {
          while(true) {
            if (visFirst < loader.activity.getVisibleEntries().size() && !loader.activity.getThumbnailCache().containsKey(visFirst) && !loader.queue.containsKey(visFirst)) {
              loader.queue.put(visFirst, loader.activity.getVisibleEntries().get(visFirst));
			}

            if (visFirst == visLast) {
              break;
			}

            ++visFirst;
          }
        }
      }
    }
  }

  private static final void refreshVisible(ThumbnailLoader loader) {
    int visFirst = loader.activity.getFirstVisiblePosition();
    int visLast = loader.activity.getLastVisiblePosition();
	
    // Eviction is skipped only when both positions are negative; the redraw below is requested in
    // every case.
    if (visFirst >= 0 || visLast >= 0) {
	
      synchronized(loader.activity.getThumbnailCache()) {
        Iterator keysIterator = loader.activity.getThumbnailCache().keySet().iterator();
		
        while(keysIterator.hasNext()) {
          Number pos = (Number)keysIterator.next();
          int p = pos.intValue();

          if (p >= visFirst - 5 && p <= visLast + 5) {
            continue;
          }

          Log.d("ThumbnailGetterThread", "Throwing away thumbnail #" + p);
          loader.activity.getThumbnailCache().remove(p);
        }
      }
    }

    Log.d("ThumbnailGetterThread", "Notifying to update thumbnails.");
    loader.activity.refreshThumbnails();
  }

  public final void stopThread() {
    // The loop notices this only at its next check, so a decode or 250 ms sleep in progress
    // finishes first.
    this.stopped = true;
  }

  public void run() {
    boolean needsRefresh = false;
    long lastRefreshTime = System.currentTimeMillis();

    while(!this.stopped) {
      try {
        // Posted on every pass and run later on the UI thread; the worker does not wait for it.
        this.activity.runOnUi(this.trimRunnable);
        // Redraws are throttled: thumbnails finished within 250 ms of the last redraw are shown
        // together by one later refresh.
        if (needsRefresh && System.currentTimeMillis() - lastRefreshTime > 250L) {
          this.activity.runOnUi(this.refreshRunnable);
          needsRefresh = false;
          lastRefreshTime = System.currentTimeMillis();
        }

        int queuePos = -1;
        Object qEntry = null;
		
        synchronized(this.queue) {
          if (!this.queue.isEmpty()) {
            // The first key is the earliest queued row; reading and removing it under one lock
            // means each queued row is taken at most once.
            queuePos = ((Number)this.queue.keySet().iterator().next()).intValue();
            qEntry = this.queue.get(queuePos);
            this.queue.remove(queuePos);
          }
        }
		
        if (queuePos != -1 && qEntry != null) {
		
          synchronized(this.activity.getThumbnailCache()) {
            // A row that is already cached is skipped without decoding, and continue returns to
            // the loop top without sleeping.
            if (this.activity.getThumbnailCache().containsKey(queuePos)) {
              queuePos = -1;
			}
          }
          if (queuePos == -1) {
            continue;
		  }

          Log.d("ThumbnailGetterThread", "Getting thumbnail for #" + queuePos);
			
          Bitmap thumb = null;
          try {
            // Multi-record rows get a composite from renderThumbnail; a single record is rendered
            // by its own handler from the application's disk image.
            if (((ThumbnailEntry)qEntry).isMultiple()) {
              thumb = this.renderThumbnail((ThumbnailEntry)qEntry);
            } else {
              FileInfo file = ((ThumbnailEntry)qEntry).getEntry();
              Intrinsics.checkNotNull(file);
              thumb = file.getHandler().getThumbnail(DiskDiggerApplication.Companion.getInstance().getDiskImage(), ((ThumbnailEntry)qEntry).getEntry());
            }
          } catch (Exception e) {
            e.printStackTrace();
           }
			
          Drawable thumbDrawable = null;
          if (thumb != null) {
            thumbDrawable = (Drawable)(new BitmapDrawable(this.activity.getResources(), thumb));
          } else {
            // Caching the placeholder too marks the row as done, so trimCache will not queue it
            // again.
            thumbDrawable = ContextCompat.getDrawable(this.activity, R.drawable.no_thumbnail);
          }
		  
          synchronized(this.activity.getThumbnailCache()) {
            Map cache = this.activity.getThumbnailCache();
            Intrinsics.checkNotNull(thumbDrawable);
            Drawable previous = (Drawable)cache.put(queuePos, thumbDrawable);
          }

          needsRefresh = true;
          // Skipping the sleep lets queued rows be processed back to back; the loop sleeps only
          // when nothing was taken from the queue.
          continue;
        }

        Thread.sleep(250L);
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
  }

}
