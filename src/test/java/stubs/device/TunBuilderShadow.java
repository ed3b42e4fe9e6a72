package stubs.device;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Robolectric's side of the TUN stand-in: the Builder's string address methods need Android's
 * InetAddress.parseNumericAddress (missing on the JVM), and establish() gives no interface, so
 * here they only keep the chain going and establish() hands over TunDeviceStandIn.take().
 */
@Implements(VpnService.Builder.class)
public class TunBuilderShadow {
    @RealObject
    VpnService.Builder self;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return self;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return self;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return self;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        return TunDeviceStandIn.take();
    }
}
