/*
 * Holds the fixed facts about one recoverable format (the owning handler, flags, quality, icon
 * resource, extension, description and MIME type), all set once in the constructor, plus two
 * mutable fields, a selection flag and a page count. Handlers build these in their own
 * constructors and pass themselves as the handler, so getHandler leads from a descriptor back to
 * the code that processes, describes and thumbnails that format.
 */
package filetype;

public final class FormatDescriptor {
    private final FileTypeHandler handler;
    private final int flags;
    private final boolean supportsMetadata;
    private final boolean lossy;
    private final int quality;
    private final boolean animated;
    /**
     * Starts at 0 and changes only through setPages; no constructor argument sets it.
     */
    private int pages;
    private final int iconRes;
    /**
     * Starts false; only setSelected changes it, the one other mutable field besides pages.
     */
    private boolean selected;
    private final String extension;
    private final String description;
    private final String mimeType;

    public FormatDescriptor(FileTypeHandler handler, int flags, boolean supportsMetadata, boolean lossy, int quality, boolean animated, int iconRes, String ext, String description, String mimeType) {
        this.handler = handler;
        this.flags = flags;
        this.supportsMetadata = supportsMetadata;
        this.lossy = lossy;
        this.quality = quality;
        this.animated = animated;
        this.iconRes = iconRes;
        this.extension = ext;
        this.description = description;
        this.mimeType = mimeType;
    }

    public final FileTypeHandler getHandler() {
        return this.handler;
    }

    public final String getDescription() {
        return this.description;
    }

    public final String getExtension() {
        return this.extension;
    }

    public final int getIconRes() {
        return this.iconRes;
    }

    public final boolean isSelected() {
        return this.selected;
    }

    public final boolean isLossy() {
        return this.lossy;
    }

    public final String getMimeType() {
        return this.mimeType;
    }

    public final int getQuality() {
        return this.quality;
    }

    public final boolean isAnimated() {
        return this.animated;
    }

    public final int getPages() {
        return this.pages;
    }

    public final int getFlags() {
        return this.flags;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    public final void setPages(int pages) {
        this.pages = pages;
    }
}
