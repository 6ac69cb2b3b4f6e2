/*
 * Static helpers shared across the app: naming and sizing recovered files, opening streams from
 * paths or content URIs, copying data into a pipe on a background thread, resolving theme
 * attributes, listing storage volumes, and showing tap-target tooltips. The tooltip helpers share
 * one static flag so that only one tooltip shows at a time. showTapTarget sets the flag and
 * TooltipCallback clears it when the tooltip is dismissed. UrlClickMovementMethod sends link taps
 * in a TextView through decodeUrl to a listener, instead of the default link handling.
 */
package app.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import app.notification.FileInfo;
import com.dorvivio.diskdiggerpro.R;
import app.thumbs.ThumbnailEntry;

import com.dorvivio.diskdiggerpro.DiskDiggerApplication;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public abstract class AppUtil {
    /**
     * Set by showTapTarget and cleared only by TooltipCallback.onTargetDismissed. A custom
     * callback that overrides that method must call super, or every later tooltip is suppressed.
     */
    private static boolean tooltipShowing;
    /**
     * Used when showTapTarget is given a null callback.
     */
    private static TooltipCallback defaultTooltipCallback = new TooltipCallback();

    static void setTooltipShowing(boolean value) {
        tooltipShowing = value;
    }

    /**
     * Package-level entry point so the nested UrlClickMovementMethod can decode link targets.
     */
    static String decodeUrl(String url) {
        return urlDecode(url);
    }

    /**
     * Decodes percent escapes and turns '+' into a space. UTF-8 is always supported, so in
     * practice the fallback that returns the input unchanged does not run.
     */
    private static String urlDecode(String input) {
        try {
            return URLDecoder.decode(input, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.d("Util", "URL decoding failed. String was: " + input);
            return input;
        }
    }

    /**
     * The boolean result of File.delete is not checked, so a file that cannot be deleted fails
     * silently. Exceptions are only printed.
     */
    public static void deleteFile(ThumbnailEntry file) {
        try {
            File f = new File(file.getPath());
            f.delete();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static CharSequence fromHtml(String source) {
        return HtmlCompat.fromHtml(source, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Example, with format flag bit 0x0100 set: path /sdcard/photo.jpg, offset 4096, extension JPG
     * gives photojpg.4096.jpg. With the bit clear, the whole path is sanitized into
     * -sdcard-photo.jpg.4096.jpg. If the sanitized path is empty or 100 characters or longer, the
     * result is just 4096.jpg.
     */
    public static String buildFileName(FileInfo fileInfo) {
        String recoveredFilePath;

        if (!isOnDiskImage(fileInfo)) {
            // Removing the dots keeps the original extension from looking like the real one.
            recoveredFilePath = new File(fileInfo.getPath()).getName().replace(".", "");
            if (!TextUtils.isEmpty(recoveredFilePath)) {
                recoveredFilePath += ".";
            }

            // Locale.ENGLISH keeps lowercasing independent of the device locale, for example the
            // Turkish dotless i.
            recoveredFilePath += fileInfo.getOffset() + "." + (fileInfo.getFormat().getExtension().toLowerCase(Locale.ENGLISH));

        } else {
            recoveredFilePath = sanitizeFileName(fileInfo.getPath());
            if ((recoveredFilePath.length() > 0) && (recoveredFilePath.length() < 100)) {
                recoveredFilePath += "." + Long.toString(fileInfo.getOffset()) + "." + (fileInfo.getFormat().getExtension().toLowerCase(Locale.ENGLISH));
            } else {
                recoveredFilePath = Long.toString(fileInfo.getOffset()) + "." + (fileInfo.getFormat().getExtension().toLowerCase(Locale.ENGLISH));
            }
        }

        return recoveredFilePath;
    }

    /**
     * Uses decimal units, dividing by 1000 at each step, and at most two decimals. For example,
     * 1500 gives 1.5 KB; 2,500,000 is divided to 2500, then to 2.5 MB; 5e12 gives 5 TB. Exactly
     * 1,000,000 stays on the KB branch as 1000 KB, and zero or negative counts also fall to KB.
     */
    public static String formatSize(long byteCount) {
        String result;
        DecimalFormat df = new DecimalFormat("#.##");
        double num = byteCount;
        if (num > 1000000)
        {
            num /= 1000;
            if (num > 1000000)
            {
                num /= 1000;
                if (num > 1000000)
                {
                    num /= 1000;
                    result = df.format(num / 1000) + " TB";
                } else {
                    result = df.format(num / 1000) + " GB";
                }
            } else {
                result = df.format(num / 1000) + " MB";
            }
        } else
            result = df.format((double)byteCount / 1000) + " KB";
        return result;
    }

    /**
     * FLAG_IMMUTABLE exists only from API 23, so older devices get no extra flag.
     */
    public static int getImmutableFlag() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PendingIntent.FLAG_IMMUTABLE;
        } else {
            return 0;
        }
    }

    /**
     * Returns null when the current theme lacks the attribute. References are followed to their
     * final value.
     */
    private static TypedValue resolveThemeAttribute(Context ctx, int attrRes) {
        TypedValue outValue = new TypedValue();
        if (!ctx.getTheme().resolveAttribute(attrRes, outValue, true))
            return null;
        return outValue;
    }

    public static int getThemeResourceId(Context ctx, int attrRes) {
        TypedValue tv = resolveThemeAttribute(ctx, attrRes);
        // Throws NullPointerException when the attribute is undefined. It returns 0 when the
        // attribute holds a literal rather than a resource.
        return tv.resourceId;
    }

    /**
     * Returns the paths of the storage volumes, found through reflection.
     */
    public static List<String> getStorageVolumes(Context context) {
        List<String> result = new ArrayList<>();
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        try {
            // getVolumePaths is not part of the public StorageManager API, so it is looked up by
            // name. Any failure is printed and leaves the list empty for the fallback below.
            Method getVolumePathsMethod = sm.getClass().getMethod("getVolumePaths");
            String[] paths = (String[]) getVolumePathsMethod.invoke(sm);
            if (paths != null && paths.length > 0) {
                result.addAll(Arrays.asList(paths));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Fall back to the primary external storage
        if ((result.size() == 0) && (Environment.getExternalStorageDirectory() != null)) {
            result.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        }

        return result;
    }

    /**
     * True when bit 0x0100 of the format flags is clear.
     */
    public static boolean isOnDiskImage(FileInfo file) {
        return ((file.getFormat().getFlags() & 0x0100) == 0);
    }

    /**
     * Paths with the content: scheme are opened through the application's ContentResolver, and
     * anything else as a plain file. The caller owns and must close the returned stream.
     */
    public static InputStream openInputStream(String path) throws FileNotFoundException {
        if (path.startsWith("content:")) {
            return DiskDiggerApplication.Companion.getInstance().getContentResolver().openInputStream(Uri.parse(path));
        } else {
            File f = new File(path);
            return new FileInputStream(f);
        }
    }

    /**
     * NUL characters are dropped, ':' becomes '.', and the other reserved characters become '-'.
     * For example, C:\dir/a?b becomes C.-dir-a-b.
     */
    public static String sanitizeFileName(String input) {
        return input.replace("\0", "").replace(":", ".").replace("/", "-").replace("\\", "-")
                .replace("?", "-").replace("<", "-").replace(">", "-").replace("|", "-").replace("*", "-");
    }

    /**
     * Returns the read end of a new pipe. A CopyThread fills the write end from input, up to
     * byteCount bytes, or the whole stream when byteCount is 0 or less. It then closes both input
     * and the write end, so the reader sees end of stream. The caller must close the returned
     * descriptor.
     */
    public static ParcelFileDescriptor pipeStream(InputStream input, long byteCount) throws IOException {
        final ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        new CopyThread(input, new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]), byteCount).start();
        return pipe[0];
    }

    public static void showTapTarget(Activity activity, View view, int titleResource, int descResource, TooltipCallback callback) {

        if (tooltipShowing) {
            return;
        }

        // The flag is set before the view is shown, so a second call made before dismissal returns
        // early.
        tooltipShowing = true;

        TapTarget target = TapTarget.forView(view,
                activity.getString(titleResource), activity.getString(descResource))
                .targetCircleColor(R.color.color)
                .outerCircleColor(R.color.color).outerCircleAlpha(0.9f).titleTextColorInt(android.graphics.Color.WHITE)
                .textColorInt(android.graphics.Color.WHITE).descriptionTextAlpha(1f).cancelable(true).transparentTarget(true);

        // The default callback is used when none is given, so the flag is still cleared on
        // dismissal.
        TapTargetView.showFor(activity, target, (callback != null) ? callback : defaultTooltipCallback);
    }

    /**
     * Adds a blank view to the overlay with the target view's size and window position, and points
     * the tooltip at it. The blank view is removed when the tooltip is dismissed. For example, a
     * view at window (300, 500) and an overlay at (0, 200) give margins of 300 and 300. The target
     * view must already be laid out, or its width and height are 0.
     */
    public static void showTapTargetOverlay(Activity activity, FrameLayout overlay, View view, int titleResource, int descResource) {
        final View overlayView = new View(view.getContext());

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(view.getWidth(), view.getHeight());
        int[] location = new int[2];
        view.getLocationInWindow(location);
        int[] overlayLocation = new int[2];
        overlay.getLocationInWindow(overlayLocation);
        params.leftMargin = location[0] - overlayLocation[0];
        params.topMargin = location[1] - overlayLocation[1];
        overlay.addView(overlayView);
        overlayView.setLayoutParams(params);
        showTapTarget(activity, overlayView, titleResource, descResource, new TooltipCallback() {
            @Override
            public void onTargetDismissed(TapTargetView target, boolean targetClicked) {
                // super runs first, so the shared flag is cleared even if removing the view fails.
                super.onTargetDismissed(target, targetClicked);
                overlay.removeView(overlayView);
            }
        });
    }

    /**
     * Accepts null and swallows any exception thrown by close.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception ignored) {
            // ignore Exception
        }
    }

    /**
     * A tap on the outer circle dismisses the tooltip without counting as a target click. Every
     * dismissal clears the shared flag.
     */
    public static class TooltipCallback extends TapTargetView.Listener {
        @Override
        public void onOuterCircleClick(TapTargetView target) {
            target.dismiss(false);
        }

        @Override
        public void onTargetDismissed(TapTargetView target, boolean targetClicked) {
            setTooltipShowing(false);
        }
    }

    /**
     * A thread that copies the content of an InputStream into an OutputStream.
     * The InputStream and OutputStream are automatically closed when the copy completes.
     */
    private static class CopyThread extends Thread {
        CopyThread(InputStream in, OutputStream out, long numBytesToRead) {
            mIn = in;
            mOut = out;
            this.numBytesToRead = numBytesToRead;
        }

        @Override
        public void run() {
            // A numBytesToRead of 0 or less means no limit. The last write is cut at the limit, so
            // output never exceeds it.
            byte[] buf = new byte[4096];
            int len;
            long totalCount = 0;
            try {
                // read returns -1 at end of stream, and the 4096-byte buffer keeps it from
                // returning 0, so the loop ends at end of input.
                while ((len = mIn.read(buf)) > 0) {
                    // Example with a limit of 10000: reads of 4096 and 4096 pass unchanged, and a
                    // third read of 4096 is cut to 1808, bringing the total to 10000. The cast to
                    // int cannot overflow because the minimum is at most len.
                    if (numBytesToRead > 0) len = (int) Math.min(len, numBytesToRead - totalCount);
                    mOut.write(buf, 0, len);
                    totalCount += len;
                    // Stop writing once the limit has been passed
                    if ((numBytesToRead > 0) && (totalCount >= numBytesToRead)) {
                        break;
                    }
                }
                // Flushes before the finally block closes the streams, so buffered bytes reach the
                // pipe.
                mOut.flush();
            } catch (IOException e) {
                Log.e("Util", "Error writing to pipe.", e);
            } finally {
                // Both streams are closed on success and on error. Closing the write end lets the
                // reader finish.
                closeQuietly(mIn);
                closeQuietly(mOut);
            }
        }

        private InputStream mIn;
        private OutputStream mOut;
        long numBytesToRead;
    }

    // Passes the decoded URL of a clicked link to a listener.
    public static class UrlClickMovementMethod extends LinkMovementMethod {
        /**
         * Called without a null check, so the listener must not be null.
         */
        private OnUrlClickListener listener;

        public interface OnUrlClickListener {
            void onUrlClick(String url);
        }

        public UrlClickMovementMethod(OnUrlClickListener listener) {
            this.listener = listener;
        }

        /**
         * Only ACTION_UP over a URLSpan is handled here. The touch point is moved from view
         * coordinates into text layout coordinates by removing padding and adding scroll, then
         * mapped to a character offset. The first link at that offset is decoded and given to the
         * listener, and the event is consumed, so LinkMovementMethod does not open the link
         * itself. All other events go to LinkMovementMethod.
         */
        @Override
        public boolean onTouchEvent(TextView widget,
                                    Spannable buffer, MotionEvent event) {
            boolean result = false;

            int action = event.getAction();

            if (action == MotionEvent.ACTION_UP) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                // Gives the character offset nearest to x on that line, even when the tap lies
                // past the end of the text.
                int off = layout.getOffsetForHorizontal(line, x);

                URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);

                if (link.length != 0) {
                    String url = AppUtil.decodeUrl(link[0].getURL());
                    listener.onUrlClick(url);
                    result = true;
                }
            }

            if (!result) {
                result = super.onTouchEvent(widget, buffer, event);
            }

            return result;
        }
    }
}
