/*
 * Finds JPEG images embedded at any byte offset in a file or stream by sliding a 1 MiB window over
 * the data half of it at a time. scanFile opens the file and hands its stream to scanStream, which
 * tests each offset with the JpegFormat detector, lets the detector work out each hit's size, and
 * keeps only the hits with a positive size. The detector and the window buffer are static and
 * created on the first scan, so every call through INSTANCE reuses the same objects. Each kept
 * entry goes both into the returned list and into the application's found items, with that list
 * locked.
 */
package com.dorvivio.diskdiggerpro;

import android.util.Log;

import app.notification.FileInfo;
import app.util.AppUtil;

import filetype.FileTypeHandler;
import filetype.FormatDescriptor;
import filetype.JpegFormat;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Scans a file for other files embedded inside it
 */
public final class WithinFileScanner {
    /**
     * Shared by all scans and created together with buffer on the first scanStream call.
     */
    private static JpegFormat detector;
    private static byte[] buffer;

    public static final WithinFileScanner INSTANCE = new WithinFileScanner();

    private WithinFileScanner() {
    }

    public final List<FileInfo> scanFile(File file, DiskDiggerApplication app, DiskDiggerApplication.BaseTask parentThread) {
        Intrinsics.checkNotNullParameter(file, "file");
        Intrinsics.checkNotNullParameter(app, "app");
        Intrinsics.checkNotNullParameter(parentThread, "parentThread");

        // Declared outside the try so the finally can close it, including when it is still null
        // because opening the file failed.
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            String absolutePath = file.getAbsolutePath();
            Intrinsics.checkNotNullExpressionValue(absolutePath, "getAbsolutePath(...)");

            return scanStream(inputStream, app, parentThread, absolutePath);
        } catch (Exception e) {
            // A failure to open the file, such as a missing file, is printed and yields an empty
            // list instead of an exception.
            e.printStackTrace();
        } finally {
            AppUtil.closeQuietly(inputStream);
        }

        return CollectionsKt.emptyList();
    }

    public final List<FileInfo> scanStream(InputStream input, DiskDiggerApplication app,
                               DiskDiggerApplication.BaseTask parentThread, String absolutePath) {
        Intrinsics.checkNotNullParameter(input, "stream");
        Intrinsics.checkNotNullParameter(app, "app");
        Intrinsics.checkNotNullParameter(parentThread, "parentThread");
        Intrinsics.checkNotNullParameter(absolutePath, "absolutePath");

        // Lazy set-up: the window is 1 MiB, so halfBuffer below is 524288 bytes.
        if (detector == null) {
            detector = new JpegFormat();
            buffer = new byte[1024 * 1024];
        }

        ArrayList<FileInfo> results = new ArrayList<>();

        try {
            byte[] initialBuffer = WithinFileScanner.buffer;
            if (initialBuffer == null) {
                Intrinsics.throwUninitializedPropertyAccessException("buffer");
                initialBuffer = null;
            }
            // position is the stream offset of buffer[0]; bytesRead is the length of the chunk now
            // in the front half, and it is 0 on the first pass, so that pass only fills the back
            // half.
            long position = 0L;
            int halfBuffer = initialBuffer.length / 2;
            int bytesRead = 0;
            boolean shouldStop = false;

            while (true) {
                byte[] source = WithinFileScanner.buffer;
                if (source == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("buffer");
                    source = null;
                }

                byte[] target = WithinFileScanner.buffer;
                if (target == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("buffer");
                    target = null;
                }

                // Move the second half to the front and read the next chunk behind it
                System.arraycopy(source, halfBuffer, target, 0, halfBuffer);

                byte[] readTarget = WithinFileScanner.buffer;
                if (readTarget == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("buffer");
                    readTarget = null;
                }

                // After the copy, the chunk read on the last pass sits in the front half and the
                // new chunk lands behind it, so a header test near the end of the front half can
                // still see the bytes that follow.
                int nextRead = input.read(readTarget, halfBuffer, halfBuffer);
                int currentRead = bytesRead;

                // Only the front half is tested, so each chunk is scanned one pass after it was
                // read. For example, a header at i = 100 on the third pass, with position at
                // 524288 after the first full chunk, gets offset 524388.
                for (int i = 0; i < currentRead; i++) {
                    // Stop is checked at every offset and returns what has been found so far;
                    // while paused, the loop polls every 250 ms.
                    if (parentThread.isStopRequested()) {
                        return results;
                    }

                    while (parentThread.isPaused() && !parentThread.isStopRequested()) {
                        Thread.sleep(250L);
                    }

                    JpegFormat format = detector;
                    Intrinsics.checkNotNull(format);
                    byte[] scanBuffer = WithinFileScanner.buffer;
                    if (scanBuffer == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("buffer");
                        scanBuffer = null;
                    }

                    if (format.isJpegHeader(scanBuffer, i)) {
                        JpegFormat owner = detector;
                        Intrinsics.checkNotNull(owner);

                        FileTypeHandler handler = detector;
                        Intrinsics.checkNotNull(handler);
                        Object firstDescriptor = handler.getExtensions().get(0);
                        Intrinsics.checkNotNullExpressionValue(firstDescriptor, "get(...)");
                        FormatDescriptor descriptor = (FormatDescriptor) firstDescriptor;

                        // The size starts at 0, and only a positive size after process counts as a
                        // find.
                        FileInfo fileInfo = new FileInfo(owner, descriptor, 0L);
                        fileInfo.setPath(absolutePath);
                        fileInfo.setOffset(i + position);

                        Log.d("WithinFileDetector", "Found file within " + absolutePath + " at position " + fileInfo.getOffset());

                        JpegFormat parser = detector;
                        Intrinsics.checkNotNull(parser);
                        parser.process(null, fileInfo);

                        if (fileInfo.getSize() > 0L) {
                            results.add(fileInfo);
                            synchronized (app.getFoundItems()) {
                                app.getFoundItems().add(fileInfo);
                            }
                        }
                    }
                }

                // Advances by the chunk just scanned, so the next front half keeps its true stream
                // offset.
                position += (long) bytesRead;

                if (shouldStop)
                    break;

                // A short read marks the final chunk: it is scanned on the next pass and the loop
                // then breaks. At end of stream read returns -1, so that pass scans nothing.
                if (nextRead != halfBuffer) {
                    shouldStop = true;
                }
                bytesRead = nextRead;
            }
        } catch (Exception e) {
            // Errors are printed, and the finds made so far are still returned.
            e.printStackTrace();
        }

        return results;
    }
}
