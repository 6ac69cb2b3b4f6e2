/*
 * Holds the app-wide state of a file recovery scan and runs that scan on a background thread.
 * startScan picks one of two tasks. A DiskScanTask reads an opened disk image in 512-byte blocks
 * and asks each active file type handler whether a file starts there. A FileScanTask walks the
 * storage volumes in two passes. Both tasks add their finds to foundItems under its lock and
 * thumbnail groups to results. They report progress and completion to registered UiCallback
 * listeners through post methods that run on the main thread. onCreate must run first, because it
 * sets the singleton, the main-thread handler and the handler list.
 */
package com.dorvivio.diskdiggerpro

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.PowerManager
import android.util.Log
import android.widget.Toast
import androidx.annotation.StringRes
import app.notification.DebugLog
import app.notification.StoreLinkProvider
import app.notification.FileInfo
import app.notification.NotificationHelper
import app.notification.UiCallback
import app.thumbs.ThumbnailEntry
import app.util.AppUtil
import app.util.DiskReader
import com.google.android.gms.ads.MobileAds
import filetype.FileTypeHandler
import filetype.FormatDescriptor
import filetype.GifFormat
import filetype.JpgFileType
import filetype.Mp3FileType
import filetype.Mp4HeicFileType
import filetype.ModernMediaFormat
import filetype.Obml16FileType
import filetype.OggFileType
import filetype.PdfFileType
import filetype.PngFileType
import filetype.RarFileType
import filetype.SqliteFileType
import filetype.TiffFileType
import filetype.VcardHandler
import filetype.WavFileType
import filetype.ZipDocumentHandler
import com.google.android.gms.ads.RequestConfiguration
import android.app.Application
import java.io.File
import java.io.FileOutputStream
import java.util.Arrays
import java.util.Collections
import java.util.Date
import java.util.Random

class DiskDiggerApplication : Application() {
    /**
     * Created in onCreate; every post method goes through it, so none of them may be called before
     * onCreate has run.
     */
    private lateinit var mainHandler: Handler
    /**
     * startScan resets this to an empty string at the start of each scan.
     */
    var currentPath = ""
    val storeUrl: String
        get() = StoreLinkProvider.getStoreUrl(this)

    /**
     * Scan threads add to this list and removeResults removes from it, each while holding the
     * list's own monitor.
     */
    private val foundItems = mutableListOf<FileInfo>()
    /**
     * Kept between 0 and 100 by setProgress. startScan reads it as the percentage of the image at
     * which to start, then resets it to 0.
     */
    private var progress = 0f

    /**
     * Set by startScan. It is cleared by stopSearch, and by each task's execute when that task
     * finishes.
     */
    private var task: BaseTask? = null
    private var thread: Thread? = null
    var isScanComplete = false
    var isResultsScreenOpen = false
    private val fileHandlers = mutableListOf<FileTypeHandler>()
    /**
     * Used only by FileScanTask, which hands it the photo and video files it finds directly on the
     * volumes.
     */
    private var registry = ModernMediaFormat()
    /**
     * Filled in onCreate with every extension of every handler, in handler order. DiskScanTask
     * reads the isSelected flags on these entries to decide which handlers run and which
     * detections are kept.
     */
    val extensionHandlers = mutableListOf<FormatDescriptor>()
    /**
     * Iterated only inside runnables posted to the main thread. getActivity treats the first entry
     * as the current Activity.
     */
    private val listeners: MutableList<UiCallback> = ArrayList()
    var diskImage: DiskReader? = null
        private set
    private var lastItem: FileInfo? = null
    /**
     * A synchronized list, so scan threads can add thumbnail groups while the UI reads it.
     */
    private val results: MutableList<ThumbnailEntry> = Collections.synchronizedList(mutableListOf())
    /**
     * Set once in onCreate from the package name. The free-space filler reads it to decide whether
     * to throttle.
     */
    var isPro = false
        private set
    var isReady = false
    var isStartDateFilterEnabled = false
    var isEndDateFilterEnabled = false
    var endDate = Date().time
    var startDate = Date().time
    var isSizeFilterEnabled = true
    var minFileSize: Long = 100000L
    var selectedItem: FileInfo? = null
    var isVideoMode = false
    var isSettingEnabled = false
    /**
     * Volatile because the fill thread polls it in its write loop while another thread may call
     * clearRunning.
     */
    @Volatile private var running = false

    fun isPaused(): Boolean {
        // Returns false when no task exists, not only when a task is running unpaused.
        return task?.isPaused == true
    }

    fun hasTask(): Boolean {
        return task != null
    }

    fun isRunning(): Boolean {
        return running
    }

    fun clearRunning() {
        running = false
    }

    /**
     * Asks the current task to stop, then blocks the caller until the scan thread ends. Both task
     * loops check the stop flag on each block or file, so the wait lasts about one iteration. Only
     * after that is the disk image closed, so the scan never reads a closed image.
     */
    fun stopSearch() {
        try {
            task?.requestStop()
            thread?.join()
        } catch (e: Exception) {
        }
        try {
            task = null
            diskImage?.close()
            diskImage = null
        } catch (e: Exception) {
            logError(e)
            e.printStackTrace()
        }
    }

    fun pauseScan() {
        // The flag is volatile and is polled by both task loops, which sleep in 250 ms steps while
        // it is set.
        task?.isPaused = true
    }

    fun resumeScan() {
        task?.isPaused = false
    }

    /**
     * Both tasks call this with false once they finish without a stop request. The fill thread
     * calls it with the inverse of running.
     */
    fun postScanState(enabled: Boolean) {
        postToMainThread {
            for (listener in listeners) {
                listener.setEnabled(enabled)
            }
        }
    }

    /**
     * Clamps the value before storing it. For example, 150 becomes 100 and -5 becomes 0.
     */
    fun setProgress(percent: Float, toast: Boolean) {
        progress = percent.coerceIn(0f, 100f)
        if (toast) {
            postToast(getString(R.string.config_disk_progresslabelconfig, progress.toString() ), false)
        }
    }

    fun postStringResource(@StringRes resourceId: Int) {
        postText(getString(resourceId))
    }
    fun postResourceText(@StringRes resourceId: Int, long: Boolean) {
        postToast(getString(resourceId), long)
    }
    /**
     * Routed to each listener's showError. postMessage goes to showText and postStatus goes to
     * showToast instead.
     */
    fun postText(msg: String) {
        postToMainThread {
            for (listener in listeners) {
                listener.showError(msg)
            }
        }
    }

    fun postToast(msg: String?, long: Boolean) {
        postToMainThread {
            Toast.makeText(this, msg, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
        }
    }

    fun postMessage(msg: String) {
        postToMainThread {
            for (listener in listeners) {
                listener.showText(msg)
            }
        }
    }

    fun postStatus(msg: String) {
        postToMainThread {
            for (listener in listeners) {
                listener.showToast(msg)
            }
        }
    }

    fun postProgress(progress: Float) {
        postToMainThread {
            for (listener in listeners) {
                listener.setProgress(progress);
            }
        }
    }

    /**
     * Every listener callback and toast runs through this, so listeners are only touched on the
     * main thread.
     */
    fun postToMainThread(r: Runnable) {
        mainHandler.post(r)
    }

    fun notifyDone() {
        postToMainThread {
            for (listener in listeners) {
                listener.dismiss()
            }
        }
    }

    fun removeListener(listener: UiCallback) {
        listeners.remove(listener)
    }

    fun addListener(listener: UiCallback) {
        listeners.add(listener)
    }

    /**
     * Removes each entry's single FileInfo and its record list from foundItems, then the entries
     * from results, all under the foundItems lock. Deleting the files runs afterwards on a new
     * thread, which posts one message per file and a final message when done.
     */
    fun removeResults(items: List<ThumbnailEntry>) {
        synchronized(foundItems) {
            for (entry in items) {
                entry.entry?.let { foundItems.remove(it) }
                entry.fileRecords?.let { foundItems.removeAll(it) }
            }
            results.removeAll(items)
        }
        // Delete the files of the removed entries in the background
        Thread {
            for (entry in items) {
                postText(getString(R.string.deletingFile, entry.path))
                AppUtil.deleteFile(entry)
            }
            postStringResource(R.string.deleteFinished)
        }.start()
    }

    /**
     * Throws ClassCastException if the first registered listener is not an Activity.
     */
    fun getActivity(): Activity? {
        if (listeners.size == 0) {
            return null
        }
        return listeners[0] as Activity
    }



    /**
     * Returns the live list. Scan threads add to it while holding its monitor, so code that
     * iterates it during a scan should take the same lock.
     */
    fun getFoundItems(): MutableList<FileInfo> {
        return foundItems
    }

    fun getLastItem(): FileInfo? {
        return lastItem
    }

    fun setLastItem(item: FileInfo?) {
        lastItem = item
    }


    fun getResults(): MutableList<ThumbnailEntry> {
        return results
    }

    fun getProgress(): Float {
        return progress
    }


    /**
     * Stops and joins any earlier scan before clearing the lists, so the old thread cannot add to
     * them afterwards. A non-empty path opens a disk image and starts at the current progress
     * percentage. For example, a 1,000,000-byte image at progress 25 gives start 250000, which
     * DiskScanTask aligns down to 249856. Without a path, the storage volumes are walked instead.
     * Failures are logged and shown through postStatus, using an empty string when the exception
     * has no message.
     */
    fun startScan(path: String?, type: String?) {
        try {

            stopSearch()

            foundItems.clear()
            results.clear()

            currentPath = ""
            isScanComplete = false
            val task: BaseTask = if (!path.isNullOrEmpty()) {
                diskImage = DiskReader(path, type, true)
                var start = ((diskImage!!.size / 100.0) * progress).toLong()
                if (start < 0) {
                    start = 0
                }
                // Keeps the start inside the image. DiskScanTask then aligns it down to a 512-byte
                // boundary.
                if (start >= diskImage!!.size) {
                    start = diskImage!!.size - 1
                }
                DiskScanTask(start)
            } else {
                FileScanTask()
            }
            this.task = task
            // The chosen start applies to this scan only, so the next one starts at 0 again.
            progress = 0f
            thread = Thread(task)
            // Runs at the lowest priority so the scan yields to the UI thread.
            thread!!.priority = Thread.MIN_PRIORITY
            thread!!.start()
        } catch (e: Exception) {
            e.printStackTrace()
            logError(e)
            var msg = e.message
            if (msg == null) {
                msg = ""
            }
            postStatus(msg)
        }
    }

    /**
     * Does nothing if a fill is already running. Otherwise it writes the same random 1 MB block to
     * temp.bin in the app's files directory until a write fails or clearRunning sets running to
     * false. At the end the file is deleted and listeners receive setEnabled(!running). That is
     * false after a fill that ended on full storage and true after a stop or an error. running is
     * false afterwards in every case.
     */
    fun startFillingFreeSpace() {
        if (running) {
            return
        }
        running = true
        val t = Thread() {
            var fos: FileOutputStream? = null
            // Stage 0 means free space has not been read yet, 1 means it has, and 2 means the
            // random block is ready and writing has begun. The catch block uses the stage to
            // decide which sizes it can trust.
            var stage = 0
            var path : File? = null
            var totalSize: Long = 0
            var writtenSize: Long = 0
            try {
                path = File(filesDir.canonicalPath + "/temp.bin")
                fos = FileOutputStream(path)
                // 1,048,576 bytes are written per call.
                val size = 1 * 1024 * 1024 // 1 MB buffer
                val junk = ByteArray(size)
                val rnd = Random()
                var lastTickTime = System.currentTimeMillis()

                // A free-space reading of zero is treated as unknown. Long.MAX_VALUE keeps the
                // percentage near 0 and later makes the outcome a success.
                totalSize = path.freeSpace
                if (totalSize == 0L) {
                    totalSize = Long.MAX_VALUE
                }
                stage = 1

                rnd.nextBytes(junk) //Generate some random data for the chunk
                writtenSize = 0
                stage = 2
                while (true) {
                    fos.write(junk)
                    // Roughly once a second the file is flushed and synced to the device so its
                    // length reflects bytes on storage. Progress is then posted in decimal
                    // megabytes with a capped percentage. For example, 500,000,000 bytes written
                    // of 2,000,000,000 free shows 500 and 25.
                    if (System.currentTimeMillis() - lastTickTime > 1000) {
                        fos.flush()
                        try {
                            fos.fd.sync()
                        } catch (e1: Exception) {
                        }
                        // writtenSize is updated on these ticks, about once a second, and again
                        // when a write fails.
                        writtenSize = path.length()
                        val completion = (writtenSize * 100.0 / totalSize).toInt()
                        postText(getString(R.string.stillFillinFreeSpace, writtenSize / 1000000, if (completion > 100) 100 else completion))
                        if (!isPro) {
                            Thread.sleep(1000) //reduces write speed
                        }
                        lastTickTime = System.currentTimeMillis()
                    }
                    // The loop has only two exits: this check, after clearRunning, and an
                    // exception from a write. A stop through this check posts no success message.
                    if (!running) {
                        break
                    }
                }
                AppUtil.closeQuietly(fos)

            } catch (x: Exception) {
                // A failure before free space was read leaves totalSize at 0. With writtenSize
                // also 0 and running still true, the outcome below is an error.
                if (stage == 0) {
                    totalSize = 0
                }
                // Writing stops with an exception once storage is full
                AppUtil.closeQuietly(fos)
                // Measured before the file is deleted, so a fill that ends before the first tick
                // counts too.
                if (stage == 2) {
                    writtenSize = path!!.length()
                }
                // Filling counts as a success when it was stopped through clearRunning, when free
                // space was unknown, or when the written size measured at the failure
                // reached about a third of the starting free space. Example: 3000 MB free gives an
                // error at 1000 MB written (3000/1000 = 3) and a success at 1500 MB (3000/1500 =
                // 2).
                if (path != null
                    && (!running || totalSize >= Long.MAX_VALUE || writtenSize > 0 && totalSize / writtenSize <= 2)
                ) {
                    postStringResource(R.string.fillingFreeSpaceSuccess)
                } else {
                    postText(getString(R.string.fillingFreeSpaceError, x.message))
                    running = false
                }
            }

            try {
                // The file is removed on every path, and any failure to delete it is ignored.
                path?.delete()
            } catch (e1: Exception) {
            }

            postScanState(!running)
            running = false
        }
        t.start()
    }

    override fun onCreate() {
        super.onCreate()
        // Set first, so the companion's instance is usable as soon as onCreate starts.
        INSTANCE = this
        Log.d("DiskDiggerApplication", "initializing...")
        mainHandler = Handler(mainLooper)
        DiskDiggerApplication.log("Package name: $packageName")
        // The match is case-sensitive because ignoreCase is false.
        if(packageName.contains("pro", false)) { isPro = true }
        if(!isPro) {
            MobileAds.initialize(this);
            RequestConfiguration.Builder().setTestDeviceIds(listOf("YOUR_TEST_DEVICE_ID"))
        }

        // Register file type handlers
        fileHandlers.add(JpgFileType())
        // Together with the JPEG handler added just above, this order is the order in which
        // DiskScanTask asks handlers to detect each block. More than one handler may report a file
        // at the same position.
        fileHandlers.add(Mp4HeicFileType())
        fileHandlers.add(PngFileType())
        fileHandlers.add(GifFormat())
        fileHandlers.add(Mp3FileType())
        fileHandlers.add(WavFileType())
        fileHandlers.add(OggFileType())
        fileHandlers.add(TiffFileType())
        fileHandlers.add(PdfFileType())
        fileHandlers.add(ZipDocumentHandler())
        fileHandlers.add(RarFileType())
        fileHandlers.add(VcardHandler())
        fileHandlers.add(SqliteFileType())
        fileHandlers.add(Obml16FileType())

        // Extensions are appended per handler in registration order and are not deduplicated.
        for (handler in fileHandlers) {
            extensionHandlers.addAll(handler.getExtensions())
        }
        // Select the first extension by default
        extensionHandlers[0].isSelected = true
        // Set only after the extension list exists and its first entry is selected. If no handler
        // returned an extension, the indexing above would throw and this would stay false.
        isReady = true
    }

    /** Scans the file system for recoverable files. */
    inner class FileScanTask : BaseTask() {
        /**
         * Matched against the lowercased path. In pass 2, files with these endings are not
         * searched for embedded content.
         */
        private val mediaExtensions = arrayOf(
            ".png", ".tif", ".tiff",
            ".3gp", ".mp3", ".wma",
            ".mp4", ".m4v", ".mov", ".avi", ".wav",
            ".flv", ".f4v", ".m4v", ".ogg", ".ogv", ".mkv",
            ".zip"
        )

        /**
         * Matches any path whose lowercased form contains both substrings. For example, a
         * directory under Android/data/com.google.android.apps.maps is not descended into.
         */
        private fun isGoogleMapsCache(file: File): Boolean {
            val path = file.absolutePath.lowercase()
            return path.contains("com.google") && path.contains("maps")
        }

        private fun endsWithMediaExtension(name: String): Boolean {
            for (ext in mediaExtensions) {
                if (name.endsWith(ext)) {
                    return true
                }
            }
            return false
        }

        /**
         * Recurses at most 13 levels deep, with the volume root at depth 0. With forRecent set,
         * and only in photo mode, it searches thumbnail cache files (paths containing .thumb,
         * imgcache or gallery3d, not ending in .jpg or .jpeg) for embedded files. It records the
         * first 100 such paths in fileList and adds every match to results. Otherwise it skips
         * paths already in fileList. Photos or videos, depending on isVideoMode, are read whole
         * through registry, and in photo mode other non-media files are searched for embedded
         * files.
         */
        private fun scanDirectory(dir: File, depth: Int, fileList: MutableList<String>, forRecent: Boolean) {
            if (depth > 12 || isStopRequested) {
                return
            }
            try {
            val files: Array<File>? = dir.listFiles()
            if (files != null) {
                // Newest files first
                Arrays.sort(files) { o1, o2 -> o2.lastModified().compareTo(o1.lastModified()) }
                for (file in files) {
                    if (isStopRequested) {
                        break
                    }
                    while (isPaused && !isStopRequested) {
                        Thread.sleep(250)
                    }
                    // Reports the current directory at most every 500 ms and sleeps briefly to
                    // yield.
                    if (System.currentTimeMillis() - lastTickTime > 500) {
                        lastTickTime = System.currentTimeMillis()
                        postText(getString(R.string.recentSearch, dir.path))
                        Thread.sleep(10)
                    }
                    if (file.isDirectory) {
                        if (!isGoogleMapsCache(file)) {
                            scanDirectory(file, depth + 1, fileList, forRecent)
                        }
                    } else {
                        val path = file.absolutePath
                        val lowerPath = path.lowercase()
                        if (forRecent) {
                            if (!isVideoMode) {
                                if (lowerPath.contains(".thumb") || lowerPath.contains("imgcache") || lowerPath.contains("gallery3d")) {
                                    if (!lowerPath.endsWith(".jpg") && !lowerPath.endsWith(".jpeg")) {
                                        val f: List<FileInfo> = WithinFileScanner.INSTANCE.scanFile(file, this@DiskDiggerApplication, this)
                                        if (f.isNotEmpty() && fileList.size < 100) {
                                            fileList.add(path)
                                        }
                                        if (f.isNotEmpty()) {
                                            results.add(ThumbnailEntry(file, f))
                                        }
                                    }
                                }
                            }
                        } else if (!fileList.contains(path)) {
                            if ((!isVideoMode && (lowerPath.endsWith(".jpg") || lowerPath.endsWith(".jpeg") || lowerPath.endsWith(
                                    ".heic"
                                )))
                                || (isVideoMode && (
                                        lowerPath.endsWith(".mp4") || lowerPath.endsWith(".mov") || lowerPath.endsWith(
                                    ".3gp"
                                )
                                        || lowerPath.endsWith(".m4v") || lowerPath.endsWith(".flv") || lowerPath.endsWith(
                                    ".f4v"
                                )
                                        || lowerPath.endsWith(".mkv")

                                        )
                                )
                            ) {
                                val desc: FormatDescriptor = registry.findByExtension(lowerPath)
                                // Offset 0 because the whole file is the item. process fills in
                                // its size, and only items with a size above zero are kept.
                                val item = FileInfo(registry, desc, 0)
                                item.path = path
                                registry.process(null, item)
                                if (item.size > 0) {
                                    synchronized(
                                        foundItems
                                    ) { foundItems.add(item) }
                                    results.add(
                                        ThumbnailEntry(file, listOf(item))
                                    )
                                }
                            } else {
                                if (!isVideoMode && !endsWithMediaExtension(
                                        lowerPath
                                    )
                                ) {
                                    val fileInfo = WithinFileScanner.INSTANCE.scanFile(file, this@DiskDiggerApplication, this)
                                    if (fileInfo.isNotEmpty()) {
                                        results.add(
                                            ThumbnailEntry(file, fileInfo)
                                        )
                                    }
                                }
                            }
                        }
                    }
                }

            }
            } catch (e: Exception) {
            // An exception abandons the rest of this directory only; the caller goes on with its
            // remaining entries.
            e.printStackTrace()
            }

        }

        /**
         * Runs pass 1 over every volume before pass 2, so fileList is complete when pass 2 starts
         * skipping paths. Completion is posted only when no stop was requested.
         */
        override fun execute() {
            try {
                isScanComplete = false
                lastTickTime = System.currentTimeMillis()
                val paths = AppUtil.getStorageVolumes(this@DiskDiggerApplication)
                for (path in paths) {
                    Log.d("DiskDiggerApplication", ">>> Volume detected: $path")
                }
                val recentFiles: MutableList<String> = ArrayList()
                Log.d("DiskDiggerApplication", ">>> Starting pass 1")
                for (path in paths) {
                    val dir = File(path)
                    scanDirectory(dir, 0, recentFiles, true)
                }
                Log.d("DiskDiggerApplication", ">>> Thumb DBs found: " + recentFiles.size)
                Log.d("DiskDiggerApplication", ">>> Starting pass 2")
                for (path in paths) {
                    val dir = File(path)
                    scanDirectory(dir, 0, recentFiles, false)
                }
            } catch (e: Exception) {
                logError(e)
                e.printStackTrace()
            }
            if (!isStopRequested) {
                isScanComplete = true
                postScanState(false)
            }
            // Clears the application's task field. startScan joins the previous thread before
            // assigning a new task.
            task = null
        }
    }

    /** Scans a disk image sector by sector. */
    inner class DiskScanTask(start: Long) : BaseTask() {
        /**
         * For example, a start of 1000 becomes 512.
         */
        init {
            // Align the start position to a 512-byte sector
            this.position = (start / 512) * 512
        }
        /**
         * First marks each handler active only if at least one of its extensions is selected. It
         * then reads one 512-byte block per loop at position, holding the disk image's monitor so
         * seek and read are not interleaved with other users of the image. Each active handler may
         * detect a file starting at that block. Its metadata is read into two FileInfo objects.
         * The second is added only when both sizes are above zero.
         */
        override fun execute() {
            try {
                val buf = ByteArray(512)
                isScanComplete = false
                lastTickTime = System.currentTimeMillis()
                for (handler in fileHandlers) {
                    var extOk = false
                    for (ext in handler.getExtensions()) {
                        if (ext.isSelected) {
                            extOk = true
                            break
                        }
                    }
                    handler.isActive = extOk
                }
                // Mp4HeicFileType keeps a static count of incomplete MP4 files that is reset for
                // each scan.
                Mp4HeicFileType.resetIncompleteMp4Count()
                while (true) {
                    if (isStopRequested) {
                        break
                    }
                    // Sleeping while paused leaves position unchanged, so scanning resumes at the
                    // same block.
                    if( isPaused ) {
                        Thread.sleep(250)
                        continue
                    }

                    try {
                        synchronized(diskImage!!) {
                            diskImage!!.seek(position)
                            diskImage!!.read(buf, 0, 512)
                            for (handler in fileHandlers) {
                                if (!handler.isActive) {
                                    continue
                                }
                                val desc = handler.detect(buf, diskImage, position)
                                if (desc != null && desc.isSelected) {
                                    val item = FileInfo(handler, desc, position)
                                    val item2 = FileInfo(handler, desc, position)
                                    handler.readMetadata(diskImage, item, item2)
                                    if (item.size > 0) {
                                        synchronized(foundItems) {
                                            foundItems.add(item)
                                            if (item2.size > 0) {
                                                foundItems.add(item2)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The position moves forward only after a block is processed without an
                        // exception.
                        position += 512
                        // Scanning ends once the next 512-byte block would pass the image size.
                        // Example: with size 2048, the loop stops when position becomes 2048.
                        if(position + 512 > diskImage!!.size){
                            break
                        }
                        if (System.currentTimeMillis() - lastTickTime > 500) {
                            lastTickTime = System.currentTimeMillis()
                            // Progress is a percentage of the image. For example, position
                            // 1,048,576 in a 4,194,304-byte image gives 25.
                            val progress: Float = (position * 100.0f) / diskImage!!.size
                            postProgress(progress)
                            Thread.sleep(10)
                        }
                    } catch (e: Exception) {
                        // The position was not advanced, so after the 400 ms pause the same block
                        // is read again.
                        logError(e)
                        e.printStackTrace()
                        Thread.sleep(400)
                        var msg = e.message
                        if (msg == null) {
                            msg = ""
                        }
                        postMessage(msg)
                        continue
                    }
                }

            } catch (e: Exception) {
                logError(e)
                e.printStackTrace()
            }
            if (!isStopRequested) {
                isScanComplete = true
                postScanState(false)
            }
            task = null
        }
    }

    /** Base for scan tasks run on a background thread. */
    abstract inner class BaseTask : Runnable {
        /**
         * Byte offset of the next block to read. Only subclasses change it.
         */
        var position = 0L
            protected set
        /**
         * Each task uses this to limit progress posts to one every 500 ms.
         */
        var lastTickTime: Long = 0

        /**
         * Volatile because the UI thread sets it while the scan thread polls it.
         */
        @Volatile
        var isPaused = false
        /**
         * Once set it is never cleared, and a fresh task is created for every scan.
         */
        @Volatile var isStopRequested = false
            private set

        fun requestStop() {
            isStopRequested = true
        }
        /**
         * Holds a partial wake lock so the CPU keeps running while the screen is off. An ongoing
         * notification is shown for the length of execute. Afterwards a passive notification is
         * shown only if the scan was not stopped. The wake lock is released only if it is still
         * held.
         */
        override fun run() {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager?
            var wakeLock: PowerManager.WakeLock? = null
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DiskDigger:wakeLockTag")
                wakeLock.acquire()
            }
            NotificationHelper.showIndeterminateNotification(this@DiskDiggerApplication)
            execute()
            NotificationHelper.cancelNotification(this@DiskDiggerApplication)
            if (!isStopRequested) {
                NotificationHelper.showPassiveNotification(this@DiskDiggerApplication)
            }
            if (wakeLock != null && wakeLock.isHeld) {
                wakeLock.release()
            }
        }

        abstract fun execute()
    }

    companion object {
        private lateinit var INSTANCE: DiskDiggerApplication
        private val logger = DebugLog()
        /**
         * Throws UninitializedPropertyAccessException if read before onCreate has assigned
         * INSTANCE.
         */
        @JvmStatic val instance: DiskDiggerApplication get() = INSTANCE
        fun getDebugInfo(): String {
            // Returns whatever the shared logger has collected from log and logError.
            return logger.log
        }
        fun log(s: String?) {
            logger.append(s)
        }

        fun logError(e: Throwable?) {
            logger.logException(e)
        }
    }
}
