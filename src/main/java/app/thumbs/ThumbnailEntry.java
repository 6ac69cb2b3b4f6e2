package app.thumbs;

import java.io.File;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import app.notification.FileInfo;

public final class ThumbnailEntry {
    private final FileInfo AEntry;
    private final List AEntries;
    private long length;
    private String path;
    private boolean selected;
    private long lastModified;

    public ThumbnailEntry(File file, List list) {
        Intrinsics.checkNotNullParameter(file, "file");
        Intrinsics.checkNotNullParameter(list, "recs");

        // If the File calls throw, path stays "" and the numbers keep the values read before the
        // failure, or 0.
        path = "";
        try {
            path = file.getAbsolutePath();
            length = file.length();
            lastModified = file.lastModified();
        } catch (Exception ignore) {
        }

        // With several records only getFileRecords is set. With exactly one only getEntry is set.
        // An empty list throws IndexOutOfBoundsException.
        if (list.size() > 1) {
            AEntries = list;
            AEntry = null;
        } else {
            AEntries = null;
            AEntry = (FileInfo) list.get(0);
        }
    }

    public final FileInfo getEntry() {
        return AEntry;
    }

    public final List getFileRecords() {
        return AEntries;
    }

    public final long getLength() {
        return length;
    }

    public final String getPath() {
        return path;
    }

    public final boolean isSelected() {
        return selected;
    }

    /**
     * True exactly when built from more than one record.
     */
    public final boolean isMultiple() {
        return AEntries != null;
    }

    public final void setSelected(boolean value) {
        this.selected = value;
    }
}
