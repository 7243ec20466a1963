package cn.valrano.shop;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;

import anet.channel.util.Utils;
import cn.valrano.shop.bluetoothprinter.BluetoothPrintService;
import cn.valrano.shop.networkprinter.NetworkPrintService;

/**
 * The manifest's application class: keeps the device orientation and the attached printers'
 * names, and starts the three printer services.
 */
public class Application extends android.app.Application {
    /**
     * Sent once the printer configs are synced; the printer services then connect the configured
     * printers.
     */
    public static final String CONNECT_PRINTER_ACTION = "action.connect.printers";
    /**
     * True when the device starts in landscape: a counter terminal rather than a phone.
     */
    public static boolean isLand;
    /**
     * "[USB:name]" and "[BT:name]" of the attached printers, null when none.
     */
    public static String USBPrintNumber;
    public static String BluePrintNumber;

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.context = this;
        isLand = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        startService(new Intent(this, USBPrintService.class));
        startService(new Intent(this, BluetoothPrintService.class));
        startService(new Intent(this, NetworkPrintService.class));
        // Syncs the printer configs whenever pushBind or the printer manager asks, for the app's
        // whole life.
        registerReceiver(new PrintManagerActivity.ConfigSyncReceiver(),
                new IntentFilter(PrintManagerActivity.PRINTER_CONFIGS_ACTION));
    }
}
