package app.notification;

import filetype.FileTypeHandler;
import filetype.FormatDescriptor;

/**
 * One found file: where it lies (an offset on the disk image, or a path plus an offset on the file
 * system), the handler and format that found it, and what the handler measured. Equality is
 * identity, since two items may be found with the same handler, format and offset.
 */
public final class FileInfo {
    private final FileTypeHandler handler;
    private final FormatDescriptor format;
    private long offset;
    /** 0 until measured. An item whose size stays 0 is not kept. */
    private long size;
    /** Empty for items on the disk image. */
    private String path = "";
    private String name = "";
    /** Milliseconds since the epoch, 0 when unknown. */
    private long date;
    private boolean selected;

    public FileInfo(FileTypeHandler handler, FormatDescriptor format, long offset) {
        this.handler = handler;
        this.format = format;
        this.offset = offset;
    }

    public FileTypeHandler getHandler() {
        return handler;
    }

    public FormatDescriptor getFormat() {
        return format;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path == null ? "" : path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
