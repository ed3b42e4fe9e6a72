/*
 * One WebSocket listener class serves two roles, chosen by mode. In mode 0 it drives the chat
 * room. It acts only while its socket is still ChatState.socket, changes the shared chat fields
 * under ChatState.lock and publishes a snapshot after each change. In mode 1 it relays a tunnel
 * stream: onOpen flushes the stream's queued frames, and each binary message is cut into packets
 * of at most 1300 bytes that are written back to the stream. Any nonzero mode gets the close and
 * failure handling, which ends the stream.
 */
package app.tunnel2;

import app.misc.CompatUtils;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONObject;
import kotlin.ResultKt;
import kotlin.collections.ArraysKt;
import kotlin.text.StringsKt;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

public final class ChatSocketListener extends WebSocketListener {
    // 0 drives the chat room; any other mode relays a tunnel stream
    public final int mode;
    /**
     * Holds the room code String in mode 0 and the TunnelStream in every other mode, as the casts
     * below require.
     */
    public final Object roomOrStream;
    /**
     * Holds the default self name String in mode 0 and the TunnelRelay in every other mode.
     */
    public final Object selfNameOrRelay;
    public ChatSocketListener(Object roomOrStream, int mode, Object selfNameOrRelay) { super();
        this.mode=mode;this.roomOrStream=roomOrStream;this.selfNameOrRelay=selfNameOrRelay;}

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        // Only mode 1 reacts to a completed close, by sending a FIN on the stream.
        switch (this.mode)
        {
            case 1:
                TunnelStream.sendFin((TunnelStream)this.roomOrStream);
                break;
            case 0:
           break;
            default:
                break;
        }
    }

    @Override
    public final void onClosing(WebSocket webSocket, int code, String reason) {
        switch (this.mode)
        {
            case 0:
            // The identity check makes a stale socket from an earlier room close without wiping
            // the state of the current one.
            synchronized (ChatState.lock) {
                if (ChatState.socket == webSocket) {
                    ChatState.socket = null;
                    // Close codes of 4000 and above mark an error; lower codes mark a plain
                    // disconnect. A blank reason is replaced by a fixed message.
                    ChatState.status = code >= 4000 ? "error" : "disconnected";
                    ChatState.statusMessage = StringsKt.isBlank(reason) ? "Sohbet odası bağlantısı kapandı." : reason;
                    ChatState.typingUsers.clear();
                    ChatState.publishState();
                }
            }
            break;
            default:
                // Echoes the peer's close code and reason to complete the close handshake, then
                // sends a FIN on the stream.
                webSocket.close(code, reason);
                TunnelStream.sendFin((TunnelStream)this.roomOrStream);
             break;
        }
    }

    @Override
    public final void onFailure(WebSocket webSocket, Throwable error, Response response) {
        switch (this.mode)
        {
            case 0:
                // Applies the same stale-socket check as onClosing. When the throwable has no
                // message, a fixed network-error text is used.
                synchronized(ChatState.lock){if(ChatState.socket==webSocket){ChatState.socket=null;ChatState.status="error";String cause=error.getMessage();
                    ChatState.statusMessage="Sohbet bağlantısı koptu: ".concat(cause==null?"Ağ hatası":cause);
                ChatState.typingUsers.clear();ChatState.publishState();}}break;
            default:
            {
                TunnelRelay relay=(TunnelRelay) this.selfNameOrRelay;
                // Only with the relay's shield on and a 403 reply is a shield event recorded. The
                // host comes from ipToHost, or else the formatted destination IP, and the label is
                // HTTPS for port 443 and TCP for any other port.
                if(relay.shieldEnabled&&response!=null&&response.code()==403){String host=(String)relay.ipToHost.get(((TunnelStream)this.roomOrStream).key.destAddress);if(host==null)host=CompatUtils.formatIpAddress(((TunnelStream)this.roomOrStream).key.destAddress);VpnStats.recordShieldEvent(host,((TunnelStream)this.roomOrStream).key.destPort,((TunnelStream)this.roomOrStream).key.destPort==443?"HTTPS":"TCP");}
                // finished is tested and set in one critical section, so only the first closer
                // sends the final packet. seq and ack are read in that same section.
                TunnelStream stream=(TunnelStream)this.roomOrStream;long seq;long ack;synchronized(stream.lock){if(stream.finished)return;stream.finished=true;seq=stream.localSeq;ack=stream.nextSeq;}
                // After the final packet with flag value 20 and an empty payload, the stream is
                // closed.
                stream.sendPacket(seq,ack,20,TunnelRelay.EMPTY);stream.close();}break;}
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        switch (this.mode)
        {
            case 0:
                break;
            case 1:
                byte[]data=bytes.toByteArray();
                // Empty frames are ignored. The rest refresh the stream's activity time and count
                // as received bytes.
                if(data.length==0)return;((TunnelStream)this.roomOrStream).lastActivityMs=System.currentTimeMillis();VpnStats.addRxBytes(data.length);
                // A 3000-byte frame gives chunks 0–1300, 1300–2600 and 2600–3000. localSeq
                // advances by each chunk length modulo 2^32 under the lock, so 0xFFFFFF00 plus
                // 1300 wraps to 1044. The loop stops part way if the stream finishes.
                for(int off=0;off<data.length;){int end=Math.min(off+1300,data.length);byte[]chunk=ArraysKt.copyOfRange(data,off,end);TunnelStream stream=(TunnelStream)this.roomOrStream;long seq;long ack;synchronized(stream.lock){if(stream.finished)return;seq=stream.localSeq;stream.localSeq=(seq+(long)chunk.length)&0xFFFFFFFFL;ack=stream.nextSeq;}((TunnelStream)this.roomOrStream).sendPacket(seq,ack,24,chunk);off=end;}
                 break;
            default:
                break;
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        switch (this.mode)
        {
            case 0:
            {JSONObject json;try{json=new JSONObject(text);}catch(Throwable failure){ResultKt.createFailure(failure);json=null;}if(json==null)return;
            // Messages from a socket that is no longer current are ignored. The switch on hashCode
            // is backed by an equals check in each case, so only the exact type strings match.
            synchronized(ChatState.lock){if(ChatState.socket!=webSocket)return;String type=json.optString("type");if(type==null)break;switch(type.hashCode()){
            case -858798729:
            {
                if(!type.equals("typing"))break;
                String sender=json.optString("senderName");
                // A typing event adds the sender to typingUsers or removes it. A blank sender
                // changes nothing and publishes nothing.
                boolean active=json.optBoolean("active",false);
                if(!StringsKt.isBlank(sender)){
                    if(active)ChatState.typingUsers.add(sender);else ChatState.typingUsers.remove(sender);
                    ChatState.publishState();
                }
                break;
            }
            case 106543953:
            {
                if(!type.equals("peers"))break;
                JSONArray peerList=json.optJSONArray("peers");
                // The peer list is replaced as a whole; a missing array becomes an empty one.
                ChatState.peers=peerList==null?new JSONArray():peerList;
                ChatState.publishState();
                break;
            }
            case 954925063:
            {
                if(!type.equals("message"))break;
                JSONObject msg=json.optJSONObject("message");
                if(msg==null)break;
                String sender=msg.optString("senderName");
                // A message from a sender clears that sender's typing indicator.
                if(!StringsKt.isBlank(sender))ChatState.typingUsers.remove(sender);
                ChatState.messages.add(msg);
                // keep only the latest 100 messages
                while(ChatState.messages.size()>100)ChatState.messages.remove(0);
                ChatState.publishState();
                break;
            }
            case 1233099618:
            {if(!type.equals("welcome"))break;ChatState.status="connected";ChatState.statusMessage=((String)this.roomOrStream).concat(" odasına bağlı");ChatState.roomCode=json.optString("room",(String)(this.roomOrStream));ChatState.selfId=json.optString("selfId");ChatState.selfName=json.optString("selfName",(String)(this.selfNameOrRelay));ChatState.hasPassword=json.optBoolean("hasPassword",false);JSONArray peerList=json.optJSONArray("peers");ChatState.peers=peerList==null?new JSONArray():peerList;ChatState.messages.clear();JSONArray history=json.optJSONArray("history");if(history!=null){int count=history.length();for(int i=0;i<count;i++){JSONObject item=history.optJSONObject(i);if(item!=null)ChatState.messages.add(item);}}ChatState.typingUsers.clear();ChatState.publishState();break;}
            default:
                break;}}break;}
            default:
                break;
        }
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        switch (this.mode)
        {
            // If the stream already finished, the socket is closed with 1000. Otherwise the stream
            // is marked flushing and its pending queue is drained in the same locked section. The
            // frames are then sent outside the lock in queue order, and each is counted as
            // transmitted bytes.
            case 1:
        {((TunnelStream)this.roomOrStream).lastActivityMs=System.currentTimeMillis();ArrayList queued=new ArrayList();TunnelStream stream=(TunnelStream)this.roomOrStream;synchronized(stream.lock){if(stream.finished){webSocket.close(1000,"Session closed");return;}stream.flushing=true;while(!stream.pending.isEmpty())queued.add(stream.pending.removeFirst());}
        // -1234567890 selects the default length: the rest of the array
        for(int i=0;i<queued.size();i++){byte[]frame=(byte[])queued.get(i);webSocket.send(ByteString.of(frame));VpnStats.addTxBytes(frame.length);}
        break;}
            case 0:
            break;
            default:
                break;
        }
    }
}
