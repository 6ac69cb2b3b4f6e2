/*
 * Shows scan results in two tabs, one for entries flagged as multiple and one for the rest, and
 * lets the user select and delete them. onCreate splits the application's result list into the two
 * lists, and selectTab points visibleEntries at one of them and swaps in a fresh adapter. Rows
 * read their entry and a position-keyed thumbnail from thumbnailCache, which a ThumbnailLoader
 * fills while the activity is alive. Deletion passes through two confirmation dialogs before
 * performDelete removes the entries from both the visible list and the application. The activity
 * also acts as a UiCallback while resumed, writing incoming messages into the title bar.
 */
package com.dorvivio.diskdiggerpro

import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import app.scan.ui.BottomSheetHelper
import app.scan.ui.FileRowView as DeletableFileView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.tabs.TabLayout
import com.dorvivio.diskdiggerpro.R.color as ColorRes
import com.dorvivio.diskdiggerpro.R.id as IdRes
import com.dorvivio.diskdiggerpro.R.menu as MenuRes
import com.dorvivio.diskdiggerpro.R.string as StringRes
import app.notification.UiCallback
import ui.viewbinding.TabbedListBinding
import app.prefs.AppSettings
import app.thumbs.ThumbnailEntry
import app.thumbs.ThumbnailLoader
import app.util.AppUtil
import java.util.concurrent.ConcurrentHashMap

class CleanUpActivity : AppCompatActivity(), UiCallback {
    /**
     * Sizes itself from visibleEntries, so after visibleEntries is reassigned a new adapter must
     * be installed, which is what selectTab does.
     */
    private inner class FileListAdapter : RecyclerView.Adapter<FileViewHolder>() {
        override fun getItemCount(): Int {
            return visibleEntries.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
            // The row is bound to its actual entry in onBindViewHolder.
            val row = DeletableFileView(this@CleanUpActivity, visibleEntries[viewType], thumbSizeDp)
            return FileViewHolder(row)
        }

        override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
            holder.bindPosition(position)
        }

        /**
         * Only attached rows are kept in deletableViews, so refreshThumbnails and the tutorial's
         * button search touch on-screen rows alone; the listener is attached here and removed on
         * detach so a recycled row never fires for an old entry.
         */
        override fun onViewAttachedToWindow(holder: FileViewHolder) {
            super.onViewAttachedToWindow(holder)
            deletableViews.add(holder.fileView)
            holder.fileView.setCallback(itemCallbacks)
        }

        override fun onViewDetachedFromWindow(holder: FileViewHolder) {
            holder.fileView.setCallback(null)
            deletableViews.remove(holder.fileView)
            super.onViewDetachedFromWindow(holder)
        }
    }

    private val app: DiskDiggerApplication
        get() = DiskDiggerApplication.instance

    inner class FileViewHolder(itemView: DeletableFileView) : RecyclerView.ViewHolder(itemView) {
        /**
         * The containsKey check and the read happen under the same lock clearThumbnailCache takes,
         * so a clear cannot land between them; a missing thumbnail binds as null.
         */
        fun bindPosition(position: Int) {
            synchronized(thumbnailCache) {
                fileView.bind(visibleEntries[position], if (thumbnailCache.containsKey(position)) thumbnailCache[position] else null, position, thumbSizeDp)
            }
        }

        val fileView: DeletableFileView
            get() = itemView as DeletableFileView
    }

    private inner class FileItemCallbacks : DeletableFileView.Listener {
        /**
         * Only the delete menu entry is handled, and it asks for confirmation of just this one
         * entry; returning false leaves other menu ids unconsumed.
         */
        private fun onMenuItemClick(item: ThumbnailEntry, menuItem: MenuItem): Boolean {
            if (menuItem.itemId == IdRes.menuDelete) {
                showDeleteConfirm(listOf(item))
                return true
            }
            return false
        }

        override fun onActionClick(item: ThumbnailEntry, anchorView: View) {
            val popup = PopupMenu(this@CleanUpActivity, anchorView)
            popup.menuInflater.inflate(MenuRes.fileItem, popup.menu)
            popup.setOnMenuItemClickListener { menuItem -> onMenuItemClick(item, menuItem) }
            popup.show()
        }

        /**
         * Toggles the entry's own flag, so selection survives scrolling and rebinding, then
         * redraws the row and the count in the title.
         */
        override fun onItemClick(item: ThumbnailEntry, view: DeletableFileView) {
            item.isSelected = !item.isSelected
            view.setChecked(item.isSelected, true)
            updateCountText()
        }

        override fun onItemLongClick(item: ThumbnailEntry): Boolean {
            showDetail(item)
            return true
        }
    }

    /**
     * Target thumbnail width in dp; updateGridSpan divides the screen width by it to pick the
     * column count.
     */
    private val thumbSizeDp = 140
    /**
     * Starts at -1 so the first help tap advances it to step 0.
     */
    private var tutorialStep = -1

    private lateinit var binding: TabbedListBinding
    private val itemCallbacks = FileItemCallbacks()
    private val regularEntries: MutableList<ThumbnailEntry> = ArrayList()
    private val favoriteEntries: MutableList<ThumbnailEntry> = ArrayList()
    /**
     * Always refers to favoriteEntries or regularEntries itself rather than a copy, so removals
     * made through it also change the list behind the tab title counts.
     */
    var visibleEntries: MutableList<ThumbnailEntry> = ArrayList()

    private var hintDismissed = false
    private val detailDialogHelper = BottomSheetHelper()

    private val hintRunnable = Runnable {
        showHint()
    }

    private var thumbnailLoader: ThumbnailLoader? = null
    /**
     * Keyed by adapter position, not by entry, so it has to be cleared whenever positions shift,
     * such as after a delete or a tab switch.
     */
    val thumbnailCache: MutableMap<Int, Drawable> = ConcurrentHashMap()
    private lateinit var fileListLayoutManager: GridLayoutManager

    private var adapter = FileListAdapter()

    private val deletableViews = mutableListOf<DeletableFileView>()

    /**
     * With nothing selected only an informational dialog is shown; otherwise the same confirmation
     * path as the per-row menu is used.
     */
    private fun deleteSelected() {
        val items = visibleEntries.filter { it.isSelected }
        if (items.isEmpty()) {
            MaterialAlertDialogBuilder(this)
                .setTitle(StringRes.nothingSelected)
                .setNegativeButton(StringRes.ok, null).show()
            return
        }
        showDeleteConfirm(items)
    }

    private fun showDeleteConfirm(items: List<ThumbnailEntry>) {
        MaterialAlertDialogBuilder(this)
            .setTitle(StringRes.confirmDelete)
            .setPositiveButton(StringRes.confirm) { _, _ -> onFirstConfirm(items) }
            .setNegativeButton(StringRes.cancel, null).show()
    }

    /**
     * Second confirmation; performDelete only runs after the user accepts both this dialog and the
     * one from showDeleteConfirm.
     */
    private fun onFirstConfirm(items: List<ThumbnailEntry>) {
        MaterialAlertDialogBuilder(this)
            .setTitle(StringRes.deleteWarningTitle)
            .setMessage(StringRes.deleteWarningMessage)
            .setPositiveButton(StringRes.confirm) { _, _ -> performDelete(items) }
            .setNegativeButton(StringRes.cancel, null).show()
    }

    private fun performDelete(items: List<ThumbnailEntry>) {
        // Because visibleEntries aliases the active tab's list, this also shrinks that tab's
        // backing list, which updateTabTitles then reports.
        visibleEntries.removeAll(items)
        app.removeResults(items)
        // Deleting shifts every later position, so cached thumbnails would otherwise land on the
        // wrong rows.
        clearThumbnailCache()
        adapter.notifyDataSetChanged()
        updateTabTitles()
        updateCountText()
    }

    private fun countSelected(): Int {
        var count = 0
        for (i in 0 until visibleEntries.size) {
            if (visibleEntries[i].isSelected) {
                count++
            }
        }
        return count
    }

    /**
     * Walks the view tree depth first, collecting every descendant whose id is the delete button,
     * including ones inside nested groups.
     */
    private fun collectDeletableViews(group: ViewGroup, views: MutableList<View>) {
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if (child.id == IdRes.deleteButton) {
                views.add(child)
            }
            if (child is ViewGroup) {
                collectDeletableViews(child, views)
            }
        }
    }

    private fun showHint() {
        AppUtil.showTapTarget(this, findViewById<View>(IdRes.menuHelp), StringRes.helpHintTitle, StringRes.helpHintText, null)
        // Turning the setting off means onResume will not post the hint again.
        AppSettings.instance.isHelpTooltipEnabled = false
    }

    private fun onHintDismissed(v: View) {
        // The flag stops selectTab from showing the footer again when the user returns to the
        // results tab.
        binding.footer.visibility = View.GONE
        hintDismissed = true
    }

    private fun onDeleteClick(v: View) {
        deleteSelected()
    }

    /**
     * 0 = Favorites, 1: Results
     */
    private fun selectTab(position: Int) {
        if (position == 0) {
            // view favorites
            visibleEntries = favoriteEntries
            if (binding.footer.visibility != View.GONE) {
                binding.footer.visibility = View.GONE
            }
        } else {
            // view results
            visibleEntries = regularEntries
            if (!hintDismissed) {
                binding.footer.visibility = View.VISIBLE
            }
        }

        updateGridSpan()
        // A new adapter makes the list drop and rebuild all rows for the newly chosen list.
        adapter = FileListAdapter()
        binding.list.adapter = adapter
        updateCountText()
    }

    private fun clearThumbnailCache() {
        synchronized(thumbnailCache) {
            thumbnailCache.clear()
        }
    }

    /**
     * Cycles 0, 1, 2, 3 and back to 0 on each help tap; for example, with an empty list step 2 is
     * followed by 3, which is bumped to 4 and wraps to 0.
     */
    private fun runTutorialStep() {
        tutorialStep++

        // Skip this step if the list is empty
        if (tutorialStep == 3 && adapter.itemCount == 0) {
            tutorialStep++
        }

        if (tutorialStep > 3) {
            tutorialStep = 0
        }
        when (tutorialStep) {
            0 -> {
                AppUtil.showTapTarget(this, binding.primaryButton, StringRes.tutorialDeleteTitle, StringRes.tutorialDeleteText, null)
            }
            1 -> {
                // Tabs 0 and 1 are created by the layout, so the non-null assertion relies on both
                // being present.
                val tab = binding.tabs.getTabAt(0)!!
                val tabView = tab.view
                AppUtil.showTapTarget(this, tabView, StringRes.tutorialFirstTabTitle, StringRes.tutorialFirstTabText, null)
            }
            2 -> {
                val tab = binding.tabs.getTabAt(1)!!
                val tabView = tab.view
                AppUtil.showTapTarget(this, tabView, StringRes.tutorialSecondTabTitle, StringRes.tutorialSecondTabText, null)
            }
            3 -> {
                val deleteButtons = mutableListOf<View>()
                collectDeletableViews(binding.list, deleteButtons)
                // Picks the middle button among the attached rows; with 5 found it uses index 5 /
                // 2 = 2, and with none no overlay is shown.
                val selectedView = if (deleteButtons.size > 0) deleteButtons[deleteButtons.size / 2] else null
                val title = StringRes.tutorialItemDeleteTitle
                val message = StringRes.tutorialItemDeleteText
                if (selectedView != null) {
                    AppUtil.showTapTargetOverlay(this, binding.container, selectedView, title, message)
                }
            }
        }
    }

    /**
     * Layout positions of the first and last visible rows, exposed with the cache and
     * refreshThumbnails so outside code can see which range is on screen.
     */
    val firstVisiblePosition: Int
        get() = fileListLayoutManager.findFirstVisibleItemPosition()

    val lastVisiblePosition: Int
        get() = fileListLayoutManager.findLastVisibleItemPosition()

    /**
     * Pushes the current cache contents into every attached row by its stored position, setting
     * null where no thumbnail exists yet.
     */
    fun refreshThumbnails() {
        synchronized(thumbnailCache) {
            for (row in deletableViews) {
                row.setThumbnail(if (thumbnailCache.containsKey(row.position)) thumbnailCache[row.position] else null)
            }
        }
    }

    fun runOnUi(task: Runnable) {
        runOnUiThread(task)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateGridSpan()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = TabbedListBinding.inflate(
            layoutInflater
        )
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(StringRes.cleanUpTitle)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.navigationBarColor = getColor(ColorRes.navigationBar)
        }

        binding.secondaryButton.setOnClickListener { v -> onHintDismissed(v) }
        binding.primaryButton.setOnClickListener { v -> onDeleteClick(v) }

        // Holds the results list's own lock while copying, so other code that locks the same list
        // cannot change it mid-iteration.
        synchronized(app.getResults()) {
            regularEntries.clear()
            favoriteEntries.clear()
            for (item in app.getResults()) {
                // Entries flagged isMultiple go to the first tab, all others to the second.
                if (item.isMultiple) {
                    favoriteEntries.add(item)
                } else {
                    regularEntries.add(item)
                }
            }
        }

        // Starts with 2 columns; updateGridSpan replaces this once the width is known.
        fileListLayoutManager = GridLayoutManager(this, 2)
        binding.list.setLayoutManager(fileListLayoutManager)
        binding.list.setAdapter(adapter)

        (binding.list.getItemAnimator() as SimpleItemAnimator).supportsChangeAnimations = false

        try {
            // If the loader cannot be created or started the error is only printed and the list
            // works without thumbnails; onDestroy copes with a null loader.
            thumbnailLoader = ThumbnailLoader(this)
            thumbnailLoader?.start()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        binding.tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Positions from the old tab do not match the new list, so cached thumbnails are
                // dropped before the switch.
                clearThumbnailCache()
                selectTab(tab.position)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        updateGridSpan()
        updateTabTitles()
        // When there are no favorites the results tab is selected in the tab bar, which already
        // fires the listener above; otherwise tab 0 is shown. In both cases selectTab then runs
        // for the chosen tab.
        var initialTab = 1
        if (favoriteEntries.isEmpty()) {
            binding.tabs.getTabAt(1)!!.select()
        } else {
            initialTab = 0
        }
        selectTab(initialTab)

        if (!app.isPro) {
            val adView = AdView(this)
            adView.adSize = AdSize.BANNER
            adView.adUnitId = "ca-app-pub-0000000000000000/0000000000"
            binding.header.addView(adView, 0)
            val adRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(MenuRes.cleanUp, menu)
        return true
    }

    override fun onDestroy() {
        // Copied to a local so the smart cast holds; the join waits for the loader thread to
        // finish before the activity is torn down, and an interrupt only ends the wait early.
        val thumbnailLoader = thumbnailLoader
        if (thumbnailLoader != null) {
            thumbnailLoader.stopThread()
            try {
                thumbnailLoader.join()
            } catch (ignored: InterruptedException) {
            }
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        if (itemId == android.R.id.home) {
            onBackPressed()
        } else if (itemId == IdRes.menuSelectAll) {
            // Bulk selection is limited to the pro version; other users get a dialog and nothing
            // is changed.
            if (!app.isPro) {
                DialogHelper.showLinkDialog(this, StringRes.proOnly)
                return true
            }

            for (entry in visibleEntries) {
                entry.isSelected = true
            }
            // Rebinds every row so the check marks match the new flags.
            adapter.notifyItemRangeChanged(0, adapter.itemCount)
            updateCountText()
        } else if (itemId == IdRes.menuSelectNone) {
            if (!app.isPro) {
                DialogHelper.showLinkDialog(this, StringRes.proOnly)
                return true
            }

            for (entry in visibleEntries) {
                entry.isSelected = false
            }
            adapter.notifyItemRangeChanged(0, adapter.itemCount)
            updateCountText()
        } else if (itemId == IdRes.menuAbout) {
            startActivity(Intent(this, AboutActivity::class.java))
        } else if (itemId == IdRes.menuHelp) {
            runTutorialStep()
        } else {
            return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onPause() {
        app.removeListener(this)
        // Cancels a pending hint so it cannot fire while the activity is not in front.
        binding.container.removeCallbacks(hintRunnable)
        super.onPause()
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)
        return true
    }

    override fun onResume() {
        super.onResume()
        app.addListener(this)
        updateTabTitles()
        // The hint is posted 5000 ms after resuming, only while the setting is still on and the
        // locale language starts with "en"; any earlier posting is removed first so only one is
        // pending.
        if (AppSettings.instance.isHelpTooltipEnabled) {
            if ((resources.configuration.locale?.language ?: "").startsWith("en")) {
                binding.container.removeCallbacks(hintRunnable)
                binding.container.postDelayed(hintRunnable, 5000)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    private fun updateGridSpan() {
        // Usable width divided by the thumbnail width in pixels, truncated; for example 1080 px
        // wide at density 2.625 gives (1080 - 32) / 367.5 ≈ 2.85, so 2 columns.
        var cols = ((resources.displayMetrics.widthPixels - 32) / (thumbSizeDp * resources.displayMetrics.density)).toInt()
        // Reads the tab bar's selection, so it must run after the tab has changed; the first tab
        // always uses a single column.
        if (binding.tabs.selectedTabPosition == 0) {
            cols = 1
        }
        fileListLayoutManager.spanCount = cols
        adapter.notifyItemRangeChanged(0, adapter.itemCount)
    }

    private fun updateCountText() {
        val count = countSelected()
        // With no selection the title shows the total for the visible tab, otherwise the number
        // selected.
        if (count == 0) {
            binding.title.text = getString(StringRes.totalCount, visibleEntries.size)
        } else {
            binding.title.text = getString(StringRes.selectedCount, count)
        }
    }

    /**
     * Each tab label is its string followed by the size of its backing list in parentheses; the
     * options menu is rebuilt at the same time.
     */
    private fun updateTabTitles() {
        invalidateOptionsMenu()
        binding.tabs.getTabAt(0)!!.text = getString(StringRes.favoritesTab) + " (" + favoriteEntries.size + ")"
        binding.tabs.getTabAt(1)!!.text = getString(StringRes.resultsTab) + " (" + regularEntries.size + ")"
    }

    fun showDetail(item: ThumbnailEntry?) {
        // Does nothing when the item or its inner entry is null; otherwise the entry is stored on
        // the application before the preview sheet opens.
        val singleItem = item?.entry ?: return
        app.setLastItem(singleItem)
        detailDialogHelper.showSheet(supportFragmentManager, PreviewSheetFragment())
    }

    /**
     * Progress, enabling and dismissing have no effect here; text, toast and error messages all
     * replace the title text.
     */
    override fun setProgress(progress: Float) {}

    override fun showToast(text: String) {
        binding.title.text = text
    }

    override fun showText(text: String) {
        binding.title.text = text
    }

    override fun showError(text: String) {
        binding.title.text = text
    }

    override fun setEnabled(enabled: Boolean) {}

    override fun dismiss() {}
}
