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
    public final Object owner;
    public final Object state;
    public ChatSocketListener(Object owner, int mode, Object state) { super();
        this.mode=mode;this.owner=owner;this.state=state;}

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        switch (this.mode)
        {
            case 1:
                TunnelStream.sendFin((TunnelStream)this.owner);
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
            synchronized (ChatState.lock) {
                if (ChatState.socket == webSocket) {
                    ChatState.socket = null;
                    ChatState.status = code >= 4000 ? "error" : "disconnected";
                    ChatState.statusMessage = StringsKt.isBlank(reason) ? "Sohbet odası bağlantısı kapandı." : reason;
                    ChatState.typingUsers.clear();
                    ChatState.publishState();
                }
            }
            break;
            default:
                webSocket.close(code, reason);
                TunnelStream.sendFin((TunnelStream)this.owner);
             break;
        }
    }

    @Override
    public final void onFailure(WebSocket webSocket, Throwable error, Response response) {
        switch (this.mode)
        {
            case 0:
                synchronized(ChatState.lock){if(ChatState.socket==webSocket){ChatState.socket=null;ChatState.status="error";String ms=error.getMessage();
                    ChatState.statusMessage="Sohbet bağlantısı koptu: ".concat(ms==null?"Ağ hatası":ms);
                ChatState.typingUsers.clear();ChatState.publishState();}}break;
            default:
            {
                TunnelRelay r=(TunnelRelay) this.state;
                if(r.shieldEnabled&&response!=null&&response.code()==403){String d2=(String)r.ipToHost.get(((TunnelStream)this.owner).key.destAddress);if(d2==null)d2=CompatUtils.formatIpAddress(((TunnelStream)this.owner).key.destAddress);VpnStats.recordShieldEvent(d2,((TunnelStream)this.owner).key.destPort,((TunnelStream)this.owner).key.destPort==443?"HTTPS":"TCP");}
                TunnelStream d=(TunnelStream)this.owner;long s;long a2;synchronized(d.lock){if(d.finished)return;d.finished=true;s=d.localSeq;a2=d.nextSeq;}
                d.sendPacket(s,a2,20,TunnelRelay.EMPTY);d.close();}break;}
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        switch (this.mode)
        {
            case 0:
                break;
            case 1:
                byte[]data=bytes.toByteArray();
                if(data.length==0)return;((TunnelStream)this.owner).lastActivityMs=System.currentTimeMillis();VpnStats.addRxBytes(data.length);
                for(int off=0;off<data.length;){int end=Math.min(off+1300,data.length);byte[]c=ArraysKt.copyOfRange(data,off,end);TunnelStream s=(TunnelStream)this.owner;long seq;long ack;synchronized(s.lock){if(s.finished)return;seq=s.localSeq;s.localSeq=(seq+(long)c.length)&0xFFFFFFFFL;ack=s.nextSeq;}((TunnelStream)this.owner).sendPacket(seq,ack,24,c);off=end;}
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
            {JSONObject p;try{p=new JSONObject(text);}catch(Throwable t){ResultKt.createFailure(t);p=null;}if(p==null)return;
            synchronized(ChatState.lock){if(ChatState.socket!=webSocket)return;String t=p.optString("type");if(t==null)break;switch(t.hashCode()){
            case -858798729:
            {
                if(!t.equals("typing"))break;
                String sender=p.optString("senderName");
                boolean active=p.optBoolean("active",false);
                if(!StringsKt.isBlank(sender)){
                    if(active)ChatState.typingUsers.add(sender);else ChatState.typingUsers.remove(sender);
                    ChatState.publishState();
                }
                break;
            }
            case 106543953:
            {
                if(!t.equals("peers"))break;
                JSONArray pe=p.optJSONArray("peers");
                ChatState.peers=pe==null?new JSONArray():pe;
                ChatState.publishState();
                break;
            }
            case 954925063:
            {
                if(!t.equals("message"))break;
                JSONObject msg=p.optJSONObject("message");
                if(msg==null)break;
                String sender=msg.optString("senderName");
                if(!StringsKt.isBlank(sender))ChatState.typingUsers.remove(sender);
                ChatState.messages.add(msg);
                // keep only the latest 100 messages
                while(ChatState.messages.size()>100)ChatState.messages.remove(0);
                ChatState.publishState();
                break;
            }
            case 1233099618:
            {if(!t.equals("welcome"))break;ChatState.status="connected";ChatState.statusMessage=((String)this.owner).concat(" odasına bağlı");ChatState.roomCode=p.optString("room",(String)(this.owner));ChatState.selfId=p.optString("selfId");ChatState.selfName=p.optString("selfName",(String)(this.state));ChatState.hasPassword=p.optBoolean("hasPassword",false);JSONArray pe=p.optJSONArray("peers");ChatState.peers=pe==null?new JSONArray():pe;ChatState.messages.clear();JSONArray h=p.optJSONArray("history");if(h!=null){int n=h.length();for(int i=0;i<n;i++){JSONObject m=h.optJSONObject(i);if(m!=null)ChatState.messages.add(m);}}ChatState.typingUsers.clear();ChatState.publishState();break;}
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
            case 1:
        {((TunnelStream)this.owner).lastActivityMs=System.currentTimeMillis();ArrayList b=new ArrayList();TunnelStream s=(TunnelStream)this.owner;synchronized(s.lock){if(s.finished){webSocket.close(1000,"Session closed");return;}s.flushing=true;while(!s.pending.isEmpty())b.add(s.pending.removeFirst());}
        // -1234567890 selects the default length: the rest of the array
        for(int i=0;i<b.size();i++){byte[]p=(byte[])b.get(i);webSocket.send(ByteString.of(p));VpnStats.addTxBytes(p.length);}
        break;}
            case 0:
            break;
            default:
                break;
        }
    }
}
