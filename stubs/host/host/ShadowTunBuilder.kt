// Stand-in for the tunnel device, used by the start example and the tests only: Robolectric's
// VpnService.Builder.establish() returns null, so this shadow hands back a real file descriptor
// (/dev/null) and keeps the routes that the builder was given.
package host

import android.net.RouteInfo
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    protected fun establish(): ParcelFileDescriptor {
        routes = ReflectionHelpers.getField(builder, "mRoutes")
        // Never returns null, even without consent, whereas Android's establish returns null for
        // an unprepared app.
        return ParcelFileDescriptor.open(File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        var routes: List<RouteInfo> = emptyList()
    }
}
