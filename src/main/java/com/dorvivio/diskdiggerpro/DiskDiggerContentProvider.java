/*
 * Serves recovered files to other apps through content URIs whose path is a colon-separated record
 * key: name or source path, offset, size, a source-type flag and, for file records, an extension.
 * buildRecordKey makes the key and buildContentUri URL-encodes it under the package authority;
 * openFile and query decode it again. openFile streams the bytes through a pipe, either from the
 * loaded disk image (type 0) or from the source file after skipping to the offset (type 1). query
 * answers with a single row holding the display name and size. insert, delete and update change
 * nothing.
 */
package com.dorvivio.diskdiggerpro;

import app.notification.FileInfo;
import app.util.DiskInputStream;
import app.util.DiskReader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class DiskDiggerContentProvider extends android.content.ContentProvider {
   @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Example for an item not on the disk image, with path /sdcard/a, offset 512, size 2048 and
     * extension JPG: the key is "/sdcard/a:512:2048:1:jpg". For a disk-image item whose name
     * sanitizes to "img", the key is "img (512).jpg:512:2048:0".
     */
    public static String buildRecordKey(FileInfo file) {
        String fileName;

        if (!app.util.AppUtil.isOnDiskImage(file)) {
            fileName = file.getPath() + ":" + file.getOffset() + ":" + file.getSize() + ":1:" + file.getFormat().getExtension().toLowerCase(Locale.ENGLISH);
        } else {
            String baseFileName = app.util.AppUtil.sanitizeFileName(file.getPath());
            // A name that sanitizes to nothing, or to 100 or more characters, falls back to the
            // bare offset, which gives for example "512.jpg".
            if (baseFileName.length() > 0 && baseFileName.length() < 100) {
                baseFileName += " (" + Long.toString(file.getOffset()) + ")";
            } else {
                baseFileName = Long.toString(file.getOffset());
            }

            baseFileName += "." + file.getFormat().getExtension().toLowerCase(Locale.ENGLISH);

            fileName = baseFileName + ":" + file.getOffset() + ":" + file.getSize() + ":0";
        }

        return fileName;
    }

    public static android.net.Uri buildContentUri(Context context, String fileName) throws UnsupportedEncodingException {
        // URLEncoder escapes the key's colons and slashes, so the whole key sits in one path
        // segment; openFile and query decode it with the same charset.
        return android.net.Uri.parse("content://" + context.getPackageName() + "/" + java.net.URLEncoder.encode(fileName, "utf-8"));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only URIs whose text starts with this prefix are served; any other URI fails as file not
        // found.
        if (!uri.toString().startsWith("content://com.dorvivio.diskdigger"))
            throw new FileNotFoundException("Unsupported URI: " + uri.toString());
        android.util.Log.d("ContentProvider", "Content provider request to open file: " + uri.getPath() + " with mode \"" + mode + "\"");

        ParcelFileDescriptor result = null;

        String path;
        try {
            // UTF-8 is a charset every Java platform must support, so this fallback is not
            // expected to run.
            path = java.net.URLDecoder.decode(uri.getEncodedPath(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            path = "";
        }

        // Field layout is set by buildRecordKey: [0] name or source path, [1] offset, [2] size,
        // [3] source type. A key with fewer fields throws an unchecked exception here, which the
        // IOException handler below does not catch.
        String[] fileMeta = path.split(":");
        int type = Integer.parseInt(fileMeta[3]);
        long offset = Long.parseLong(fileMeta[1]);
        long size = Long.parseLong(fileMeta[2]);

        try {
            if (type == 0) {
                DiskReader reader = DiskDiggerApplication.Companion.getInstance().getDiskImage();
                if (reader != null) {
                    // The stream is bounded to this record's offset and size inside the disk
                    // image; with no disk loaded, the request fails through the IOException path.
                    result = app.util.AppUtil.pipeStream(new DiskInputStream(reader, offset, size), 0);
                } else {
                    throw new IOException("Disk was not initialized.");
                }
            } else if (type == 1) {
                // Reads from the start of the source file; the loop below moves forward to the
                // record's offset before piping.
                InputStream stream = new BufferedInputStream(app.util.AppUtil.openInputStream(fileMeta[0]));
                // skip may pass fewer bytes than asked, so it is repeated until offset is reached.
                for (long left = offset, skipped; left > 0 && (skipped = stream.skip(left)) > 0; )
                    left -= skipped;
                // Pipes at most size bytes from the already positioned stream.
                result = app.util.AppUtil.pipeStream(stream, size);
            }
        } catch (IOException e) {
            // I/O failures are logged and rethrown as FileNotFoundException, the only checked
            // exception openFile declares.
            DiskDiggerApplication.Companion.logError(e);
            android.util.Log.d("ContentProvider", "create pipe failed.", e);
            throw new FileNotFoundException(e.getMessage());
        }

        // A type other than 0 or 1 matches neither branch and returns null.
        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!uri.toString().startsWith("content://com.dorvivio.diskdigger"))
            throw new RuntimeException("Unsupported URI...");

        android.util.Log.d("ContentProvider", "Content provider received query...");

        // Without a projection, the four standard MediaStore columns are returned.
        if (projection == null || projection.length == 0)
            projection = new String[]{"_data", "mime_type", "_display_name", "_size"};

        MatrixCursor result = new MatrixCursor(projection);
        MatrixCursor.RowBuilder row = result.newRow();
        String path = uri.getEncodedPath();

        // Only the text after the last separator is the encoded key: for "/abc", lastSep is 0 and
        // the name becomes "abc". With no separator (lastSep is -1) the whole path is kept.
        int lastSep = path.lastIndexOf(File.separatorChar);
        String fileName = path;
        //get display name from URI
        if (lastSep + 1 > 0)
            fileName = fileName.substring(lastSep + 1);
        long size = 0;
        try {
            String[] fileMeta = java.net.URLDecoder.decode(fileName, "utf-8").split(":");
            fileName = fileMeta[0];
            long offset = Long.parseLong(fileMeta[1]);

            // For file records (type 1) the display name is rebuilt from the source file's name
            // with dots removed, then the offset and the fifth field. Example: source name
            // "a.jpg", offset 512 and field "jpg" give "ajpg.512.jpg"; a name left empty gives
            // "512.jpg".
            if (Integer.parseInt(fileMeta[3]) == 1) {
                String baseFileName = new File(fileMeta[0]).getName().replace(".", "");
                if (!TextUtils.isEmpty(baseFileName))
                    baseFileName += ".";
                baseFileName += Long.toString(offset);
                baseFileName += "." + fileMeta[4];
                fileName = baseFileName;
            }

            // size stays 0 if decoding failed before this point.
            size = Long.parseLong(fileMeta[2]);
        } catch (UnsupportedEncodingException e) {
        }

        // Each requested column gets exactly one value, in order, so the row width always matches
        // the projection; unknown columns get null.
        for (String column: projection) {
            if (column.equals(MediaStore.MediaColumns.DATA)) {
                row.add(path);
            } else if (column.equals(MediaStore.MediaColumns.MIME_TYPE)) {
                row.add("application/octet-stream");
            } else if (column.equals(MediaStore.MediaColumns.DISPLAY_NAME)) {
                row.add(fileName);
            } else if (column.equals(MediaStore.MediaColumns.SIZE)) {
                // A negative size is reported as null rather than as a number.
                if (size >= 0)
                    row.add(size);
                else
                    row.add(null);
            } else {
                row.add(null);
            }
        }

        return result;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI is reported as generic binary data, whatever its extension.
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues value) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

}
