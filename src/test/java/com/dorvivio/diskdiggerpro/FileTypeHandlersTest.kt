/*
 * Robolectric tests that plant handcrafted samples in a 256 KB disk image and scan it for chosen
 * extensions. Each find's extension, offset and size is compared with what was planted. This
 * checks detection (which handler claims the bytes and which look-alikes are skipped) and
 * measurement (where the handler says the file ends). Some tests also check names, dates and
 * thumbnails read from metadata. scan and names read the application's found items, so they
 * reflect only the latest scan; any running scan is stopped after each test.
 */
package com.dorvivio.diskdiggerpro

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Locale

/** Each handler family detects and measures its smallest samples on a device scan of a disk image. */
@RunWith(RobolectricTestRunner::class)
class FileTypeHandlersTest {
    @get:Rule val tmp = TemporaryFolder()

    private val app get() = DiskDiggerApplication.instance

    @After
    fun stopScan() = app.stopSearch()

    /** Scans an image holding the samples at their offsets; returns format, offset and size of each find. */
    private fun scan(samples: Map<Long, ByteArray>, vararg formats: String): List<Triple<String, Long, Long>> {
        // The image is 262144 bytes, so each offset plus its sample length must fit inside it.
        scanImage(diskImage(tmp.newFile(), 262144, samples), *formats)
        return app.getFoundItems().map { Triple(it.format.extension, it.offset, it.size) }
    }

    private fun found(format: String, offset: Long, sample: ByteArray) =
        Triple(format, offset, sample.size.toLong())

    private fun names() = app.getFoundItems().map { it.name }

    @Test
    fun jpgWithExifDateIsMeasuredNamedAndDated() {
        val jpg = jpeg(date = "2021:05:06 07:08:09", model = "Cam")
        assertEquals(listOf(found("JPG", 4096, jpg)), scan(mapOf(4096L to jpg), "JPG"))
        val item = app.getFoundItems()[0]
        assertEquals("2021-05-06 07-08-09", item.name)
        // The parse uses the default time zone, so the handler's date must be read in that zone
        // too.
        assertEquals(SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse("2021:05:06 07:08:09")!!.time, item.date)
    }

    @Test
    fun isoMediaBrandsGiveMp4HeicM4aAndMp4NeedsMoovAndMdat() {
        val mp4 = isoMedia("mp42", "moov", "free", "mdat")
        val heic = isoMedia("heic", "meta", "mdat")
        val m4a = isoMedia("M4A ", "moov", "mdat")
        // The sample at 12288 has moov but no mdat, so only three finds are expected.
        val samples = mapOf(0L to mp4, 4096L to heic, 8192L to m4a, 12288L to isoMedia("mp42", "moov"))
        assertEquals(listOf(found("MP4", 0, mp4), found("HEIC", 4096, heic), found("M4A", 8192, m4a)),
            scan(samples, "MP4", "HEIC", "M4A"))
    }

    @Test
    fun pngIsMeasuredToIend() {
        assertEquals(listOf(found("PNG", 1024, png())), scan(mapOf(1024L to png()), "PNG"))
    }

    @Test
    fun gifIsMeasuredThroughExtensionsAndImageToTrailer() {
        assertEquals(listOf(found("GIF", 1024, gif())), scan(mapOf(1024L to gif()), "GIF"))
    }

    @Test
    fun mp3IsMeasuredOverTagAndFramesAndNamedFromTag() {
        val mp3 = mp3(3)
        assertEquals(listOf(found("MP3", 2048, mp3)), scan(mapOf(2048L to mp3), "MP3"))
        assertEquals(listOf("Band - Song"), names())
    }

    @Test
    fun wavTakesRiffSizeAndOtherRiffIsNotWav() {
        // A RIFF header of AVI type at 512 must not be taken as WAV; only the sample at 4096 is
        // found.
        val avi = "RIFF".toByteArray() + bytes(100, 0, 0, 0) + "AVI LIST".toByteArray()
        assertEquals(listOf(found("WAV", 4096, wav())), scan(mapOf(512L to avi, 4096L to wav()), "WAV"))
    }

    @Test
    fun oggPagesAreSummedAndCodecAndTitleRead() {
        // The Vorbis find spans both pages, and its title comes from the comment in the second
        // page.
        val vorbis = oggPage(2, bytes(1) + "vorbis".toByteArray() + ByteArray(23)) + oggPage(0, vorbisComment("Tune"))
        val opus = oggPage(2, "OpusHead".toByteArray() + ByteArray(11))
        assertEquals(listOf(found("OGA", 1024, vorbis), found("OPUS", 4096, opus)),
            scan(mapOf(1024L to vorbis, 4096L to opus), "OGA", "OPUS"))
        assertEquals("Tune", names()[0])
    }

    @Test
    fun tiffIsMeasuredToItsStripAndRawKindsAreTold() {
        val tif = tiff(false, "2020:01:02 03:04:05")
        // Three TIFF-based samples, told apart only by the dng flag and the camera make.
        val dng = tiff(false, "2020:01:02 03:04:05", dng = true)
        val nef = tiff(true, "2020:01:02 03:04:05", make = "NIKON CORPORATION")
        assertEquals(listOf(found("TIF", 512, tif), found("DNG", 4096, dng), found("NEF", 8192, nef)),
            scan(mapOf(512L to tif, 4096L to dng, 8192L to nef), "TIF", "DNG", "NEF"))
        assertEquals(List(3) { "2020-01-02 03-04-05" }, names())
    }

    @Test
    fun pdfEndsAtEofOrLinearizedLengthAndTakesTitle() {
        val plain = pdf(3000)
        val linearized = linearizedPdf(5000)
        // The plain PDF supplies the title "Report".
        assertEquals(listOf(found("PDF", 1024, plain), found("PDF", 8192, linearized)),
            scan(mapOf(1024L to plain, 8192L to linearized), "PDF"))
        assertEquals("Report", names()[0])
    }

    @Test
    fun zipKindsComeFromEntriesAndAZipWithoutDirectoryIsDropped() {
        val plain = zip("a.txt" to "text")
        val docx = zip("[Content_Types].xml" to "<Types/>", "word/document.xml" to "<w:document/>")
        val apk = zip("AndroidManifest.xml" to "<manifest/>", "classes.dex" to "dex")
        val epub = zip("mimetype" to "application/epub+zip", "content.opf" to "<package/>", stored = true)
        // Cut to its first 36 bytes, this ZIP has no central directory, so no find is expected.
        val truncated = zip("a.txt" to "x", stored = true).copyOf(36)
        val samples = mapOf(0L to plain, 8192L to docx, 16384L to apk, 24576L to epub, 32768L to truncated)
        assertEquals(listOf(found("ZIP", 0, plain), found("DOCX", 8192, docx), found("APK", 16384, apk), found("EPUB", 24576, epub)),
            scan(samples, "ZIP", "DOCX", "APK", "EPUB"))
    }

    @Test
    fun rarIsMeasuredOverItsBlocks() {
        assertEquals(listOf(found("RAR", 512, rar(1000))), scan(mapOf(512L to rar(1000)), "RAR"))
    }

    @Test
    fun consecutiveVcardsAreMeasuredAsOneFile() {
        val cards = vcard("Ann") + vcard("Bob")
        assertEquals(listOf(found("VCF", 1024, cards)), scan(mapOf(1024L to cards), "VCF"))
    }

    @Test
    fun sqliteSizeIsPagesTimesPageSize() {
        val samples = mapOf(512L to sqliteHeader(512, 3), 4096L to sqliteHeader(1, 2))
        // Size is page size times page count: 512 × 3 = 1536. A stored page size of 1 stands for
        // 65536 in the SQLite format, so 65536 × 2 = 131072.
        assertEquals(listOf(Triple("SQLITE", 512L, 1536L), Triple("SQLITE", 4096L, 131072L)), scan(samples, "SQLITE"))
    }

    @Test
    fun obml16TakesItsHeaderLength() {
        assertEquals(listOf(found("OBML16", 512, obml16(3000))), scan(mapOf(512L to obml16(3000)), "OBML16"))
    }

    @Test
    fun id3v22TagsAndUtf16TextGiveNamesAndCover() {
        // One UTF-16 frame starts with a little-endian byte-order mark; the other is encoded by
        // Kotlin's UTF-16 with its own mark.
        val utf16 = mp3(1, tag = id3Frame("TIT2", 1, bytes(0xFF, 0xFE) + "Song".toByteArray(Charsets.UTF_16LE)) +
            id3Frame("TPE1", 1, "Band".toByteArray(Charsets.UTF_16)))
        // This tag is version 2.2, with three-letter frame ids and a PIC frame holding a 16 × 16
        // JPEG cover.
        val v22 = mp3(1, 2, id3Frame("PIC", 0, "JPG".toByteArray() + bytes(3, 0) + jpeg(16, 16)) +
            id3Frame("TT2", 0, "Tune".toByteArray()) + id3Frame("TP1", 0, "Duo".toByteArray()))
        assertEquals(listOf(found("MP3", 2048, utf16), found("MP3", 8192, v22)), scan(mapOf(2048L to utf16, 8192L to v22), "MP3"))
        assertEquals(listOf("Band - Song", "Duo - Tune"), names())
        val item = app.getFoundItems()[1]
        // The thumbnail is taken from the embedded cover, so its width is the cover's 16.
        assertEquals(16, item.handler.getThumbnail(app.diskImage, item)?.width)
    }

    @Test
    fun extendedBoxSizesAndRarSubblocksCountTowardTheSize() {
        // An mdat box with the large size form follows, and the RAR has a 200-byte comment
        // subblock; both must count toward the measured size.
        val mp4 = isoMedia("mp42", "moov") + box("mdat", ByteArray(3000), large = true)
        val rar = rar(1000, comment = 200)
        assertEquals(listOf(found("MP4", 0, mp4), found("RAR", 8192, rar)), scan(mapOf(0L to mp4, 8192L to rar), "MP4", "RAR"))
    }
}
