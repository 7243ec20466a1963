// Stand-ins for a USB and a Bluetooth ticket printer, played by Robolectric's own shadows: a
// printer-class USB device attached to the UsbManager (its bytes kept by
// ShadowUsbPrinterConnection), and a bonded Bluetooth device whose socket's 1024-byte pipe is
// drained while the app writes, so a run can read the ticket that reached either printer.
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class Printers {

    private static final UUID SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final ByteArrayOutputStream BLUETOOTH = new ByteArrayOutputStream();
    private static volatile Thread drain;

    private Printers() {
    }

    /**
     * Attaches a USB printer (device class 0, interface 0 of the printer class with a bulk OUT and
     * a bulk IN endpoint, vendor 0x0483) with this product name, permission granted.
     */
    public static UsbDevice attachUsbPrinter(String productName) {
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface printer = new UsbInterface(0, 0, "Printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printer.setEndpoints(new Parcelable[] {out, in});
        return attachUsbDevice("/dev/bus/usb/001/002", 0x0483, productName, printer);
    }

    /**
     * Attaches a USB barcode scanner (interface 0 of the HID class with one interrupt IN endpoint,
     * no way to print) at this device path, permission granted.
     */
    public static UsbDevice attachUsbScanner(String path) {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10);
        UsbInterface scanner = new UsbInterface(0, 0, "Scanner", UsbConstants.USB_CLASS_HID, 1, 1);
        scanner.setEndpoints(new Parcelable[] {in});
        return attachUsbDevice(path, 0x0C2E, "Scanner", scanner);
    }

    private static UsbDevice attachUsbDevice(String path, int vendorId, String productName, UsbInterface usbInterface) {
        UsbConfiguration configuration = new UsbConfiguration(1, usbInterface.getName(), 0xC0, 50);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        UsbDevice device = new UsbDevice.Builder(path, vendorId, 0x5720, 0, 0, 0,
                "POS", productName, "1.0", new UsbConfiguration[] {configuration}, "P0001",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "P0001";
                    }
                });
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** Turns Bluetooth on with one bonded printer of this name, and drains what the app writes to it. */
    public static BluetoothDevice bondBluetoothPrinter(String name) throws IOException {
        return bondBluetoothPrinter(name, "00:11:22:33:44:55");
    }

    /**
     * Turns Bluetooth on and bonds one more printer of this name and address, and drains what the
     * app writes to it from now on.
     */
    public static BluetoothDevice bondBluetoothPrinter(String name, String address) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(Collections.singletonList(device));
        if (adapter.getBondedDevices() != null) {
            bonded.addAll(adapter.getBondedDevices());
        }
        shadowOf(adapter).setBondedDevices(bonded);
        // Robolectric hands every caller the same socket until it is reset: a new one for this
        // printer, the one the app writes to when it next connects.
        ShadowBluetoothDevice.reset();
        final InputStream sink = shadowOf(device.createRfcommSocketToServiceRecord(SPP)).getOutputStreamSink();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[1024];
                try {
                    while (drain == Thread.currentThread()) {
                        // Reading only what is there: a blocking read fails once a writer thread ends.
                        int n = Math.min(sink.available(), buffer.length);
                        if (n > 0) {
                            n = sink.read(buffer, 0, n);
                            synchronized (BLUETOOTH) {
                                BLUETOOTH.write(buffer, 0, n);
                            }
                        } else {
                            Thread.sleep(5);
                        }
                    }
                } catch (IOException | InterruptedException e) {
                    // the socket is gone
                }
            }
        }, "bluetooth-printer");
        thread.setDaemon(true);
        drain = thread;
        thread.start();
        return device;
    }

    /** Switches the last bonded printer off: what the app writes to it fails from now on. */
    public static void switchOffBluetoothPrinter(BluetoothDevice device) throws IOException {
        shadowOf(device.createRfcommSocketToServiceRecord(SPP)).getOutputStreamSink().close();
    }

    public static byte[] usbReceived() {
        synchronized (ShadowUsbPrinterConnection.RECEIVED) {
            return ShadowUsbPrinterConnection.RECEIVED.toByteArray();
        }
    }

    public static String usbReceivedText(Charset charset) {
        return new String(usbReceived(), charset);
    }

    public static byte[] bluetoothReceived() {
        synchronized (BLUETOOTH) {
            return BLUETOOTH.toByteArray();
        }
    }

    public static String bluetoothReceivedText(Charset charset) {
        return new String(bluetoothReceived(), charset);
    }

    /** Forgets what both printers received. */
    public static void clear() {
        synchronized (ShadowUsbPrinterConnection.RECEIVED) {
            ShadowUsbPrinterConnection.RECEIVED.reset();
        }
        synchronized (BLUETOOTH) {
            BLUETOOTH.reset();
        }
    }
}
