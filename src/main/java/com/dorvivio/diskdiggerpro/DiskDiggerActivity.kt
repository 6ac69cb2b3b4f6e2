/*
 * Lists storage devices found by parsing the output of the `mount` command, lets the user pick one
 * (or a single file through the document picker), asks which formats to look for, and then starts
 * DigDeeperActivity with the device and mount point as extras. scanDevices fills the shared
 * `devices` list on a background thread under its lock and then calls diggerApp.notifyDone;
 * dismiss, one of the UiCallback methods, rebuilds the device rows from that list. The `scanning`
 * flag links the two: scanDevices returns early while it is set, and dismiss does nothing unless
 * it is set. For non-pro users the activity also shows a banner ad, and on Android 11+ without
 * all-files access it preloads an interstitial that the next back press shows.
 */
package com.dorvivio.diskdiggerpro

import com.google.android.gms.ads.LoadAdError
import com.dorvivio.diskdiggerpro.R.drawable as DrawableIds
import com.dorvivio.diskdiggerpro.R.id as IdRes
import com.dorvivio.diskdiggerpro.R.layout as LayoutIds
import com.dorvivio.diskdiggerpro.R.menu as MenuIds
import com.dorvivio.diskdiggerpro.R.string as StringRes
import app.notification.UiCallback
import app.prefs.AppSettings
import app.util.AppUtil
import app.util.DiskReader
import app.util.SuperuserShell
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.BaseAdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.dorvivio.diskdiggerpro.wipe.WipeActivity
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Locale
import ui.viewbinding.DetailsBinding

/**
 * The activity implements UiCallback and is registered with diggerApp between onResume and
 * onPause. Only showText, showToast and dismiss have bodies; the other callbacks are accepted and
 * ignored.
 */
class DiskDiggerActivity : AppCompatActivity(), UiCallback {

    /**
     * One listener is shared by every device row; onDeviceClick reads the row's tag as an index
     * into devices.
     */
    private val rowClickListener = View.OnClickListener { v -> onDeviceClick(v) }
    /**
     * Each access resolves DiskDiggerApplication.instance again instead of holding a reference.
     */
    private val diggerApp: DiskDiggerApplication
        get() = DiskDiggerApplication.instance

    private lateinit var binding: DetailsBinding
    /**
     * Set from the start of scanDevices until dismiss runs, so a refresh during a scan is ignored.
     */
    private var scanning = false
    /**
     * Written on the scan thread when any candidate mount path looks removable; dismiss reads it
     * to decide whether titleText is shown.
     */
    private var sdcardFound = false
    /**
     * Holds a loaded interstitial until it is shown; it is cleared when loading fails, when the ad
     * shows, after onBackPressed shows it, and when checkStoragePermission finds nothing missing.
     */
    private var interstitialAd: InterstitialAd? = null

    /**
     * Written by the scan thread and read on the UI thread, so every access locks on the list
     * itself. Row tags are indices into it, so its order must not change between populateDevices
     * and a row click.
     */
    private val devices = ArrayList<DeviceEntry>()
    /**
     * sizeBytes comes from DiskReader.size when the entry is built and is only used for display.
     */
    private class DeviceEntry(val deviceString: String, val mountPoint: String, val sizeBytes: Long)

    private fun showLicenseAgreement() {
        DialogHelper.showEula(this) { dialog, which -> onLicenseAccepted(dialog, which) }
    }

    private fun onLicenseAccepted(dialog: DialogInterface, which: Int) {
        // Accepting the dialog records the acceptance and hides the hint banner through
        // updateLicenseHint.
        AppSettings.instance.setLicenseAccepted(true)
        updateLicenseHint()
    }

    /**
     * Sets the shared scan options on diggerApp before launching: size filter on with a minimum of
     * 10000, no completed scan, and photo or video mode. The device and mount extras are empty
     * strings here, unlike onDeviceConfirmed, which passes a real device.
     */
    private fun startDigDeeper(videoMode : Boolean) {
        diggerApp.isSizeFilterEnabled = true
        diggerApp.minFileSize = 10000L
        diggerApp.isScanComplete = false
        diggerApp.isVideoMode = videoMode

        val intent = Intent(this, DigDeeperActivity::class.java)
        intent.putExtra("device", "")
        intent.putExtra("mount", "")
        startActivity(intent)
    }

    private fun clearViews() {
        binding.panel.removeAllViews()
    }

    /**
     * Resets the screen to its scanning state and then reads mounts on a new thread. The rows
     * appear later through dismiss.
     */
    private fun scanDevices() {
        if (scanning) {
            return
        }
        synchronized(devices) { devices.clear() }
        clearViews()
        binding.footer.visibility = View.INVISIBLE
        binding.dateText.text = getString(StringRes.scanningDevices)
        binding.dateText.visibility = View.VISIBLE
        binding.progress.visibility = View.VISIBLE
        // Set before the thread starts, so a second call made before this scan finishes returns at
        // the check above.
        scanning = true
        sdcardFound = false
        object : Thread() {
            /**
             * Case-insensitive substring match, so "vfat" passes through "fat" and "ext4" through
             * "ext", while "tmpfs" or "proc" is rejected.
             */
            private fun isAllowedFileSystem(fs: String): Boolean {
                val fsl = fs.lowercase(Locale.ROOT)
                return fsl.contains("fat") ||
                        fsl.contains("ext") ||
                        fsl.contains("ntfs") ||
                        fsl.contains("btrfs") ||
                        fsl.contains("yaffs") ||
                        fsl.contains("fuseblk") ||
                        fsl.contains("usbfs") ||
                        fsl.contains("iso9660") ||
                        fsl.contains("f2fs") ||
                        fsl.contains("hfs");
            }

            override fun run() {
                val deviceStrings = ArrayList<String>()
                val mountPoints = ArrayList<String>()
                var process: Process? = null

                try {
                    // Splits on runs of whitespace, so aligned columns do not produce empty
                    // tokens.
                    val pattern = "\\s+".toRegex()
                    DiskDiggerApplication.log("Mount points:")
                    process = Runtime.getRuntime().exec("mount")
                    val bufferedReader = BufferedReader(InputStreamReader(process.inputStream))
                    sleep(250)

                    // wait for the process to return data
                    var retries = 0
                    // The loop starts after the first 250 ms sleep. The post-increment lets the
                    // check fail for retries 0 through 10 and break at 11, so there are at most
                    // twelve 100 ms sleeps. Reading starts even if the stream never reported
                    // ready.
                    while (!bufferedReader.ready()) {
                        sleep(100)
                        if (retries++ > 10)
                            break
                    }

                    // Reading goes on until the process has written its last line.
                    while (true) {
                        val line = bufferedReader.readLine() ?: break
                        DiskDiggerApplication.log(line)
                        val tokens = line.split(pattern)
                        // Lines with fewer than three fields cannot supply device, mount and type,
                        // so they are skipped.
                        if (tokens.size < 3)
                            continue

                        val deviceString : String
                        val mountString : String
                        val fileSystem : String

                        // Handles two layouts. For "/dev/block/x on /mnt/y type vfat (rw)" the
                        // fields come from tokens 0, 2 and 4. For "/dev/block/x /mnt/y vfat rw"
                        // they come from tokens 0, 1 and 2.
                        if (tokens.size > 4 && tokens[1] == "on" && tokens[3] == "type") {
                            deviceString = tokens[0]
                            mountString = tokens[2]
                            fileSystem = tokens[4]
                        } else {
                            deviceString = tokens[0]
                            mountString = tokens[1]
                            fileSystem = tokens[2]
                        }

                        if (!isAllowedFileSystem(fileSystem)) {
                            continue
                        }

                        // skip devices that are already listed more than twice
                        var inMounts = 0
                        for (s in deviceStrings) {
                            if (s == deviceString) {
                                inMounts++
                            }
                        }
                        // A device is added while it has at most two earlier entries, so the same
                        // device can appear with up to three mount points.
                        if (inMounts > 2) {
                            DiskDiggerApplication.log("Skipping candidate: $deviceString")
                            continue
                        }
                        DiskDiggerApplication.log("Adding candidate: $deviceString")
                        // deviceStrings and mountPoints are always appended together, which keeps
                        // them the same length for the index pairing below.
                        deviceStrings.add(deviceString)
                        mountPoints.add(mountString)
                        Log.d("DiskDiggerActivity", line)
                    }


                    // Runs only if reading the mount output threw nothing, because it sits inside
                    // the same try block.
                    SuperuserShell.instance.startDaemon(applicationContext)
                } catch (e: Exception) {
                    DiskDiggerApplication.log("Error while reading mount points.")
                    DiskDiggerApplication.logError(e)
                    e.printStackTrace()
                }
                // Ends the process and closes its streams, also after a failure.
                process?.destroy()

                // index walks mountPoints in step with deviceStrings, pairing each device with the
                // mount it was read with.
                var index = 0
                for (deviceString in deviceStrings) {
                    val mount = mountPoints[index++]
                    val path = mount.lowercase(Locale.ENGLISH)
                    // The flag is set from the mount path before DiskReader is tried, so it stays
                    // true even if that device later fails to open.
                    if (path.contains("sdcard") || path.contains("microsd") || path.contains("usbdrive") || path.contains("media_rw")) {
                        sdcardFound = true;
                    }

                    try {
                        // Opening a DiskReader supplies the size. A candidate whose reader throws
                        // is logged and left out of devices, while the other candidates go on.
                        val diskReader = DiskReader(deviceString, mount, false)
                        synchronized(devices) {
                            devices.add(
                                DeviceEntry(
                                    deviceString,
                                    mount,
                                    diskReader.size
                                )
                            )
                        }
                    } catch (e: Exception) {
                        DiskDiggerApplication.log("Error reading properties of $deviceString.")
                        DiskDiggerApplication.logError(e)
                        Log.e(TAG, "could not instantiate disk $deviceString: ${e.message}")
                    }
                }

                // Shift internal and USB memory to top of list
                synchronized(devices) {
                    val shifted = ArrayList<DeviceEntry>()
                    var i = 0
                    while (i < devices.size) {
                        val path = devices[i].mountPoint.lowercase(Locale.ENGLISH)
                        if (path.contains("sdcard") ||
                            path.contains("microsd") ||
                            path.contains("/data") ||
                            path.contains("usbdrive") ||
                            path.contains("media_rw")) {
                            // removeAt(i--) followed by i++ re-examines the same index after a
                            // removal. Matched entries keep their relative order and go to the
                            // front, so [/system, /data, /mnt/sdcard] becomes [/data, /mnt/sdcard,
                            // /system].
                            shifted.add(devices.removeAt(i--))
                        }
                        i++
                    }
                    devices.addAll(0, shifted)
                }

                // Completion goes through diggerApp rather than touching views from this thread.
                // dismiss is the only place that clears scanning.
                diggerApp.notifyDone()
            }
        }.start()
    }

    /**
     * Registered in a field initializer, as the Activity Result API requires registration before
     * the activity reaches STARTED.
     */
    private val filePickerLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument(), ActivityResultCallback { uri -> handlePickedFile(uri) })

    /**
     * uri is null when the picker is cancelled. Otherwise the URI string is passed as the device
     * string with an empty mount point.
     */
    private fun handlePickedFile(uri: Uri?) {
        if (uri == null) {
            return
        }
        try {
            grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            Log.d(TAG, "Picked file: $uri")
            val typePath = uri.toString()
            // The picked file gets the same format dialog as a device row.
            showDeviceDialog(typePath, "")
        } catch (e: Exception) {
            e.printStackTrace()
            diggerApp.postToast(getString(StringRes.errorOpeningFile, e.message), true)
        }
    }

    /**
     * Its result is ignored, because onResume runs checkStoragePermission again when the settings
     * screen returns.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(), ActivityResultCallback { result -> onPermissionResult(result) })

    private fun onPermissionResult(result: ActivityResult) {
        // Nothing to do
    }

    /**
     * The hint in sizeText stays visible until the license has been accepted.
     */
    private fun updateLicenseHint() {
        binding.sizeText.visibility = if (AppSettings.instance.isLicenseAccepted()) View.GONE else View.VISIBLE
    }

    /**
     * The status panel shows only on Android 11+ when diggerApp.isReady is true and all-files
     * access has not been granted. Below Android 11 the panel is hidden and interstitialAd is left
     * as it is. Every onResume in the missing-permission state starts a new interstitial load for
     * non-pro users.
     */
    private fun checkStoragePermission() {
        var needPermissions = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (diggerApp.isReady && !Environment.isExternalStorageManager()) {
                if (!diggerApp.isPro) {
                    val adRequest = AdRequest.Builder().build()
                    InterstitialAd.load(this, "YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest, object : InterstitialAdLoadCallback() {

                        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                            super.onAdFailedToLoad(loadAdError)
                            interstitialAd = null
                        }

                        override fun onAdLoaded(ad: InterstitialAd) {
                            super.onAdLoaded(ad)
                            interstitialAd = ad;
                            // Clearing the field once the ad is on screen keeps a later back press
                            // from showing the same ad again.
                            interstitialAd!!.setFullScreenContentCallback(object: FullScreenContentCallback() {
                                override fun onAdShowedFullScreenContent() {
                                    super.onAdShowedFullScreenContent()
                                    interstitialAd = null
                                }
                            })
                        }
                    })
                }
                needPermissions = true
            } else {
                // Reached when diggerApp is not ready or access is granted, and drops any
                // preloaded ad.
                interstitialAd = null
            }
        }

        binding.statusPanel.visibility = if (needPermissions) View.VISIBLE else View.GONE
    }

    /**
     * Inflates one row per entry with its index as the tag; callers clear the panel first so rows
     * are not duplicated.
     */
    private fun populateDevices() {
        synchronized(devices) {
            for (i in 0 until devices.size) {
                val row = layoutInflater.inflate(LayoutIds.deviceRow, binding.panel, false)
                row.tag = i
                row.isClickable = true
                row.setOnClickListener(rowClickListener)
                val mountText = row.findViewById<TextView>(IdRes.deviceMount)
                val descText = row.findViewById<TextView>(IdRes.deviceDescription)
                val icon = row.findViewById<ImageView>(IdRes.deviceIcon)
                binding.panel.addView(row)
                // For example "/mnt/sdcard, " followed by the size as AppUtil.formatSize renders
                // it.
                mountText.text = devices[i].mountPoint +
                        ", " +
                        AppUtil.formatSize(devices[i].sizeBytes)

                // The branches are tested in order, so a path containing both "sdcard" and
                // "/data", such as "/data/media/sdcard", is shown as removable. Paths that match
                // none of them get the plain disk icon, normal weight and no description.
                val pathLower = devices[i].mountPoint.lowercase(Locale.ENGLISH)
                if (pathLower.contains("sdcard") || pathLower.contains("microsd") || pathLower.contains("media_rw")) {
                    icon.setImageResource(DrawableIds.removableStorage)
                    mountText.setTypeface(null, Typeface.BOLD)
                    descText.visibility = View.VISIBLE
                    descText.text = getString(StringRes.sdcardDescription)
                } else if (pathLower.contains("/data")) {
                    icon.setImageResource(DrawableIds.internalStorage)
                    mountText.setTypeface(null, Typeface.BOLD)
                    descText.visibility = View.VISIBLE
                    descText.text = getString(StringRes.internalDescription)
                } else if (pathLower.contains("usbdrive")) {
                    icon.setImageResource(DrawableIds.removableStorage)
                    mountText.setTypeface(null, Typeface.BOLD)
                    descText.visibility = View.VISIBLE
                    descText.text = getString(StringRes.usbDescription)
                } else {
                    icon.setImageResource(DrawableIds.diskStorage)
                    mountText.setTypeface(null, Typeface.NORMAL)
                    descText.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Builds the format list dialog for one device or picked file. FileListAdapter presumably
     * binds diggerApp.extensionHandlers, whose selection onDeviceConfirmed reads when OK is
     * pressed.
     */
    private fun showDeviceDialog(deviceString: String, mountPoint: String) {
        val dialogView = layoutInflater.inflate(LayoutIds.formatDialog, null)
        val list = dialogView.findViewById<RecyclerView>(IdRes.formatList)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = FileListAdapter()
        val dialog = MaterialAlertDialogBuilder(this)
            .setView(dialogView)
            .setNegativeButton(StringRes.cancel, null)
            .setPositiveButton(StringRes.ok, null)
            .show()
        // The button's own listener replaces the builder's, so the dialog stays open unless a scan starts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener { onDeviceConfirmed(deviceString, mountPoint, dialog, DialogInterface.BUTTON_POSITIVE) }
    }

    /**
     * Finds whether any format is selected, whether any selected one is animated, and the lowest
     * quality among selected ones. With selected qualities 3 and 0, minQuality becomes 0 and the
     * size filter is switched off.
     */
    private fun onDeviceConfirmed(deviceString: String, mountPoint: String, dialog: DialogInterface, which: Int) {
        var somethingSelected = false
        var animatedSelected = false
        var minQuality = 10000000;
        for (format in diggerApp.extensionHandlers) {
            if (format.isSelected) {
                somethingSelected = true
                if (format.isAnimated) {
                    animatedSelected = true
                }
                if (format.quality < minQuality) {
                    minQuality = format.quality
                }
            }
        }

        // The size filter is turned off only when some selected format has quality 0. It is set
        // before the checks below, so it also changes when no scan starts. With nothing selected,
        // minQuality keeps its start value and the size filter is on.
        diggerApp.isSizeFilterEnabled = minQuality != 0

        // do not start scan if nothing selected
        if (!somethingSelected) {
            diggerApp.postResourceText(StringRes.nothingSelected, false)
        } else if (animatedSelected && !diggerApp.isPro) {
            DialogHelper.showLinkDialog(this, StringRes.proAnimatedNotice)
        } else {
            diggerApp.isScanComplete = false

            val intent = Intent(this, DigDeeperActivity::class.java)
            intent.putExtra("device", deviceString)
            intent.putExtra("mount", mountPoint)

            // The dialog is dismissed only on this branch, so both failed checks above leave it
            // open for another choice.
            dialog.dismiss()
            startActivity(intent)
        }
    }

    /**
     * Uses the application context, so the toast does not depend on this activity staying alive.
     */
    override fun showText(text: String) {
        Toast.makeText(diggerApp, text, Toast.LENGTH_SHORT).show()
    }

    override fun showToast(text: String) {
        // Despite the name, this shows a dialog through DialogHelper rather than a toast.
        DialogHelper.showScanNotice(this, text)
    }

    override fun showError(text: String) {
    }

    /**
     * Acts only when a scan is in progress. An empty list shows the footer; otherwise it shows the
     * select-device prompt, and non-pro users also get the pro notice on every completed scan.
     * Rows are rebuilt under the lock, and scanning is cleared last.
     */
    override fun dismiss() {
        if (!scanning) {
            return
        }
        synchronized(devices) {
            if (devices.size == 0) {
                binding.dateText.visibility = View.GONE
                binding.footer.visibility = View.VISIBLE
            } else {
                if (!diggerApp.isPro) {
                    DialogHelper.showLinkDialog(this, StringRes.proScanNotice)
                }
                binding.dateText.text = AppUtil.fromHtml(getString(StringRes.selectDevice))
                binding.dateText.visibility = View.VISIBLE
                binding.footer.visibility = View.INVISIBLE
            }
            clearViews()
            populateDevices()
        }

        binding.titleText.visibility = if (sdcardFound) View.VISIBLE else View.GONE
        binding.progress.visibility = View.INVISIBLE
        scanning = false
    }

    override fun setProgress(progress: Float) {
    }

    override fun setEnabled(enabled: Boolean) {
    }

    public fun pickFile() {
        try {
            filePickerLauncher.launch(arrayOf("*/*"))
            diggerApp.postResourceText(StringRes.pickFileHint, true)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
            diggerApp.postResourceText(StringRes.noFilePicker, true)
        }
    }

    /**
     * When an ad is loaded, the first back press shows it and is consumed. The next press, with
     * the field now null, goes to the default behaviour.
     */
    override fun onBackPressed() {
        if (!diggerApp.isPro && interstitialAd != null) {
            interstitialAd!!.show(this)
            interstitialAd = null
            return
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding must be inflated and set as content before any view is configured below.
        binding = DetailsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        val ab = supportActionBar
        ab?.setDisplayHomeAsUpEnabled(false)
        disablePermanentMenuKey(this)

        binding.nameText.text = AppUtil.fromHtml(getString(StringRes.introText))
        binding.nameText.movementMethod = SafeLinkMovement.INSTANCE

        binding.footer.visibility = View.INVISIBLE
        binding.subtitleText.text = AppUtil.fromHtml(getString(StringRes.subtitle))
        binding.subtitleText.movementMethod = SafeLinkMovement.INSTANCE
        // Any link in the subtitle opens the warning dialog; the clicked URL itself is not used.
        binding.subtitleText.movementMethod = AppUtil.UrlClickMovementMethod { url: String -> onWarningLinkClick(url) }

        binding.pathText.setOnClickListener { view: View? -> openRecoveryHelp(view) }
        binding.typeText.setOnClickListener { view: View? -> openFaq(view) }
        binding.sizeText.text = AppUtil.fromHtml(getString(StringRes.wipeHint))
        binding.sizeText.setOnClickListener { view: View? -> onLicenseHintClick(view) }

        updateLicenseHint()

        // Links inside the dateText prompt open the notice dialog rather than a browser.
        binding.dateText.movementMethod = AppUtil.UrlClickMovementMethod { url: String -> onNoticeLinkClick(url) }
        binding.progress.visibility = View.INVISIBLE

        // These start the photo and video scans through startDigDeeper with false and true.
        binding.saveButton.setOnClickListener { view: View? -> onPhotoScanClick(view) }
        binding.cancelButton.setOnClickListener { view: View? -> onVideoScanClick(view) }
        binding.skipButton.setOnClickListener { view: View? -> openWipeActivity(view) }
        binding.retryButton.setOnClickListener { view: View? -> openAllFilesSettings(view) }

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        // Non-pro users get a banner inserted as the header's first child.
        if (!diggerApp.isPro) {
            val adView : BaseAdView = AdView(this)
            adView.setAdSize(AdSize.BANNER)
            adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID")
            binding.header.addView(adView, 0)
            val adRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(MenuIds.main, menu)
        return true
    }

    /**
     * Handled items return true; anything else goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == IdRes.menuRefresh) {
            scanDevices()
        } else if (item.itemId == IdRes.menuInfo) {
            DialogHelper.showInfoDialog(this)
        } else if (item.itemId == IdRes.menuWipe) {
            showLicenseAgreement()
        } else if (item.itemId == IdRes.menuAbout) {
            startActivity(Intent(this, AboutActivity::class.java))
        } else {
            return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Removing the listener before super.onPause stops callbacks while the activity is not in the
     * foreground.
     */
    override fun onPause() {
        diggerApp.removeListener(this)
        super.onPause()
    }

    /**
     * Routing on each resume: a running task opens WipeActivity; with no task and no open results
     * screen a device rescan is posted, so it runs after the panel's pending layout; otherwise
     * DigDeeperActivity is reopened.
     */
    override fun onResume() {
        super.onResume()
        diggerApp.addListener(this)
        checkStoragePermission()
        updateLicenseHint()
        if (diggerApp.isRunning()) {
            startActivity(Intent(this, WipeActivity::class.java))
        } else if (!diggerApp.hasTask() && !diggerApp.isResultsScreenOpen) {
            binding.panel.post { refreshList() }
        } else {
            startActivity(Intent(this, DigDeeperActivity::class.java))
        }
    }

    private fun refreshList() {
        // The posted call can run after the activity is destroyed, so it checks first.
        if (isDestroyed) {
            return
        }
        scanDevices()
    }

    private fun onPhotoScanClick(view: View?) {
        startDigDeeper(false)
    }

    private fun onVideoScanClick(view: View?) {
        startDigDeeper(true)
    }

    /**
     * Both fields are read under one lock so they come from the same entry.
     */
    private fun onDeviceClick(v: View) {
        val deviceString: String
        val mountPoint: String
        synchronized(devices) {
            deviceString = devices[v.tag as Int].deviceString
            mountPoint = devices[v.tag as Int].mountPoint
        }
        showDeviceDialog(deviceString, mountPoint)
    }

    private fun openAllFilesSettings(view: View?) {
        openAllFilesPermission(permissionLauncher)
    }

    private fun openRecoveryHelp(view: View?) {
        DialogHelper.showTextDialog(this, StringRes.recoveryHelp)
    }

    private fun openFaq(view: View?) {
        DialogHelper.showTextDialog(this, StringRes.faq)
    }

    private fun onLicenseHintClick(view: View?) {
        showLicenseAgreement()
    }

    private fun openWipeActivity(view: View?) {
        startActivity(Intent(this, WipeActivity::class.java))
    }

    private fun onWarningLinkClick(url: String) {
        DialogHelper.showWarningDialog(this)
    }

    private fun onNoticeLinkClick(url: String) {
        DialogHelper.showNoticeDialog(this)
    }

    companion object {
        private const val TAG = "DiskDiggerActivity"

        /**
         * Before Android M, reflection sets the private ViewConfiguration field
         * sHasPermanentMenuKey to false so the device is treated as having no hardware menu key.
         * Any reflection failure is ignored and leaves the setting as it was.
         */
        fun disablePermanentMenuKey(activity: Activity) {
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    val config = ViewConfiguration.get(activity)
                    val sHasPermanentMenuKey = ViewConfiguration::class.java.getDeclaredField("sHasPermanentMenuKey")
                    sHasPermanentMenuKey.isAccessible = true
                    sHasPermanentMenuKey.setBoolean(config, false)
                }
            } catch (ex: Exception) {
                // Ignore
            }
        }

        /**
         * Does nothing below Android 11. It first opens the all-files access page for this
         * package, and if launching that throws it opens the general all-files access list through
         * the same launcher.
         */
        fun openAllFilesPermission(launcher: ActivityResultLauncher<Intent>) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                return
            }
            try {
                val uri = Uri.parse("package:" + DiskDiggerApplication.instance.packageName)
                launcher.launch(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri))
            } catch (e: Exception) {
                val intent = Intent()
                intent.action = Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION
                launcher.launch(intent)
            }
        }
    }
}
