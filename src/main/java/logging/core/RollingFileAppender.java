/*
 * Writes each formatted event, plus any stack trace, to one UTF-8 file in append mode, and tracks
 * the file's byte size itself. When the tracked size reaches maxFileSize after a write, rollOver
 * shifts the backups and reopens a fresh file. doAppend and close are synchronized, so writes and
 * rollover never interleave across threads. After close the writer is null, and later events are
 * dropped.
 */
package logging.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import app.lib.logging.spi.LoggingEvent;

/**
 * Appends to a file; past maxFileSize the file becomes file.1, file.1 becomes file.2 and so on up
 * to maxBackupIndex, and a new file starts.
 */
public class RollingFileAppender implements Appender {
    private final PatternLayout layout;
    private final File file;
    private final long maxFileSize;
    private final int maxBackupIndex;
    private final boolean immediateFlush;
    private Writer writer;
    /**
     * Starts at the existing file's length, so appending to a partly full file rolls over at the
     * right point.
     */
    private long size;

    public RollingFileAppender(PatternLayout layout, String fileName, long maxFileSize, int maxBackupIndex,
                               boolean immediateFlush) throws IOException {
        this.layout = layout;
        this.file = new File(fileName);
        this.maxFileSize = maxFileSize;
        this.maxBackupIndex = maxBackupIndex;
        this.immediateFlush = immediateFlush;
        open();
    }

    private void open() throws IOException {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        size = file.length();
        // Append mode keeps earlier content across restarts.
        writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
    }

    @Override
    public synchronized void doAppend(LoggingEvent event) {
        if (writer == null) {
            return;
        }
        StringBuilder text = new StringBuilder(layout.format(event));
        if (event.throwable != null) {
            java.io.StringWriter trace = new java.io.StringWriter();
            event.throwable.printStackTrace(new PrintWriter(trace));
            text.append(trace);
        }
        try {
            writer.write(text.toString());
            if (immediateFlush) {
                writer.flush();
            }
            // Counts bytes in UTF-8, the same encoding the writer uses, so a Chinese character
            // counts as 3. Because the check follows the write, a file can exceed maxFileSize by
            // up to one event.
            size += text.toString().getBytes(StandardCharsets.UTF_8).length;
            if (size >= maxFileSize) {
                rollOver();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void rollOver() throws IOException {
        writer.close();
        if (maxBackupIndex > 0) {
            // Trace with maxBackupIndex 3: file.3 is deleted, file.2 becomes file.3, file.1
            // becomes file.2, then file becomes file.1.
            new File(file.getPath() + "." + maxBackupIndex).delete();
            // Runs from the highest index down, so each rename's target has just been freed.
            for (int i = maxBackupIndex - 1; i >= 1; i--) {
                new File(file.getPath() + "." + i).renameTo(new File(file.getPath() + "." + (i + 1)));
            }
            file.renameTo(new File(file.getPath() + ".1"));
        } else {
            // With no backups kept, the full log is discarded and started again.
            file.delete();
        }
        // open reads the new length, normally 0, so the size count restarts.
        open();
    }

    @Override
    public synchronized void close() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A null writer marks the appender closed, so a second close does nothing and doAppend
            // returns early.
            writer = null;
        }
    }
}
