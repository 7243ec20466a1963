/*
 * Collects a network printer's address from the user and asks for a connection by broadcasting it.
 * Before the view is built, the host calls setmNetworkLiy, and initView reads that flag to show or
 * hide the network layout. When the next-step button is pressed, doNext validates the IPv4 part of
 * the text. It then sends the action "action.connect.network.print" with an "ip" extra, plus a
 * "port" extra when a colon is present.
 */
package cn.valrano.shop.networkprinter;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valrano.shop.R;
import cn.valrano.shop.utils.ToastUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkPrintSettingFragment extends Fragment implements View.OnClickListener {
    private TextView mPrintInfoTxt;
    private EditText mIpEditText;
    private Button mNextButton;
    private LinearLayout mNetworkLiy;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false, so the fragment manager adds the view.
        return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_network_print_setting, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    private void initView(View view){
        mPrintInfoTxt = (TextView) view.findViewById(R.id.print_info_txt);
        mIpEditText = (EditText) view.findViewById(R.id.inputip_edittext);
        mNextButton = (Button) view.findViewById(R.id.nextstep);
        mNetworkLiy = (LinearLayout) view.findViewById(R.id.network_liy);
        // isShow is only read here, so calling setmNetworkLiy after the view exists changes
        // nothing on screen until the fragment's view is created again.
        if(!isShow){
            mNetworkLiy.setVisibility(View.GONE);
        }else{
            mNetworkLiy.setVisibility(View.VISIBLE);
        }
        mNextButton.setOnClickListener(this);
        mPrintInfoTxt.setText(Html.fromHtml("1、将打印机通电并通过Wi-Fi或者网线连接网络；<br>2、长按打印机菜单键<font color='#ff0000'>打印测试小票；</font><br>3、<font color='#ff0000'>从测试小票中获取IP地址</font>，并填入以下框内，并点击下一步；<br>4、若打印机无法正常连接，请咨询当地城市经理。"));
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.nextstep){
            doNext();
        }
    }

    private void doNext(){
        String text = mIpEditText.getText().toString().trim();
        // trim() removes surrounding spaces first, so input of only spaces counts as empty and
        // stops here with a toast.
        if(text == null || text.equals("")){
            ToastUtils.showToast(getActivity(), "IP地址不能为空");
            return;
        }
        String[] values = text.split(":");
        Pattern pattern = Pattern.compile("(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]\\d|[1-9])\\."
                + "(25[0-5]|2[0-4]\\d|1\\d{1,2}|\\d{2}|\\d)\\."
                + "(25[0-5]|2[0-4]\\d|1\\d{1,2}|\\d{2}|\\d)\\."
                + "(25[0-5]|2[0-4]\\d|1\\d{1,2}|\\d{2}|\\d)");
        Matcher matcher = pattern.matcher(values[0]);
        if(matcher.matches()){
            Intent intent = new Intent();
            intent.setAction("action.connect.network.print");
            intent.putExtra("ip",values[0]);
            if(values.length>1){
                // The port is passed on as the raw string, with no range check here.
                intent.putExtra("port",values[1]);
            }
            getActivity().sendBroadcast(intent);
        }else{
            ToastUtils.showToast(getActivity(), "IP格式输入错误");
        }
    }

    /**
     * Defaults to false, so the network layout stays hidden unless the host sets true before the
     * view is created.
     */
    private boolean isShow;
    public void setmNetworkLiy(boolean isShow) {
        this.isShow = isShow;
    }
}
