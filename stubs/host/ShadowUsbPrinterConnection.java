// Stand-in for a USB ticket printer's bulk OUT pipe: a Robolectric shadow of UsbDeviceConnection
// that keeps every byte the app sends with bulkTransfer. Robolectric's own shadow keeps them in a
// 1024-byte pipe of the connection the app opened, which a run can't reach, so a longer ticket
// would block. Active when named in robolectric.properties (shadows=) or @Config(shadows = ...).
package stubs.host;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbPrinterConnection extends ShadowUsbDeviceConnection {

    static final ByteArrayOutputStream RECEIVED = new ByteArrayOutputStream();

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() != UsbConstants.USB_DIR_OUT) {
            return 0;
        }
        synchronized (RECEIVED) {
            RECEIVED.write(buffer, offset, length);
        }
        return length;
    }
}
