/*
 * Draws the shared preview bitmap from FileTypeHandler, or a placeholder decoded once at
 * construction, scaled to fit inside the view with its aspect ratio kept and centred. Drawing
 * holds the lock of the array returned by getTempStaticBytes, so it is serialized with any other
 * code that locks that same array.
 */
package com.dorvivio.diskdiggerpro.views;

import filetype.FileTypeHandler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.dorvivio.diskdiggerpro.R;

import kotlin.jvm.internal.Intrinsics;

/**
 * Draws the current preview bitmap scaled to fit the view, or a placeholder image.
 */
public final class ImagePreviewView extends View {
    private final Paint paint;
    private final Rect bounds;
    /**
     * Decoded from resources once in the constructor and drawn whenever there is no usable
     * preview.
     */
    private final Bitmap placeholder;

    public ImagePreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(attrs, "attrs");

        paint = new Paint();
        bounds = new Rect();
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.previewPlaceholder);
        Intrinsics.checkNotNullExpressionValue(bitmap, "decodeResource(...)");
        placeholder = bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap image;
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);

        // In a layout editor nothing is drawn beyond the base view.
        if (this.isInEditMode()) {
            return;
        }

        image = placeholder;
        byte[] staticBytes = FileTypeHandler.getTempStaticBytes();
        Intrinsics.checkNotNullExpressionValue(staticBytes, "getTempStaticBytes(...)");
        synchronized (staticBytes) {
            try {
                // The preview is used only if it exists, is not recycled and has a positive width
                // and height; if any check fails, the placeholder stays.
                if (FileTypeHandler.getPreviewBitmap() != null) {
                    Bitmap bitmap = FileTypeHandler.getPreviewBitmap();
                    Intrinsics.checkNotNull(bitmap);
                    if (!bitmap.isRecycled()) {
                        Bitmap bitmap2 = FileTypeHandler.getPreviewBitmap();
                        Intrinsics.checkNotNull(bitmap2);
                        if (bitmap2.getWidth() > 0) {
                            Bitmap bitmap3 = FileTypeHandler.getPreviewBitmap();
                            Intrinsics.checkNotNull(bitmap3);
                            if (bitmap3.getHeight() > 0) {
                                image = FileTypeHandler.getPreviewBitmap();
                                Intrinsics.checkNotNull(image);
                            }
                        }
                    }
                }

                float imageRatio = (float) image.getWidth() / image.getHeight();
                float viewRatio = (float) this.getWidth() / this.getHeight();

                int drawWidth, drawHeight;
                // A view that is relatively wider than the image is filled in height, otherwise in
                // width. Example: a 400x300 view and an 800x400 image give ratios 1.33 and 2.0, so
                // the image is drawn at 400x200.
                if (viewRatio >= imageRatio) {
                    drawHeight = this.getHeight();
                    drawWidth = (int) (drawHeight * imageRatio);
                } else {
                    drawWidth = this.getWidth();
                    drawHeight = (int) (drawWidth / imageRatio);
                }

                // Centres the scaled image; for the example above the bounds are 0, 50, 400, 250.
                bounds.set(
                    this.getWidth() / 2 - drawWidth / 2,
                    this.getHeight() / 2 - drawHeight / 2,
                    this.getWidth() / 2 - drawWidth / 2 + drawWidth,
                    this.getHeight() / 2 - drawHeight / 2 + drawHeight
                );

                // A null source rect draws the whole bitmap, scaled into bounds.
                canvas.drawBitmap(image, (Rect) null, bounds, paint);
            } catch (Exception e) {
                // Any exception while drawing is printed instead of propagating out of onDraw.
                e.printStackTrace();
            }
        }
    }
}
