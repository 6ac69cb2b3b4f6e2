package filetype;

import kotlin.jvm.internal.Intrinsics;

/**
 * One concrete file format offered by a handler. Handlers keep these in their formats list, and
 * ModernMediaFormat picks entries by list position.
 */
public final class FormatDescriptor {
    private final FileTypeHandler baseFormat;
    private final int priority;
    private final boolean supportsMetadata;
    private final boolean lossy;
    private final int quality;
    private final boolean animated;
    /**
     * Pages and selection are the only mutable state. Every other field is fixed at construction.
     */
    private int pages;
    private final int iconRes;
    private boolean selected;
    private final String extension;
    private final String description;
    private final String mimeType;

    /**
     * A null base format, extension, description or MIME type fails at once in the Kotlin null
     * checks. Priority, quality and icon are stored unchecked.
     */
    public FormatDescriptor(FileTypeHandler baseFormat, int priority, boolean supportsMetadata, boolean lossy, int quality, boolean animated, int iconRes, String ext, String description, String mimeType) {
        Intrinsics.checkNotNullParameter(baseFormat, "baseFormat");
        Intrinsics.checkNotNullParameter(ext, "ext");
        Intrinsics.checkNotNullParameter(description, "description");
        Intrinsics.checkNotNullParameter(mimeType, "mimeType");
        this.baseFormat = baseFormat;
        this.priority = priority;
        this.supportsMetadata = supportsMetadata;
        this.lossy = lossy;
        this.quality = quality;
        this.animated = animated;
        this.iconRes = iconRes;
        this.extension = ext;
        this.description = description;
        this.mimeType = mimeType;
    }

    public final FileTypeHandler getBaseFormat() {
        return this.baseFormat;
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
        return this.priority;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    public final void setPages(int pages) {
        this.pages = pages;
    }
}
