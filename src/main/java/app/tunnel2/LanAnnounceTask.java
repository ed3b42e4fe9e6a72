/*
 * Runnable that asks the LAN VPN service to announce a hosted game. It starts the service with the
 * host-announce action and extras for the game key, host port and note; the activity serves as the
 * Context.
 */
package app.tunnel2;

import android.content.Context;
import android.content.Intent;

import com.briberio.client.LanVpnService;
import com.briberio.client.MainActivity;

public final class LanAnnounceTask implements Runnable {

    public final MainActivity activity;
    public final String game;
    public final int hostPort;
    public final String hostNote;

    /**
     * hostPort comes first and gameKey is stored in game; swapping the two string arguments would
     * send the note as the game.
     */
    public LanAnnounceTask(int hostPort, MainActivity activity, String gameKey, String hostNote) {
        this.activity = activity;
        this.game = gameKey;
        this.hostPort = hostPort;
        this.hostNote = hostNote;
    }

    @Override
    public final void run() {
        Context context = this.activity;
        Intent intent = new Intent(context, LanVpnService.class);
        intent.setAction("com.briberio.client.LAN_ANNOUNCE_HOST");
        intent.putExtra("game", this.game);
        intent.putExtra("host_port", this.hostPort);
        intent.putExtra("host_note", this.hostNote);
        context.startService(intent);
    }
}
