/*
 * Runnable that hands the APK file to MainActivity.installApk when run, whatever the mode. It
 * carries the activity and the file so the call can be posted to another thread.
 */
package app.tunnel2;

import com.briberio.client.MainActivity;

import java.io.File;

/**
 * Calls installApk on the file. Every mode does the same thing.
 */
public final class InstallApkTask implements Runnable {

    public final int mode;
    public final MainActivity activity;
    public final File file;

    public InstallApkTask(MainActivity activity, File file, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.file = file;
    }

    @Override
    public final void run() {
        File file = this.file;
        MainActivity activity = this.activity;
        switch (this.mode) {
            case 0: {
                activity.installApk(file);
                return;
            }
        }
        activity.installApk(file);
    }
}
