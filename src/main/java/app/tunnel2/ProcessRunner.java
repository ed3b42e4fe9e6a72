/*
 * Tracks a running child process with its worker thread, a shared running flag and a log file, and
 * stop tears all of them down in a fixed order. It also holds two static lists of IPv4 address
 * strings and a volatile foreground flag read across threads.
 */
package app.tunnel2;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Owns a child process together with its worker thread and a file that is deleted when stopped.
 */
public final class ProcessRunner {
    /**
     * volatile makes a write on one thread visible to readers on other threads without locking.
     */
    public static volatile boolean inForeground = true;

    public static final List primaryHosts = kotlin.collections.CollectionsKt.listOf(new String[]{"104.16.231.132", "104.16.230.132", "104.16.132.229", "104.18.2.161"});
    public static final List fallbackHosts = kotlin.collections.CollectionsKt.listOf(new String[]{"162.159.135.42", "104.18.20.1", "141.101.120.15", "188.114.96.3", "188.114.97.3", "104.21.80.1", "172.67.182.38"});

    public Process process;
    public final File accessLog;
    public final AtomicBoolean running;
    public Thread thread;

    public ProcessRunner(Process process, File accessLog, AtomicBoolean running, Thread thread)
    {
        this.process = process;
        this.accessLog = accessLog;
        this.running = running;
        this.thread = thread;
    }

    /**
     * The flag is cleared first so the worker can see it, then the thread is interrupted. The
     * process is destroyed, forcibly if it is still alive, and the file is deleted. Nulling the
     * fields makes a second call skip the thread and the process.
     */
    public final void stop() {
        File file = accessLog;
        running.set(false);
        Thread thread = this.thread;
        if (thread != null) {
            thread.interrupt();
        }
        this.thread = null;
        Process process = this.process;
        this.process = null;
        if (process != null) {
            try {
                process.destroy();
                // isAlive is checked right after destroy, so a process that has not exited yet is
                // killed forcibly.
                if (process.isAlive()) {
                    process.destroyForcibly();
                }
            } catch (Exception e) {
            }
        }
        try {
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
        }
    }
}
