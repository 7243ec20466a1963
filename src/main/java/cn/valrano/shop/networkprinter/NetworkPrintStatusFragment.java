/*
 * Shows the network printer's IP and connection state, and offers a test print and a dialog. The
 * host pushes the IP and status through updateConnectView(String, int). These are kept in fields,
 * so a call made before the view exists is drawn later from onViewCreated. Only the NET_CONNECTED
 * and NET_CONNECTED_FAIL_EDIT codes from PrintActivity change the view. The test print goes
 * through the FileOutputStyle instance taken in onAttach.
 */
package cn.valrano.shop.networkprinter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrano.shop.CustomDialog;
import cn.valrano.shop.FileOutputStyle;
import cn.valrano.shop.R;

/**
 * Suppresses the lint check that flags fragments with a constructor other than the public
 * no-argument one.
 */
@SuppressLint("ValidFragment")
public class NetworkPrintStatusFragment extends Fragment implements View.OnClickListener {
    String TAG = "NetworkPrintStatusFragment";
    TextView mCounnectIp;
    ImageView mConnectImg;
    TextView mConnectedTextView;
    TextView mDisconnectTxt;
    View mPrintTest;
    protected CustomDialog mCustomDialog;
    // 当前要显示的IP连接状态
    int mCurrentStatus;
    // 当前要显示该IP
    String mCurrentIp = null;

    FileOutputStyle mFileOutputStyle;

    /**
     * The test-print click depends on mFileOutputStyle. A fragment the framework restores through
     * the no-argument constructor takes the same shared instance in onAttach.
     */
    NetworkPrintStatusFragment(FileOutputStyle fileOutputStyle) {
        mFileOutputStyle = fileOutputStyle;
    }

    public NetworkPrintStatusFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Runs after either constructor and overwrites whatever instance the one-argument
        // constructor stored.
        mFileOutputStyle = FileOutputStyle.getInstance(context.getApplicationContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_network_print_status, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        // Draws any IP and status set before the view existed.
        updateConnectView();
    }

    private void initView(View view) {
        mCounnectIp = (TextView) view.findViewById(R.id.ipaddress);
        mConnectImg = (ImageView) view.findViewById(R.id.con_status_img);
        mConnectedTextView = (TextView) view.findViewById(R.id.con_status_text);
        mDisconnectTxt = (TextView) view.findViewById(R.id.disconnect_txt);
        mDisconnectTxt.setOnClickListener(this);
        mPrintTest = view.findViewById(R.id.print_test);
        mPrintTest.setOnClickListener(this);
        // A new dialog is built each time the view is created, so callPhone needs onViewCreated to
        // have run first.
        mCustomDialog=new CustomDialog(getContext());
    }

    /**
     * Callable at any point in the lifecycle: the values are stored first, and drawing waits until
     * the views are found.
     */
    public void updateConnectView(String ip, int status) {
        mCurrentIp = ip;
        mCurrentStatus = status;
        updateConnectView();
    }

    private void updateConnectView() {
        // mCounnectIp stays null until initView, which marks that the views are not bound yet.
        if (mCounnectIp == null) {
            return;
        }
        // Any other status leaves the text, image and button as they were.
        if (mCurrentStatus == PrintActivity.NET_CONNECTED) {
            mCounnectIp.setText(mCurrentIp);
            mConnectImg.setImageResource(R.drawable.connection_success);
            mConnectedTextView.setText(R.string.connected);
            mConnectedTextView.setTextColor(0xFF69B219);
            // The test print button is visible only in the connected state and is hidden on
            // NET_CONNECTED_FAIL_EDIT.
            mPrintTest.setVisibility(View.VISIBLE);
        } else if (mCurrentStatus == PrintActivity.NET_CONNECTED_FAIL_EDIT) {
            mCounnectIp.setText(mCurrentIp);
            mConnectedTextView.setText(R.string.connected_fail);
            mConnectedTextView.setTextColor(0xFFD43C33);
            mConnectImg.setImageResource(R.drawable.connection_fail);
            mPrintTest.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.print_test) {
            // Sends mCurrentIp, which is null if updateConnectView(String, int) was never called.
            mFileOutputStyle.printTest(getActivity(), "network", mCurrentIp, false);
        }else if(v.getId() == R.id.disconnect_txt){
            callPhone();
        }
    }

    /**
     * Only shows the CustomDialog built in initView.
     */
    public void callPhone() {
        mCustomDialog.showDailog();
    }

}
