/*
 * Starts USBPrintService each time the activity resumes and finishes immediately afterward. A
 * launch caused by a system USB-attach intent is re-broadcast under the custom attach action with
 * the same device extra.
 */
package cn.valrano.shop;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.WindowManager;

public class USBStartActivity extends Activity {

    final String TAG = "USBStartActivity";
    /**
     * Same value as USBPrintService.ACTION_USB_DEVICE_ATTACHED.
     */
    public static final String ACTION_USB_DEVICE_ATTACHED
            = "com.example.ACTION_USB_DEVICE_ATTACHED";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//不息屏
    }

    @Override
    protected void onResume(){
        super.onResume();
        Intent in = new Intent(this, USBPrintService.class);
        startService(in);
        Intent intent = getIntent();
        Log.w(TAG,TAG);
        if(intent != null && UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())){
            Log.w(TAG,"ACTION_USB_DEVICE_ATTACHED");
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // Only the EXTRA_DEVICE extra is carried over to the new broadcast.
            Intent intent1 = new Intent(ACTION_USB_DEVICE_ATTACHED);
            intent1.putExtra(UsbManager.EXTRA_DEVICE, usbDevice);
            this.sendBroadcast(intent1);
        }
        // Called on every resume, whether or not an attach intent arrived.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }


}
