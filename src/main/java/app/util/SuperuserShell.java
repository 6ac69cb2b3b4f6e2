/*
 * Runs a root helper process and talks to it over its standard input and output with
 * newline-terminated text commands. startDaemon has to run first. It writes the helper binary for
 * the device's primary ABI into the app's files directory, starts it with su, and keeps the
 * process and its streams in static fields that every other method shares. openFile then selects a
 * device, querySize returns its length and readData copies raw bytes from an offset. Replies are
 * awaited by polling the reader's ready() until a timeout, after which an IOException is thrown.
 */
package app.util;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

public final class SuperuserShell {

    /**
     * Single shared instance; the process and streams are static, so all callers talk to the same
     * helper.
     */
    public static final SuperuserShell instance = new SuperuserShell();
    private static Process process;
    private static DataOutputStream writer;
    private static BufferedReader reader;

    private SuperuserShell() {}

    /**
     * Asks the helper to exit; any failure, including no helper having been started yet, is
     * swallowed.
     */
    public final void shutdown() {
        try {
            DataOutputStream dataOutputStream = writer;

            Intrinsics.checkNotNull(dataOutputStream);
            dataOutputStream.writeBytes("exit\n");
            DataOutputStream dataOutputStream2 = writer;
            Intrinsics.checkNotNull(dataOutputStream2);
            dataOutputStream2.flush();
        } catch (Exception e) {
        }
    }

    /**
     * Sends size and expects one line back: a decimal byte count, or a line starting with error
     * whose text becomes the IOException message.
     */
    public final long querySize() throws IOException, InterruptedException {
        DataOutputStream dataOutputStream = writer;
        Intrinsics.checkNotNull(dataOutputStream);

        dataOutputStream.writeBytes("size\n");
        DataOutputStream dataOutputStream2 = writer;
        Intrinsics.checkNotNull(dataOutputStream2);
        dataOutputStream2.flush();

        // Polls every 50 ms; the counter runs 0 through 21 before giving up, so the wait is at
        // most 22 sleeps, about 1.1 seconds.
        int i = 0;
        while (true) {
            BufferedReader bufferedReader = reader;
            Intrinsics.checkNotNull(bufferedReader);
            if (bufferedReader.ready()) {
                break;
            }
            Thread.sleep(50);
            int next = i + 1;
            if (i <= 20) {
                i = next;
            } else {
                break;
            }
        }
        BufferedReader bufferedReader2 = reader;
        Intrinsics.checkNotNull(bufferedReader2);
        if (bufferedReader2.ready()) {
            BufferedReader bufferedReader3 = reader;
            Intrinsics.checkNotNull(bufferedReader3);

            String readLine = bufferedReader3.readLine();
            Intrinsics.checkNotNull(readLine);

            if (StringsKt.startsWith(readLine, "error", false)) {
                throw new IOException(readLine);
            }
            // A reply that is neither an error nor a number makes parseLong throw
            // NumberFormatException.
            return Long.parseLong(readLine);
        }
        throw new IOException("Failed to get size.");
    }

    public final void startDaemon(Context context) throws IOException, InterruptedException {
        Intrinsics.checkNotNullParameter(context, "context");

        // A running daemon is told to exit, and its process ended with its streams, before a new
        // one replaces it.
        if (process != null) {
            shutdown();
            process.destroy();
        }

        // Copy the daemon binary for this ABI out of the assets and run it as root.
        InputStream open = context.getAssets().open(Build.SUPPORTED_ABIS[0] + "/diskdiggerd");
        Intrinsics.checkNotNullExpressionValue(open, "open(...)");
        byte[] bArr = new byte[open.available()];
        open.read(bArr);
        open.close();

        context.getFilesDir().mkdirs();
        // Any earlier copy at this path is deleted before the fresh bytes are written to a new
        // file.
        String path = context.getFilesDir() + "/diskdiggerd";
        File file = new File(path);
        try {
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        file.createNewFile();
        FileOutputStream fileOutputStream = new FileOutputStream(file, false);
        fileOutputStream.write(bArr);
        fileOutputStream.flush();
        fileOutputStream.close();

        // The copied file must be made executable, and chmod must finish, before su runs it.
        Runtime.getRuntime().exec("chmod 777 " + path).waitFor();
        // The helper runs as root through su -c; reader and writer wrap its output and input.
        process = Runtime.getRuntime().exec("su -c " + path);
        Process process2 = process;
        Intrinsics.checkNotNull(process2);
        InputStream inputStream = process2.getInputStream();
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        reader = new BufferedReader(inputStreamReader);
        Process process3 = process;
        Intrinsics.checkNotNull(process3);
        OutputStream outputStream = process3.getOutputStream();
        writer = new DataOutputStream(outputStream);

        // Waits for the helper's first line for at most 152 sleeps of 100 ms, about 15.2 seconds.
        int i = 0;
        while (true) {
            BufferedReader bufferedReader = reader;
            Intrinsics.checkNotNull(bufferedReader);
            if (bufferedReader.ready()) {
                break;
            }
            Thread.sleep(100);
            int next = i + 1;
            if (i <= 150) {
                i = next;
            } else {
                break;
            }
        }
        BufferedReader bufferedReader2 = reader;
        Intrinsics.checkNotNull(bufferedReader2);
        if (bufferedReader2.ready()) {
            BufferedReader bufferedReader3 = reader;
            Intrinsics.checkNotNull(bufferedReader3);
            // The first line only signals that the helper is up; its text is discarded.
            bufferedReader3.readLine();
            return;
        }
        throw new IOException("Superuser process failed to launch.");
    }

    /**
     * Sends open followed by the path on its own line. A reply starting with success returns true,
     * and any other reply is thrown as an IOException carrying that text. No reply within about
     * 1.1 seconds also throws, so false is never returned.
     */
    public final boolean openFile(String fileName) throws IOException, InterruptedException {
        Intrinsics.checkNotNullParameter(fileName, "fileName");

        DataOutputStream dataOutputStream = writer;
        Intrinsics.checkNotNull(dataOutputStream);

        dataOutputStream.writeBytes("open\n");
        DataOutputStream dataOutputStream2 = writer;
        Intrinsics.checkNotNull(dataOutputStream2);

        dataOutputStream2.writeBytes(fileName + "\n");
        DataOutputStream dataOutputStream3 = writer;
        Intrinsics.checkNotNull(dataOutputStream3);
        dataOutputStream3.flush();

        int i = 0;
        while (true) {
            BufferedReader bufferedReader = reader;
            Intrinsics.checkNotNull(bufferedReader);
            if (bufferedReader.ready()) {
                break;
            }
            Thread.sleep(50);
            int next = i + 1;
            if (i <= 20) {
                i = next;
            } else {
                break;
            }
        }
        BufferedReader bufferedReader2 = reader;
        Intrinsics.checkNotNull(bufferedReader2);
        if (bufferedReader2.ready()) {
            BufferedReader bufferedReader3 = reader;
            Intrinsics.checkNotNull(bufferedReader3);
            String readLine = bufferedReader3.readLine();
            Intrinsics.checkNotNull(readLine);
            if (StringsKt.startsWith(readLine, "success", false)) {
                return true;
            }
            throw new IOException(readLine);
        }
        throw new IOException("Failed to open " + fileName);
    }

    /**
     * Sends read, the offset and the length, one per line, then blocks until length raw bytes have
     * arrived at bufferOffset; no timeout applies here.
     */
    public final void readData(long offset, byte[] buffer, int bufferOffset, int length) throws IOException {
        DataOutputStream dataOutputStream = writer;
        Intrinsics.checkNotNull(dataOutputStream);
        dataOutputStream.writeBytes("read\n");
        DataOutputStream dataOutputStream2 = writer;
        Intrinsics.checkNotNull(dataOutputStream2);
        dataOutputStream2.writeBytes(offset + "\n");
        DataOutputStream dataOutputStream3 = writer;
        Intrinsics.checkNotNull(dataOutputStream3);
        dataOutputStream3.writeBytes(length + "\n");
        DataOutputStream dataOutputStream4 = writer;
        Intrinsics.checkNotNull(dataOutputStream4);
        dataOutputStream4.flush();

        // The daemon answers with raw bytes on its standard output.
        int remaining = length;
        while (remaining > 0) {
            Process process2 = process;
            Intrinsics.checkNotNull(process2);
            // Bytes are read straight from the process stream, not through the line reader, and
            // may arrive in several chunks; end of stream before length bytes throws.
            int read = process2.getInputStream().read(buffer, bufferOffset, remaining);
            if (read < 0) {
                throw new IOException("Failed to read data.");
            }
            bufferOffset += read;
            remaining -= read;
        }
    }
}
