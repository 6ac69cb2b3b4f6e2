/*
 * Describes one list row: a file's absolute path, size and modification time, plus either its
 * single FileInfo record or, when more than one record is passed, the whole record list.
 * isMultiple tells which of the two is set, and selected is a mutable flag for the UI.
 */
package app.thumbs;

import java.io.File;
import java.util.List;

import app.notification.FileInfo;

public final class ThumbnailEntry {
    private final FileInfo entry;
    private final List fileRecords;
    private long length;
    private String path;
    private boolean selected;
    private long lastModified;

    public ThumbnailEntry(File file, List records) {

        path = "";
        try {
            path = file.getAbsolutePath();
            length = file.length();
            lastModified = file.lastModified();
        } catch (Exception ignore) {
        }

        // records must not be empty, since with zero elements get(0) throws; exactly one record is
        // unwrapped into entry.
        if (records.size() > 1) {
            fileRecords = records;
            entry = null;
        } else {
            fileRecords = null;
            entry = (FileInfo) records.get(0);
        }
    }

    public final FileInfo getEntry() {
        return entry;
    }

    public final List getFileRecords() {
        return fileRecords;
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

    public final boolean isMultiple() {
        return fileRecords != null;
    }

    public final void setSelected(boolean value) {
        this.selected = value;
    }
}
