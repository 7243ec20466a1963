/*
 * Lists the printer locations a user can pick, with one LocationView per location in a container,
 * and reports the choice to the host activity through the location interface. On each resume it
 * first draws the list cached in database slot 5. If a token exists in slot 2, it then fetches a
 * fresh list on a one-shot timer thread and redraws when the reply arrives. A reply that parses is
 * stored back into slot 5 whatever its success flag. Empty, unsuccessful, failed or timed-out
 * answers fall back to two built-in locations, reception and kitchen.
 */
package cn.valrano.shop.print;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valrano.shop.Application;
import cn.valrano.shop.R;
import cn.valrano.shop.database.DataBaseOpenHelper;
import cn.valrano.shop.item.KindsResult;
import cn.valrano.shop.utils.HttpGetUtils;
import cn.valrano.shop.utils.JsonUtils;
import cn.valrano.shop.utils.LogUtils;
import cn.valrano.shop.view.LocationView;

import com.tencent.bugly.crashreport.CrashReport;

import java.util.Timer;
import java.util.TimerTask;

public class PrintLocationFragment extends Fragment  implements LocationView.location, HttpGetUtils.CallBack {

    private static final String TAG = "PrintLocationFragment";
    /**
     * Host activity cast in onAttach; it receives the chosen value, or null when cancel is
     * pressed.
     */
    private location mCallback;
    private LinearLayout printLocationLiy;
    /**
     * Attach context, used to build the default rows.
     */
    private Context mContext;
    private TextView printLocationCancelTxt;
    private DataBaseOpenHelper mDataBaseOpenHelper;
    private String auth_token;
    private Handler mHandler = new Handler();

    private Timer mKindsTimer;
    private HttpGetUtils mKindsUtils;


    /**
     * Each LocationView row calls this with its value, which is passed unchanged to the host.
     */
    @Override
    public void putValue(String type) {
        mCallback.selectLocation(type);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Both layouts must contain print_location_liy and print_location_cancel_txt, because
        // initView looks both up whatever the orientation.
        if (Application.isLand) {
            View root = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_print_location_select_land, container, false);
            return root;
        } else {
            View root = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_print_location_select_port, container, false);
            return root;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so each return to this screen redraws from the cache and fetches
        // again.
        initData();

    }

    private void initData() {
        mDataBaseOpenHelper = DataBaseOpenHelper.getInstance(getContext());
        // Cache first, so a list appears before the network answers; with no cache the defaults
        // show.
        if (mDataBaseOpenHelper.QueryBeingClass(5)) {
            String objectInfo = mDataBaseOpenHelper.QueryClass(5);
            setResponseData(objectInfo);
        } else {
            setDefaultbg();
        }
        // Without a token no request is made, and the defaults are drawn again, replacing any
        // cached list drawn just above.
        if (mDataBaseOpenHelper.QueryBeingClass(2)) {
            auth_token = mDataBaseOpenHelper.QueryClass(2);
            startTimer();
        } else {
            setDefaultbg();
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        if (null != context) {
            // The host must implement location; otherwise the cast throws.
            mCallback = (location) context;
        }
    }

    private void initView(View view) {
        printLocationLiy = view.findViewById(R.id.print_location_liy);
        printLocationCancelTxt = view.findViewById(R.id.print_location_cancel_txt);
        printLocationCancelTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCallback.selectLocation(null);
            }
        });
    }

    public interface location {
        void selectLocation(String location);
    }

    class KindsTask extends TimerTask {
        @Override
        public void run() {
            // The URL is built when the task runs, using whatever auth_token holds then.
            mKindsUtils = new HttpGetUtils(getContext(), PrintLocationFragment.this, String.format("https://shop.example/api/v1/merchant/printer_configs/kinds?token=%s", auth_token), mHandler);
            mKindsUtils.start();

        }
    }

    /**
     * Cancels any earlier timer and runs KindsTask at once on a new timer thread.
     */
    public void startTimer() {
        if (null != mKindsTimer) {
            mKindsTimer.cancel();
        }
        mKindsTimer = new Timer();
        mKindsTimer.schedule(new KindsTask(), 0);
    }

    @Override
    public void setResponseData(String responseData) {
        LogUtils.w(TAG, responseData);
        try {
            // Old rows are cleared first, so a redraw never duplicates them.
            printLocationLiy.removeAllViews();
            KindsResult kindsResult = JsonUtils.jsonToBean(responseData, KindsResult.class);
            LocationView locationView = null;
            if (null != kindsResult && kindsResult.getSuccess()) {
                if (null != kindsResult.getData() && !kindsResult.getData().isEmpty()) {
                    for (KindsResult.Data data : kindsResult.getData()) {
                        locationView = new LocationView(getContext(), null);
                        locationView.setView(this, data.getText(), data.getValue());
                        printLocationLiy.addView(locationView);
                    }
                } else {
                    setDefaultbg();
                }
            } else {
                setDefaultbg();
            }
            // The raw reply is cached, whether or not it was successful, so the next resume draws
            // it from slot 5.
            if (mDataBaseOpenHelper.QueryBeingClass(5)) {
                mDataBaseOpenHelper.UpdateClass(5, responseData);
            } else {
                mDataBaseOpenHelper.AddClass(5, responseData);
            }
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
            e.printStackTrace();
            setDefaultbg();
        }

    }

    @Override
    public void setFailedResponse(String msg) {
        LogUtils.w(TAG, msg);
        setDefaultbg();

    }

    @Override
    public void setTimeoutResponse(String msg) {
        LogUtils.w(TAG, msg);
        setDefaultbg();
    }

    /**
     * Two fixed rows, reception and kitchen, built with the attach context; any error while
     * building them is only printed.
     */
    public void setDefaultbg() {
        LocationView locationView = null;
        try {
            printLocationLiy.removeAllViews();
            locationView = new LocationView(mContext, null);
            locationView.setView(this, "前厅打印机", "reception");
            printLocationLiy.addView(locationView);
            locationView = new LocationView(mContext, null);
            locationView.setView(this, "后厨打印机", "kitchen");
            printLocationLiy.addView(locationView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
