/*
 * Stand-in for the kernel pipe behind ParcelFileDescriptor.createPipe: Robolectric's own pipe is a
 * temporary file, whose reader can meet the end of input before the writer has written. This
 * shadow opens the two ends of a real pipe (java.nio's, through /proc/self/fd), so a reader of the
 * read end blocks until the writer has closed. Needs --add-opens java.base/sun.nio.ch (the pipe's
 * descriptors). Declared in robolectric.properties.
 */
package org.amnezia.vpn.host;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.channels.Pipe;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowPipeParcelFileDescriptor extends ShadowParcelFileDescriptor {
    @Implementation
    protected static ParcelFileDescriptor[] createPipe() throws IOException {
        Pipe pipe = Pipe.open();
        try (Pipe.SourceChannel source = pipe.source(); Pipe.SinkChannel sink = pipe.sink()) {
            return new ParcelFileDescriptor[] {
                ParcelFileDescriptor.open(end(source), ParcelFileDescriptor.MODE_READ_ONLY),
                ParcelFileDescriptor.open(end(sink), ParcelFileDescriptor.MODE_WRITE_ONLY)
            };
        }
    }

    private static File end(Object channel) throws IOException {
        try {
            Field descriptor = channel.getClass().getDeclaredField("fdVal");
            descriptor.setAccessible(true);
            return new File("/proc/self/fd/" + descriptor.getInt(channel));
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IOException("Pipe descriptor not reachable", e);
        }
    }
}
