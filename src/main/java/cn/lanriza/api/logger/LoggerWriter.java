/*
 * Writes finished log lines to standard output and/or a rolling file, either at once or through an
 * in-memory queue. write picks the path per call from properties.async(). asyncWrite queues bytes
 * and keeps a running byte count. A daemon scheduler, a shutdown hook, or a size threshold drains
 * the queue through syncWrite. syncWrite opens or rolls the file through openFile, which uses
 * renameFile, and then writes under lock. The queue, the count and the stream are shared across
 * threads.
 */
package cn.lanriza.api.logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class LoggerWriter {
    private final LoggerProperties properties = LoggerProperties.of();
    /**
     * Monitor for creating the queue, creating the directory, opening or rolling the file, and
     * each file write.
     */
    private final byte[] lock = new byte[0];
    private volatile ConcurrentLinkedQueue<byte[]> queue;
    /**
     * Bytes added to the queue and not yet written.
     */
    private final AtomicInteger size = new AtomicInteger(0);
    private volatile OutputStream stream;

    public static LoggerWriter of() {
        return new LoggerWriter();
    }

    public void write(byte[] logger) {
        if (properties.async()) {
            asyncWrite(logger);
        } else {
            syncWrite(logger);
        }
    }

    /**
     * The drain task polls until the queue is empty. The same task is scheduled on the timer,
     * registered as a shutdown hook so queued lines are written at JVM exit, and run inline when
     * the size threshold is reached.
     */
    void asyncWrite(final byte[] logger) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (byte[] logger = queue.poll(); logger != null; logger = queue.poll()) {
                    syncWrite(logger);
                    synchronized (size) {
                        size.set(size.get() - logger.length);
                    }
                }
            }
        };
        // Double-checked on the volatile queue so that only the first async write creates the
        // queue, the single daemon thread and the hook. The delay is read from properties at this
        // moment.
        if (queue == null) {
            synchronized (lock) {
                if (queue == null) {
                    queue = new ConcurrentLinkedQueue<byte[]>();
                    Executors.newScheduledThreadPool(1, new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable r) {
                            Thread thread = new Thread(r, "async-logger-writer-daemon-thread");
                            thread.setDaemon(true);
                            return thread;
                        }
                    }).scheduleWithFixedDelay(runnable, properties.asyncFrequency(), properties.asyncFrequency(), TimeUnit.MILLISECONDS);
                    Runtime.getRuntime().addShutdownHook(new Thread(runnable));
                }
            }
        }
        // 添加日志
        queue.add(logger);
        size.addAndGet(logger.length);
        // 数据超过指定大小写入文件
        if (size.get() >= properties.asyncSize()) {
            runnable.run();
        }
    }

    void createIfMissFilepath() {
        File path = new File(properties.filepath());
        if (!path.exists() || !path.isDirectory()) {
            synchronized (lock) {
                if (!path.exists() || !path.isDirectory()) {
                    boolean created = path.mkdirs();
                    if (!created) {
                        throw new IllegalStateException("Create log path " + path + " failed");
                    }
                }
            }
        }
    }

    /**
     * Shifts the history down from the highest suffix so that each file moves before its name is
     * taken. With fileHistory 20, i runs from 19 to 1, moving api.log.18 to .19 and so on down to
     * .0 to .1. api.log then becomes api.log.0.
     */
    void renameFile(File file) {
        String absolutePath = file.getAbsolutePath();
        int i = properties.fileHistory() - 1;
        for (; i > 0; i--) {
            File rename = new File(absolutePath + '.' + i);
            File exist = new File(absolutePath + '.' + (i - 1));
            if (exist.isFile() && exist.exists()) {
                exist.renameTo(rename);
            }
        }
        String file0 = absolutePath + '.' + 0;
        File rename = new File(file0);
        file.renameTo(rename);
    }

    void openFile() throws IOException {
        createIfMissFilepath();
        File file = new File(properties.filepath() + File.separator + properties.filename());
        // Checked again under lock so that only one thread rolls the file. Because the check runs
        // before each write, a file can end slightly larger than fileSize.
        if (file.length() > properties.fileSize()) { // 超过指定大小重命名文件
            synchronized (lock) {
                if (file.length() > properties.fileSize()) {
                    if (stream != null) {
                        stream.close();
                    }
                    renameFile(file);
                    // The file is closed before the rename, and reopened to append, so a file that
                    // could not be renamed keeps what it holds.
                    stream = new FileOutputStream(file, true);
                }
            }
        }
        // Opens lazily in append mode on the first file write, so lines already in an existing
        // file are kept.
        if (stream == null) {
            synchronized (lock) {
                if (stream == null) {
                    // 追加到已有的日志文件
                    stream = new FileOutputStream(file, true);
                }
            }
        }
    }

    /**
     * Console output happens even when file output is off. Any exception is printed to standard
     * error and not rethrown, so a failed write never reaches the caller. Holding the lock across
     * openFile and the write keeps lines from this writer's threads from interleaving or landing
     * in a file being rolled.
     */
    void syncWrite(final byte[] logger) {
        try {
            // console
            if (properties.consoleEnabled()) {
                System.out.write(logger);
            }
            // file
            if (!properties.fileEnabled()) {
                return;
            }
            synchronized (lock) {
                openFile();
                stream.write(logger);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
