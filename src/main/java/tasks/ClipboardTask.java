package tasks;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.briberio.client.MainActivity;

import java.util.concurrent.CountDownLatch;

import kotlin.jvm.internal.Ref;

/**
 * Reads the clipboard's first item as text into the given reference on the UI thread, then
 * releases the waiting bridge call. An empty or unreadable clipboard leaves the reference as it is.
 */
public final class ClipboardTask implements Runnable {

    public final MainActivity activity;
    public final Ref.ObjectRef<String> text;
    public final CountDownLatch latch;
    /** The caller's task kind (2: the clipboard read); this class has that kind only. */
    public final int kind;

    public ClipboardTask(MainActivity activity, Ref.ObjectRef<String> text, CountDownLatch latch, int kind) {
        this.activity = activity;
        this.text = text;
        this.latch = latch;
        this.kind = kind;
    }

    @Override
    public final void run() {
        try {
            Object systemService = this.activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (systemService instanceof ClipboardManager) {
                ClipData clip = ((ClipboardManager) systemService).getPrimaryClip();
                if (clip != null && clip.getItemCount() > 0) {
                    CharSequence value = clip.getItemAt(0).coerceToText(this.activity);
                    if (value != null) {
                        this.text.element = value.toString();
                    }
                }
            }
        } catch (Exception exception) {
            // clipboard unavailable; the text stays empty
        } finally {
            this.latch.countDown();
        }
    }
}
