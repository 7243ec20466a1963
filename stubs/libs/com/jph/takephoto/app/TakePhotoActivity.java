// Stand-in for the TakePhoto library's TakePhotoActivity: an Activity that owns a TakePhoto,
// hands it its activity results and receives the outcome of a pick in the take* callbacks.
package com.jph.takephoto.app;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.jph.takephoto.model.TResult;

public class TakePhotoActivity extends Activity {

    private static final String TAG = "TakePhotoActivity";

    private TakePhoto takePhoto;

    public TakePhoto getTakePhoto() {
        if (takePhoto == null) {
            takePhoto = new TakePhoto(this);
        }
        return takePhoto;
    }

    /**
     * The pick's outcome is delivered first; results of other requests pass through untouched.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        getTakePhoto().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void takeSuccess(TResult result) {
        Log.i(TAG, "takeSuccess:" + result.getImages().get(0).getCompressPath());
    }

    public void takeFail(TResult result, String msg) {
        Log.i(TAG, "takeFail:" + msg);
    }

    public void takeCancel() {
        Log.i(TAG, "takeCancel");
    }
}
