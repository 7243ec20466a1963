/*
 * A help dialog for failed connections: the call button opens the dialer with the service number,
 * and the call button, the close text or a touch outside all dismiss it.
 */
package cn.valrano.shop;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * "无法连接？"的帮助对话框：帮助文字、拨打客服电话和关闭。
 */
public class CustomDialog extends Dialog implements View.OnClickListener {

    public CustomDialog(Context context) {
        super(context, R.style.MyDialogStyle);
        setContentView(R.layout.dialog_custom);
        setCanceledOnTouchOutside(true);
        findViewById(R.id.custom_call_btn).setOnClickListener(this);
        findViewById(R.id.custom_close_txt).setOnClickListener(this);
    }

    /**
     * Skips show() while the dialog is already up, so repeated taps don't stack it.
     */
    public void showDailog() {
        if (!isShowing()) {
            show();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.custom_call_btn) {
            // 打开拨号界面，不直接拨出
            Intent intent = new Intent(Intent.ACTION_DIAL,
                    Uri.parse("tel:" + getContext().getString(R.string.service_phone)));
            getContext().startActivity(intent);
        }
        dismiss();
    }
}
