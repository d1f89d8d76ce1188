/*
 * Stand-in for the tun device, which Robolectric lacks (its VpnService.Builder.establish gives
 * null): a shadow of VpnService.Builder whose establish opens a fresh temporary file as the
 * tunnel's descriptor. lastTunnel is that file, so a host can write into the tunnel as the device
 * would. Declared in robolectric.properties.
 */
package org.amnezia.vpn.host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    public static volatile File lastTunnel;

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File tunnel = File.createTempFile("tun", null);
        tunnel.deleteOnExit();
        lastTunnel = tunnel;
        return ParcelFileDescriptor.open(tunnel, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
