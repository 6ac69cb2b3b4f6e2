/*
 * Robolectric tests for the preview shown for found files. Each test scans a disk image built from
 * sample files, long-presses a result card and inspects the PreviewSheetFragment that opens: its
 * caption text, the decoded picture, or a media player fed from a MediaDataSource. Other tests
 * call each handler's describe() directly, fit a portrait video to the view, and check that a
 * slower preview does not overwrite a later one in PreviewFragment. State is shared through the
 * DiskDiggerApplication singleton and the static bitmap from FileTypeHandler.getPreviewBitmap, and
 * every test ends by stopping the search.
 */
package com.dorvivio.diskdiggerpro

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.media.MediaDataSource
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.notification.FileInfo
import app.scan.ui.BottomSheetHelper
import app.scan.ui.FileCardView
import app.util.DiskReader
import app.util.SuperuserShell
import com.dorvivio.diskdiggerpro.views.ImagePreviewView
import filetype.FileTypeHandler
import filetype.ModernMediaFormat
import filetype.Mp3FileType
import filetype.PngFileType
import filetype.ZipDocumentHandler
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * LEGACY graphics mode makes the shadow canvas record draw calls as text, which drawn() searches.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class PreviewTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * A getter, so each access reads the current application instance rather than one captured
     * when the test object was made.
     */
    private val app get() = DiskDiggerApplication.instance

    /**
     * Stops any scan still running so it cannot carry over into the next test.
     */
    @After
    fun stopScan() = app.stopSearch()

    /** Long-presses the card at position and waits until the sheet has shown its info text. */
    private fun preview(activity: DigDeeperActivity, position: Int): PreviewSheetFragment {
        // Measuring and laying the list out at 1080 x 1920 px makes the RecyclerView create its
        // child cards, which getChildAt needs.
        val list = activity.findViewById<RecyclerView>(R.id.progressList)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        (list.getChildAt(position) as FileCardView).getChildAt(0).performLongClick()
        // Assigned inside the wait condition, so the fragment returned is the one seen when the
        // caption became visible.
        lateinit var sheet: PreviewSheetFragment
        waitUntil {
            sheet = activity.supportFragmentManager.findFragmentByTag("bottom_sheet_fragment") as PreviewSheetFragment
            sheet.view?.findViewById<View>(R.id.captionText)?.visibility == View.VISIBLE
        }
        return sheet
    }

    /** What an ImagePreviewView of 100 x 100 px draws, as the legacy canvas records it. */
    private fun drawn(view: ImagePreviewView): String {
        // The view needs a size before drawing, or nothing is drawn.
        view.layout(0, 0, 100, 100)
        val canvas = Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888))
        view.draw(canvas)
        // The canvas's text record of draw calls, in which a drawn bitmap appears as "Bitmap at
        // (".
        return shadowOf(canvas).description
    }

    /** The job: info text and decoded picture of a JPEG; the player fed with a WAV's bytes. */
    @Test
    fun previewShowsInfoPictureAndPlaysAudio() {
        val photo = jpeg(320, 240, "2021:05:06 07:08:09", "TestCam 1")
        val sound = wav(3000)
        // Turned off so samples far smaller than the size minimum are kept.
        app.isSizeFilterEnabled = false
        // A 256 KiB image with the photo at offset 4096 and the sound at 131072, so the photo is
        // card 0 and the sound is card 1.
        val image = diskImage(tmp.newFile("disk.img"), 262144, mapOf(4096L to photo, 131072L to sound))
        // Every media source reports a 1000 ms duration, so the shadow player can be prepared and
        // started.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        var player: ShadowMediaPlayer? = null
        // Keeps the shadow of the player the sheet creates, to check its source and state later.
        ShadowMediaPlayer.setCreateListener { _, created -> player = created }
        val activity = scanImage(image, "JPG", "WAV")

        val sheet = preview(activity, 0)
        val root = sheet.requireView()
        val info = root.findViewById<TextView>(R.id.captionText).text.toString()
        assertTrue(info.contains("File size: ${photo.size} bytes"))
        assertTrue(info.contains("Dimensions: 320 x 240"))
        assertTrue(info.contains("Date/time: 2021:05:06 07:08:09"))
        assertTrue(info.contains("Camera model: TestCam 1"))
        // The bitmap decoded for the most recent preview, held statically by FileTypeHandler.
        val picture = FileTypeHandler.getPreviewBitmap()
        assertEquals(320, picture.width)
        assertEquals(240, picture.height)
        val view = root.findViewById<ImagePreviewView>(R.id.previewView)
        assertEquals(View.VISIBLE, view.visibility)
        // The centre pixel is expected to be strongly red, matching the colour of the sample JPEG.
        assertTrue(Color.red(picture.getPixel(160, 120)) > 150 && Color.green(picture.getPixel(160, 120)) < 120)
        assertTrue(drawn(view).contains("\nBitmap at ("))

        val audio = preview(activity, 1)
        val media = audio.requireView()
        waitUntil { media.findViewById<View>(R.id.surfaceView).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, media.findViewById<View>(R.id.thumbnailContainer).visibility)
        // For audio the image view is hidden, and the media area shows instead.
        assertEquals(View.INVISIBLE, media.findViewById<View>(R.id.previewView).visibility)
        // The sheet's private dataSource field is read through reflection to check what the player
        // is fed.
        val source = PreviewSheetFragment::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(audio) as MediaDataSource
        assertEquals(sound.size.toLong(), source.size)
        val played = ByteArray(sound.size)
        // One readAt call is expected to return the whole sample, byte for byte.
        assertEquals(sound.size, source.readAt(0, played, 0, sound.size))
        assertArrayEquals(sound, played)
        val shadow = player!!
        assertEquals(DataSource.toDataSource(source), shadow.dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, shadow.state)
        // The check icon pauses playback and the play icon starts it again.
        media.findViewById<View>(R.id.checkIcon).performClick()
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadow.state)
        media.findViewById<View>(R.id.playIcon).performClick()
        assertEquals(ShadowMediaPlayer.State.STARTED, shadow.state)
    }

    /** A sheet opened with no last item (as after the app was restarted) closes itself. */
    @Test
    fun sheetWithoutItemDismissesItself() {
        // Built without an intent, so no scan and no item come with the activity.
        val activity = Robolectric.buildActivity(DigDeeperActivity::class.java).setup().get()
        app.setLastItem(null)
        BottomSheetHelper().showSheet(activity.supportFragmentManager, PreviewSheetFragment())
        // Running the main looper lets the sheet start, find no last item and remove itself.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag("bottom_sheet_fragment"))
    }

    /** After a decoded photo, a JPEG that cannot be decoded shows no dimensions and the placeholder. */
    @Test
    fun undecodablePictureFallsBackToPlaceholder() {
        // A short byte array that the scan still finds as a JPEG but that cannot be decoded.
        val broken = byteArrayOf(-1, -40, -1, -32, 0, 16, 74, 70, 73, 70, 0, 1, 1, 0, 0, 1, 0, 1, 0, 0, -1, -39)
        app.isSizeFilterEnabled = false
        val image = diskImage(tmp.newFile("disk.img"), 131072, mapOf(4096L to jpeg(64, 48), 65536L to broken))
        val activity = scanImage(image, "JPG")
        val placeholder = shadowOf(BitmapFactory.decodeResource(app.resources, R.drawable.previewPlaceholder)).description
        // Decoding the first photo leaves a bitmap in place, so the later null check shows that
        // the failed decode cleared it.
        assertFalse(drawn(preview(activity, 0).requireView().findViewById(R.id.previewView)).contains(placeholder))

        val root = preview(activity, 1).requireView()
        // With nothing decoded, the caption holds only the size line.
        assertEquals("File size: ${broken.size} bytes", root.findViewById<TextView>(R.id.captionText).text.toString())
        assertNull(FileTypeHandler.getPreviewBitmap())
        assertTrue(drawn(root.findViewById(R.id.previewView)).contains(placeholder))
    }

    /** describe() of the picture, audio, archive and file-system families names their fields. */
    @Test
    fun describeGivesEachFamilysFields() {
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // Each ID3v2.3 frame is id, 4-byte size (text length plus 1 for the encoding byte), two
        // flag bytes, encoding 0 and the text, followed by 16 zero bytes. For example, 15 bytes of
        // TIT2 frame plus 17 of TPE1 plus 16 gives 48.
        val body = listOf("TIT2" to "Song", "TPE1" to "Singer").fold(ByteArray(0)) { acc, (id, text) ->
            acc + id.toByteArray() + ByteBuffer.allocate(4).putInt(text.length + 1).array() + byteArrayOf(0, 0, 0) + text.toByteArray()
        } + ByteArray(16)
        // The tag size is split into 7-bit bytes: 48 becomes 0 and 48. Only the low two bytes are
        // set, which covers sizes below 16384.
        val mp3 = "ID3".toByteArray() + byteArrayOf(3, 0, 0, 0, 0, (body.size shr 7).toByte(), (body.size and 127).toByte()) + body
        // Each entry's content is its own name; putNextEntry closes the entry before it, and use
        // closes the stream, which writes the central directory.
        val zip = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { z -> for (name in listOf("a.txt", "b/c.txt")) { z.putNextEntry(ZipEntry(name)); z.write(name.toByteArray()) } }
        }.toByteArray()
        // The PNG, MP3 and zip sit at 0, 16384 and 32768 in a 128 KiB image.
        val image = diskImage(tmp.newFile("disk.img"), 131072, mapOf(0L to png, 16384L to mp3, 32768L to zip))
        // The daemon is started before the DiskReader is opened on the image.
        SuperuserShell.instance.startDaemon(app)
        val reader = DiskReader(image.path, "", true)
        // Builds a FileInfo for the handler's first extension at the given offset, sets size and
        // path, and returns the "info" string of the bundle describe() gives back.
        fun info(handler: FileTypeHandler, offset: Long, size: Int, path: String = "") =
            handler.describe(reader, FileInfo(handler, handler.extensions[0], offset).also { it.size = size.toLong(); it.path = path }).getString("info")

        assertEquals("File size: ${png.size} bytes\nDimensions: 30 x 20", info(PngFileType(), 0, png.size))
        assertEquals("File size: ${mp3.size} bytes\nArtist: Singer\nTrack: Song", info(Mp3FileType(), 16384, mp3.size))
        assertEquals("File size: ${zip.size} bytes\nFiles in archive:\na.txt\nb/c.txt", info(ZipDocumentHandler(), 32768, zip.size))
        val photo = tmp.newFile("photo.jpg").apply { writeBytes(jpeg(40, 30)) }
        // ModernMediaFormat reads the file named by the path, and its info starts with the file
        // name.
        assertEquals("File name: ${photo.path}\nFile size: ${photo.length()} bytes\nDimensions: 40 x 30",
            info(ModernMediaFormat(), 0, photo.length().toInt(), photo.path))
        reader.close()
    }

    /** A portrait video is fitted to the view's height, keeping its aspect ratio. */
    @Test
    fun portraitVideoFitsTheViewHeight() {
        app.isSizeFilterEnabled = false
        // An MP4-like sample (an mp42 ftyp box, then moov and mdat) at offset 4096.
        val image = diskImage(tmp.newFile("disk.img"), 262144, mapOf(4096L to isoMedia("mp42", "moov", "mdat")))
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        var player: ShadowMediaPlayer? = null
        // The video size is set on the shadow as soon as the player is created, before the
        // fragment reads it to size the surface.
        ShadowMediaPlayer.setCreateListener { _, created ->
            ReflectionHelpers.setField(created, "videoWidth", 90)
            ReflectionHelpers.setField(created, "videoHeight", 160)
            player = created
        }
        val media = preview(scanImage(image, "MP4"), 0).requireView()
        waitUntil { player?.state == ShadowMediaPlayer.State.STARTED }
        val box = media.findViewById<View>(R.id.thumbnailContainer)
        val params = media.findViewById<View>(R.id.surfaceView).layoutParams
        // The box is wider than a 90:160 picture of its height, so the height is what limits the
        // size.
        assertTrue(box.width > box.height * 90 / 160)
        // The width follows from the height: a box 1000 px high gives a surface of 562 x 1000.
        assertEquals((box.height * (90f / 160f)).toInt() to box.height, params.width to params.height)
    }

    /** The preview of an item chosen earlier, when it ends after a later one, is not shown for it. */
    @Test
    fun previewOfAnEarlierItemIsNotShownForTheLaterOne() {
        val sound = wav(3000)
        app.isSizeFilterEnabled = false
        val image = diskImage(tmp.newFile("disk.img"), 262144, mapOf(4096L to jpeg(), 131072L to sound))
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val activity = scanImage(image, "JPG", "WAV")
        // A host with the container id is added so PreviewFragment can be attached to this
        // activity.
        val host = FrameLayout(activity).apply { id = R.id.preview_fragment_container }
        activity.addContentView(host, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val fragment = PreviewFragment()
        activity.supportFragmentManager.beginTransaction().add(R.id.preview_fragment_container, fragment).commitNow()
        val info = fragment.requireView().findViewById<TextView>(R.id.info_text)
        // Items are in offset order, so the photo comes first and the sound second.
        val (photo, audio) = app.getFoundItems()

        // The photo's description waits for the reader, so the sound's is done first.
        synchronized(app.diskImage!!) {
            // While the test holds the lock on diskImage, the photo's load blocks and the sound's
            // completes and shows its info. The photo's preview then finishes only after the lock
            // is released.
            fragment.loadPreview(photo)
            fragment.loadPreview(audio)
            waitUntil { info.visibility == View.VISIBLE }
        }
        // Waits until the photo's late decode has set the bitmap, so its result has arrived.
        waitUntil { FileTypeHandler.getPreviewBitmap() != null }
        // Sleeping and then running the main looper lets anything the late photo posted reach the
        // UI before the check.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        // The text must still belong to the sound, the item loaded last.
        assertEquals("File size: ${sound.size} bytes", info.text.toString())
    }
}
