/*
 * Shows the results of a scan and lets the user pick, recover, share or open found files. onCreate
 * starts a scan from the "device" and "mount" extras or re-attaches to the open one, and between
 * onResume and onPause the activity is registered as the app's UiCallback. Each progress, end or
 * error callback rebuilds foundFiles from the app's found items through refreshList, which also
 * decides how far the grid must be redrawn. Cards are bound from foundFiles and thumbnailCache,
 * both indexed by position. Selection lives on the shared FileInfo items, and recovery copies
 * bytes on a worker thread before posting a notification.
 */
package com.dorvivio.diskdiggerpro

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Environment
import android.text.format.DateUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.notification.FileInfo
import app.notification.NotificationHelper
import app.notification.UiCallback
import app.scan.ui.BottomSheetHelper
import app.scan.ui.FileCardView
import app.ui.item.PathFilterSheet
import app.util.AppUtil
import app.util.DiskInputStream
import com.dorvivio.diskdiggerpro.R.id as IdRes
import com.dorvivio.diskdiggerpro.R.menu as MenuRes
import com.dorvivio.diskdiggerpro.R.string as StringRes
import com.dorvivio.diskdiggerpro.wipe.WipeActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import picker.DirectoryPicker
import ui.viewbinding.ProgressListBinding
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap

/**
 * Results of a scan: runs the scan given by the "device" and "mount" extras, or re-attaches to the
 * open one when there are none, and shows the found files as a grid of cards.
 */
class DigDeeperActivity : AppCompatActivity(), UiCallback, OptionsDialogFragment.Callback {
    /**
     * Item count and binding read foundFiles directly, so every change to that list must be
     * followed by a notify call, as refreshList and the thumbSizeDp setter do.
     */
    private inner class FileListAdapter : RecyclerView.Adapter<FileViewHolder>() {
        override fun getItemCount(): Int {
            return foundFiles.size
        }

        /**
         * bindPosition passes the current size again, so a card built before a size change still
         * gets the new size when it is rebound.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
            return FileViewHolder(FileCardView(this@DigDeeperActivity, thumbSizeDp))
        }

        override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
            holder.bindPosition(position)
        }

        override fun onViewAttachedToWindow(holder: FileViewHolder) {
            super.onViewAttachedToWindow(holder)
            // As in CleanUpActivity, only attached cards are tracked and report clicks.
            cardViews.add(holder.cardView)
            holder.cardView.setCallback(itemCallbacks)
        }

        override fun onViewDetachedFromWindow(holder: FileViewHolder) {
            // A detached card stops reporting clicks and is no longer reached by applyThumbnails.
            holder.cardView.setCallback(null)
            cardViews.remove(holder.cardView)
            super.onViewDetachedFromWindow(holder)
        }
    }

    inner class FileViewHolder(itemView: FileCardView) : RecyclerView.ViewHolder(itemView) {
        fun bindPosition(position: Int) {
            // This is the same lock that applyThumbnails takes, so a card's item and its thumbnail
            // are read together. A position with no cached thumbnail passes null.
            synchronized(thumbnailCache) {
                cardView.bind(foundFiles[position], thumbnailCache[position], position, thumbSizeDp)
            }
        }

        val cardView: FileCardView
            get() = itemView as FileCardView
    }

    private inner class FileItemCallbacks : FileCardView.Listener {
        /**
         * Returns true only for the three handled ids. Recover uses a one-item list, which is the
         * same path the action button takes for the selection.
         */
        private fun onMenuItemClick(item: FileInfo, menuItem: MenuItem): Boolean {
            when (menuItem.itemId) {
                IdRes.menuRecover -> chooseFolder(listOf(item))
                IdRes.menuShare -> openWith(item, Intent.ACTION_SEND)
                IdRes.menuOpen -> openWith(item, Intent.ACTION_VIEW)
                else -> return false
            }
            return true
        }

        override fun onActionClick(item: FileInfo, actionView: View) {
            val popup = PopupMenu(this@DigDeeperActivity, actionView)
            popup.menuInflater.inflate(MenuRes.foundFile, popup.menu)
            popup.setOnMenuItemClickListener { menuItem -> onMenuItemClick(item, menuItem) }
            popup.show()
        }

        /**
         * The flag is stored on the shared FileInfo, so it survives refreshList rebuilding the
         * list. It also counts in countMarkedFiles, which switches the count text to the selected
         * count.
         */
        override fun onItemClick(item: FileInfo, cardView: FileCardView) {
            item.isSelected = !item.isSelected
            cardView.setChecked(item.isSelected, true)
            updateCountText()
        }

        /**
         * Opens the detail sheet, and the result is true for every item.
         */
        override fun onSelectClick(item: FileInfo): Boolean {
            showDetail(item)
            return true
        }
    }

    /**
     * Found items, filters, scan state and the disk image are all read from this one application
     * instance.
     */
    private val app: DiskDiggerApplication
        get() = DiskDiggerApplication.instance

    private lateinit var binding: ProgressListBinding
    private lateinit var fileListLayoutManager: GridLayoutManager
    private val adapter = FileListAdapter()
    private val itemCallbacks = FileItemCallbacks()
    /**
     * Holds the cards attached to the window, as kept by the adapter's attach and detach hooks.
     */
    private val cardViews = mutableListOf<FileCardView>()
    private val detailDialogHelper = BottomSheetHelper()
    private var thumbThread: ThumbnailGetterThread? = null

    /** Thumbnails keyed by adapter position in foundFiles. */
    val thumbnailCache: MutableMap<Int, Drawable> = ConcurrentHashMap()

    /** The found items that pass the filters, in the order shown. */
    val foundFiles: MutableList<FileInfo> = ArrayList()

    /** Card size in dp, set by OptionsDialogFragment when OK is pressed. */
    override var thumbSizeDp = 140
        set(value) {
            // The span is recomputed for the new size, thumbnails made at the old size are
            // dropped, every card is rebound, and then the list is rebuilt.
            field = value
            updateGridSpan()
            thumbnailCache.clear()
            adapter.notifyDataSetChanged()
            refreshList()
        }

    /**
     * These positions, thumbnailCache, postToUiThread and applyThumbnails are public and reachable
     * by the ThumbnailGetterThread that is given this activity.
     */
    val firstVisiblePosition: Int
        get() = fileListLayoutManager.findFirstVisibleItemPosition()

    val lastVisiblePosition: Int
        get() = fileListLayoutManager.findLastVisibleItemPosition()

    fun postToUiThread(r: Runnable) {
        runOnUiThread(r)
    }

    /**
     * Touches views, so it must run on the UI thread. postToUiThread lets another thread get
     * there.
     */
    fun applyThumbnails() {
        synchronized(thumbnailCache) {
            for (card in cardViews) {
                card.setThumbnail(thumbnailCache[card.position])
            }
        }
    }

    fun countMarkedFiles(): Int {
        return foundFiles.count { it.isSelected }
    }

    /**
     * Filters the app's found items by folder, minimum size and the start and end dates; the end
     * date counts its whole day.
     */
    fun refreshList() {
        // Keeps a copy of the old contents so the rebuilt list can be compared with it.
        val shown = ArrayList(foundFiles)
        foundFiles.clear()
        synchronized(app.getFoundItems()) {
            for (item in app.getFoundItems()) {
                // An empty currentPath keeps every folder. With endDate at a midnight, an item
                // stamped 23:59 that day passes, and one stamped at the next midnight fails. With
                // minFileSize 1000, a 1000-byte item is kept.
                if ((app.currentPath.isEmpty() || toParentPath(item) == app.currentPath)
                    && (!app.isSizeFilterEnabled || item.size >= app.minFileSize)
                    && (!app.isStartDateFilterEnabled || item.date >= app.startDate)
                    && (!app.isEndDateFilterEnabled || item.date < app.endDate + DateUtils.DAY_IN_MILLIS)
                ) {
                    foundFiles.add(item)
                }
            }
        }
        // Found items are only appended, so with unchanged filters the list grows at its end and
        // the cached thumbnails keep their positions.
        if (foundFiles.size >= shown.size && foundFiles.subList(0, shown.size) == shown) {
            // For example, 10 shown items followed by 13 matches whose first 10 are the same
            // objects gives notifyItemRangeInserted(10, 3).
            adapter.notifyItemRangeInserted(shown.size, foundFiles.size - shown.size)
        } else {
            // A changed filter or a dropped item moves positions, so the position-keyed thumbnails
            // no longer fit. For example, shown [a,b,c] against new [a,c] fails the prefix test.
            thumbnailCache.clear()
            adapter.notifyDataSetChanged()
        }
        binding.emptyText.visibility = if (foundFiles.isEmpty()) View.VISIBLE else View.GONE
        // The button names the folder filter in force, or all files when there is none.
        binding.filterButton.text = if (app.currentPath.isEmpty()) getString(StringRes.all_files) else getString(StringRes.filter_folder, app.currentPath)
        updateCountText()
    }

    private fun updateCountText() {
        // When nothing is selected the text gives the number shown; otherwise it gives the number
        // selected.
        val count = countMarkedFiles()
        if (count == 0) {
            binding.countText.text = getString(StringRes.foundCount, foundFiles.size)
        } else {
            binding.countText.text = getString(StringRes.selectedCount, count)
        }
    }

    private fun updateGridSpan() {
        // Example: 1080 px wide at density 2.75 with 140 dp gives (1080−32)/385 = 2.72, so 2
        // columns. coerceAtLeast keeps one column when a card is wider than the screen.
        val cols = ((resources.displayMetrics.widthPixels - 32) / (thumbSizeDp * resources.displayMetrics.density)).toInt()
        fileListLayoutManager.spanCount = cols.coerceAtLeast(1)
    }

    /** A finished scan reports its end just before it lets go of its task. */
    private fun isScanDone(): Boolean {
        // Either condition alone hides the progress bar and makes the clean-up and wipe menu items
        // eligible.
        return app.isScanComplete || !app.hasTask()
    }

    private fun updateScanState() {
        binding.progressIndicator.visibility = if (isScanDone()) View.GONE else View.VISIBLE
        // invalidateOptionsMenu makes onPrepareOptionsMenu run again with the new state.
        invalidateOptionsMenu()
    }

    private fun showDetail(item: FileInfo) {
        // PreviewSheetFragment is built without arguments, so the item must be set on the app
        // before the sheet is shown.
        app.setLastItem(item)
        detailDialogHelper.showSheet(supportFragmentManager, PreviewSheetFragment())
    }

    private fun chooseFolder(items: List<FileInfo>) {
        // The picker starts at external storage. Pressing OK while the picker has no current path
        // does nothing.
        val picker = DirectoryPicker(this, Environment.getExternalStorageDirectory())
        MaterialAlertDialogBuilder(this)
            .setTitle(StringRes.recover_title)
            .setView(picker.view)
            .setNegativeButton(StringRes.cancel, null)
            .setPositiveButton(StringRes.ok) { _, _ -> picker.currentPath?.let { recover(items, File(it)) } }
            .show()
    }

    /**
     * Writes each item's bytes into the folder off the UI thread: items on the disk image are read
     * through the disk reader, the others from their file at their offset, as the content provider
     * does.
     */
    private fun recover(items: List<FileInfo>, folder: File) {
        Thread {
            var count = 0
            for (item in items) {
                try {
                    // Disk-image items are read from app.diskImage at their offset, bounded by
                    // their size. The others are opened by path through AppUtil and skipped
                    // forward to their offset.
                    val input = if (AppUtil.isOnDiskImage(item)) {
                        DiskInputStream(app.diskImage, item.offset, item.size)
                    } else {
                        AppUtil.openInputStream(item.path).also { it.skip(item.offset) }
                    }
                    input.use { ins ->
                        FileOutputStream(File(folder, AppUtil.buildFileName(item))).use { out ->
                            val buf = ByteArray(65536)
                            // Copies up to item.size bytes in 64 KiB chunks. A 150000-byte item
                            // reads 65536, 65536, then 18928, and the loop stops early at end of
                            // stream.
                            var left = item.size
                            while (left > 0) {
                                val n = ins.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                                if (n < 0) {
                                    break
                                }
                                out.write(buf, 0, n)
                                left -= n
                            }
                        }
                    }
                    // Only items that finish without an exception are counted. A failing item is
                    // logged and the loop moves on to the next.
                    count++
                } catch (e: Exception) {
                    DiskDiggerApplication.logError(e)
                    e.printStackTrace()
                }
            }
            // Reports how many items were written and into which folder, and runs on the worker
            // thread after every item has been tried.
            NotificationHelper.showFoundFilesNotification(app, count, null, folder.path, false)
        }.start()
    }

    private fun openWith(item: FileInfo, action: String) {
        // The URI points at this app's content provider under the item's record key. The
        // read-grant flag lets the receiving app read it.
        val uri = DiskDiggerContentProvider.buildContentUri(this, DiskDiggerContentProvider.buildRecordKey(item))
        val intent = Intent(action).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // A send carries the URI as EXTRA_STREAM, and a view carries it as the data. Both use the
        // format's MIME type.
        if (action == Intent.ACTION_SEND) {
            intent.setType(item.format.mimeType).putExtra(Intent.EXTRA_STREAM, uri)
        } else {
            intent.setDataAndType(uri, item.format.mimeType)
        }
        try {
            // If nothing can take the chooser, a short toast is shown instead.
            startActivity(Intent.createChooser(intent, null))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, StringRes.cannot_open_link, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ProgressListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The span of 2 holds only until updateGridSpan sets it from the screen width later in
        // onCreate.
        fileListLayoutManager = GridLayoutManager(this, 2)
        binding.list.layoutManager = fileListLayoutManager
        binding.list.adapter = adapter
        binding.actionButton.setOnClickListener {
            // Recover takes only the selected items among those shown.
            if (DialogHelper.warnIfNoResults(this)) {
                chooseFolder(foundFiles.filter { it.isSelected })
            }
        }
        binding.filterButton.setOnClickListener { detailDialogHelper.showSheet(supportFragmentManager, PathFilterSheet()) }

        // A non-empty device scans that device or picked file, empty extras scan the file system,
        // and no extras (or a recreated screen) re-attach to the scan that is open.
        if (savedInstanceState == null && intent.hasExtra("device")) {
            // The null check stops a recreated screen, such as after a rotation, from starting the
            // same scan a second time.
            app.startScan(intent.getStringExtra("device"), intent.getStringExtra("mount"))
        }
        // The flag is cleared again only in onBackPressed.
        app.isResultsScreenOpen = true
        // The file-system scan reports no percentage.
        binding.progressIndicator.isIndeterminate = app.diskImage == null

        // The span is set before the first fill, and the thumbnail thread starts last, once the
        // list and grid exist.
        updateGridSpan()
        refreshList()
        updateScanState()
        thumbThread = ThumbnailGetterThread(this).also { it.start() }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(MenuRes.digDeeper, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)
        // Clean up follows a file-system scan that left results, wipe follows a device scan.
        val done = isScanDone()
        // Both items stay hidden until isScanDone is true. Clean-up also needs a file-system scan
        // that left results, and wipe needs a disk image.
        menu.findItem(IdRes.menuCleanUp).isVisible = done && app.diskImage == null && app.getResults().isNotEmpty()
        menu.findItem(IdRes.menuWipe).isVisible = done && app.diskImage != null
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        if (itemId == android.R.id.home) {
            onBackPressed()
        } else if (itemId == IdRes.menuOptions) {
            OptionsDialogFragment().show(supportFragmentManager, "options")
        } else if (itemId == IdRes.menuSelectAll || itemId == IdRes.menuSelectNone) {
            // Select all and select none are Pro-only, as in CleanUpActivity.
            if (!app.isPro) {
                DialogHelper.showLinkDialog(this, StringRes.proOnly)
                return true
            }
            // This touches only the shown items, so items hidden by a filter keep their selection.
            // The range change then rebinds every card so the checks update.
            for (file in foundFiles) {
                file.isSelected = itemId == IdRes.menuSelectAll
            }
            adapter.notifyItemRangeChanged(0, adapter.itemCount)
            updateCountText()
        } else if (itemId == IdRes.menuCleanUp) {
            startActivity(Intent(this, CleanUpActivity::class.java))
        } else if (itemId == IdRes.menuWipe) {
            startActivity(Intent(this, WipeActivity::class.java).putExtra("fromFullScan", true))
        } else if (itemId == IdRes.menuAbout) {
            startActivity(Intent(this, AboutActivity::class.java))
        } else {
            return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onBackPressed() {
        // Leaving the results on purpose ends the scan, so the main screen lists devices again.
        app.stopSearch()
        app.isResultsScreenOpen = false
        super.onBackPressed()
    }

    override fun onPause() {
        // Callbacks that arrive while paused are not delivered here, which is why onResume
        // refreshes the list.
        app.removeListener(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        app.addListener(this)
        // The scan may have moved on while this screen was paused.
        refreshList()
        updateScanState()
    }

    override fun onDestroy() {
        val thread = thumbThread
        if (thread != null) {
            // Asks the thumbnail thread to stop, then waits on the UI thread until it ends before
            // the activity goes.
            thread.requestStop()
            try {
                thread.join()
            } catch (ignored: InterruptedException) {
            }
        }
        super.onDestroy()
    }

    override fun setProgress(progress: Float) {
        // The fraction is cut off, not rounded: 42.7 shows as 42. Every report also rebuilds the
        // list, so new finds appear as the scan runs.
        binding.progressIndicator.progress = progress.toInt()
        refreshList()
    }

    override fun setEnabled(enabled: Boolean) {
        // Posted with false when a scan has run to its end.
        updateScanState()
        refreshList()
    }

    override fun showError(text: String) {
        // The error stays in the status line until other text replaces it.
        binding.statusText.text = text
        refreshList()
    }

    override fun showText(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    override fun showToast(text: String) {
        DialogHelper.showScanNotice(this, text)
    }

    /**
     * This screen has nothing to close when asked to dismiss.
     */
    override fun dismiss() {}

    companion object {
        /** The folder an item is grouped under; items on a disk image have no path and use "/". */
        fun toParentPath(item: FileInfo): String {
            // "/sdcard/DCIM/a.jpg" gives "/sdcard/DCIM". Both "" and "a.jpg" have a null parent
            // and give "/".
            val parent = File(item.path).parent
            return if (parent.isNullOrEmpty()) "/" else parent
        }
    }
}
