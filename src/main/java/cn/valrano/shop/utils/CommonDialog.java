/*
 * Builds the app's themed, centred, content-sized Dialogs, and one full-screen PopupWindow, from
 * layouts, wiring their buttons to small caller-supplied callback interfaces. Most builders are
 * static; the printer-name input flow needs an instance: createInputDialog stores the callback and
 * context, the confirm button calls startTimer, a ValidateTitleTask on a Timer thread starts an
 * HttpGetUtils request, and this object's HttpGetUtils.CallBack methods hand the name back through
 * printerName. printer_name, mPrinterName and context are shared across those steps, and the
 * callbacks rely on createInputDialog having set them. No builder dismisses its own dialog on a
 * button click.
 */
package cn.valrano.shop.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.valrano.shop.R;
import cn.valrano.shop.item.Result;

import com.tencent.bugly.crashreport.CrashReport;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class CommonDialog implements HttpGetUtils.CallBack {

    private static final String TAG = "CommonDialog";
    private Context context;
    /**
     * Receiver for the outcome of the input flow; set by createInputDialog and called from all
     * three response callbacks.
     */
    private printerName mPrinterName;
    /**
     * Name last submitted for validation, written when a ValidateTitleTask is built and reported
     * by the response callbacks; a newer submission overwrites it.
     */
    private String printer_name;
    private HttpGetUtils mValidateTitleUtils;
    /**
     * Replaced on every submission and cancelled when the input dialog is dismissed.
     */
    private Timer mValidateTitleTimer;
    /**
     * Bound to the Looper of the thread that constructs this object, so that thread must have one;
     * handed to each HttpGetUtils request.
     */
    private Handler mHandler = new Handler();

    /**
     * 状态提示Dialog
     */
    public static Dialog createStatusDialog(Context mContext, String text, int iconResId) {
        //加载布局
        View v = LayoutInflater.from(mContext).inflate(R.layout.dialog_loading, null);
        // The dialog's content is this view found by id inside the inflated layout, not the
        // inflated root.
        FrameLayout loadingLayout = (FrameLayout) v.findViewById(R.id.dialog_loading_view);
        TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);
        ImageView image = (ImageView) v.findViewById(R.id.fail);

        tipTextView.setText(text);

        // The image always shows, with iconResId as its drawable. The progress bar
        // is left as the layout defines it.
        image.setVisibility(View.VISIBLE);
        image.setImageResource(iconResId);

        //创建Dialog 切主题
        Dialog loadingDialog = new Dialog(mContext, R.style.MyDialogStyle);
        loadingDialog.setCancelable(true); //点击关闭
        loadingDialog.setCanceledOnTouchOutside(true);

        loadingDialog.setContentView(loadingLayout);

        Window dialogWindow = loadingDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // A system window type lets the dialog sit above ordinary app windows; flags is assigned
        // rather than ORed, leaving FLAG_NOT_FOCUSABLE as the only flag, so the dialog never takes
        // key input focus.
        lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        dialogWindow.setAttributes(lp);

        if (loadingDialog != null && dialogWindow != null) {
            WindowManager.LayoutParams wl = dialogWindow.getAttributes();
            if (wl != null) {
                // Content-sized and centred; each Dialog builder in this class repeats this window
                // setup.
                wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                wl.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                wl.gravity = Gravity.CENTER;
            }
        }

        return loadingDialog;
    }

    /**
     * Same layout as createStatusDialog but leaves the window type and flags alone; result picks
     * spinner or icon, and the icon keeps whatever drawable the layout gives it.
     */
    public static Dialog createLoadingDialog(Context mContext, String text, int result) {
        //加载布局
        View v = LayoutInflater.from(mContext).inflate(R.layout.dialog_loading, null);
        FrameLayout loadingLayout = (FrameLayout) v.findViewById(R.id.dialog_loading_view);
        TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);
        ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        ImageView image = (ImageView) v.findViewById(R.id.fail);

        tipTextView.setText(text);

        // Only 1 shows the progress bar; any other value, such as 0 or -1, hides it and shows the
        // icon instead.
        if (result == 1) {
            progressBar.setVisibility(View.VISIBLE);
            image.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            image.setVisibility(View.VISIBLE);
        }

        //创建Dialog 切主题
        Dialog loadingDialog = new Dialog(mContext, R.style.MyDialogStyle);
        loadingDialog.setCancelable(true); //点击关闭
        loadingDialog.setCanceledOnTouchOutside(true);

        loadingDialog.setContentView(loadingLayout);

        Window dialogWindow = loadingDialog.getWindow();
        if (loadingDialog != null && dialogWindow != null) {
            WindowManager.LayoutParams wl = dialogWindow.getAttributes();
            if (wl != null) {
                wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                wl.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                wl.gravity = Gravity.CENTER;
            }
        }

        return loadingDialog;
    }

    /**
     * Caller hooks for the two buttons of createHintDialog.
     */
    public interface hintReturn {

        void cancel();

        void confirm();

    }

    /**
     * Caller hooks for the two buttons of createConfirmDialog.
     */
    public interface confirmReturn {

        void cancel();

        void confirm();

    }

    public interface printerName {

        /**
         * Gets null when the close icon is tapped, otherwise the submitted name once validation
         * succeeds, the request fails, it times out, or the reply cannot be parsed.
         */
        void putValue(String printer_name);

    }


    /**
     * @param notify 退出前回调通知
     */
    public Dialog createInputDialog(final Context context, final printerName notify, final String token, final String selected_shop_no, String title) {

        // Kept in fields because the name is delivered later from setResponseData,
        // setFailedResponse or setTimeoutResponse, not from this method.
        mPrinterName = notify;

        this.context = context;

        //加载布局
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_input, null);

        ImageView closeImg = (ImageView) v.findViewById(R.id.input_close_img);
        final EditText inputNameEdit = (EditText) v.findViewById(R.id.input_name_edit);
        // The preset title goes in before the watcher is added, so it is not filtered.
        inputNameEdit.setText(title);
        inputNameEdit.setSelection(inputNameEdit.getText().length());

        inputNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String input = inputNameEdit.getText().toString();
                // Rewrites the field when the filter changed anything; setText fires this listener
                // again, but the filtered text then matches itself, so it stops after one pass.
                // Example: typing "HP #2" becomes "HP2" with the caret at the end.
                String str = stringFilter(input);
                if (!input.equals(str)) {
                    inputNameEdit.setText(str);
                    inputNameEdit.setSelection(str.length());
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        Button confirmBtn = (Button) v.findViewById(R.id.input_confirm_btn);

        closeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports null without dismissing; closing the dialog is left to the callback.
                notify.putValue(null);
            }
        });

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-empty name starts a background check; the dialog stays open and the
                // verdict comes back through the HttpGetUtils callbacks.
                if (!inputNameEdit.getText().toString().equals("")) {
                    startTimer(context, token, selected_shop_no, inputNameEdit.getText().toString());
                } else {
                    ToastUtils.showToast(context, "打印机名字不能为空");
                }

            }
        });

        //创建Dialog 切主题
        Dialog dialog = new Dialog(context, R.style.MyDialogStyle);
        dialog.setCancelable(true); //点击关闭
        dialog.setCanceledOnTouchOutside(false);
        // The validation timer's thread goes with the dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (mValidateTitleTimer != null) {
                    mValidateTitleTimer.cancel();
                }
            }
        });
        dialog.setContentView(v);
        dialog.setCanceledOnTouchOutside(false);

        //设置dialog宽高
        Window dialogWindow = dialog.getWindow();
        if (dialog != null && dialogWindow != null) {
            WindowManager.LayoutParams wl = dialogWindow.getAttributes();
            if (wl != null) {
                wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                wl.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                wl.gravity = Gravity.CENTER;
            }
        }

        return dialog;

    }

    /**
     * Two-button prompt; each button only forwards to notify, so the caller decides when to
     * dismiss.
     */
    public static Dialog createHintDialog(final Context context, String hint, String cancelContent,
                                          String confirmContent, final hintReturn notify) {

        //加载布局
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_hint, null);
        v.setFocusable(false);

        TextView hintTxt = (TextView) v.findViewById(R.id.hint_txt);
        hintTxt.setText(hint);

        Button cancelBtn = (Button) v.findViewById(R.id.hint_cancel_btn);
        cancelBtn.setText(cancelContent);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notify.cancel();
            }
        });

        Button confirmBtn = (Button) v.findViewById(R.id.hint_confirm_btn);
        confirmBtn.setText(confirmContent);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notify.confirm();
            }
        });

        //创建Dialog 切主题
        Dialog dialog = new Dialog(context, R.style.MyDialogStyle);
        dialog.setCancelable(true); //点击关闭
        dialog.setCanceledOnTouchOutside(true);

        dialog.setContentView(v);
        // Overrides the true set just above: outside touches do not cancel, while the back key
        // still does because the dialog stays cancelable; each builder below does the same.
        dialog.setCanceledOnTouchOutside(false);
        Window dialogWindow = dialog.getWindow();
        if (dialog != null && dialogWindow != null) {
            WindowManager.LayoutParams wl = dialogWindow.getAttributes();
            if (wl != null) {
                wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                wl.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                wl.gravity = Gravity.CENTER;
            }
        }

        return dialog;
    }


    /**
     * Same shape as createHintDialog, built from dialog_confirm and its own view ids, with a
     * confirmReturn callback.
     */
    public static Dialog createConfirmDialog(final Context context, String hint, String cancelContent,
                                             String confirmContent, final confirmReturn notify) {

        //加载布局
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_confirm, null);
        v.setFocusable(false);

        TextView confirmTxt = (TextView) v.findViewById(R.id.confirm_txt);
        confirmTxt.setText(hint);

        Button cancelBtn = (Button) v.findViewById(R.id.confirm_cancel_btn);
        cancelBtn.setText(cancelContent);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notify.cancel();
            }
        });

        Button confirmBtn = (Button) v.findViewById(R.id.confirm_confirm_btn);
        confirmBtn.setText(confirmContent);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notify.confirm();
            }
        });

        //创建Dialog 切主题
        Dialog dialog = new Dialog(context, R.style.MyDialogStyle);
        dialog.setCancelable(true); //点击关闭
        dialog.setCanceledOnTouchOutside(true);

        dialog.setContentView(v);
        dialog.setCanceledOnTouchOutside(false);
        Window dialogWindow = dialog.getWindow();
        if (dialog != null && dialogWindow != null) {
            WindowManager.LayoutParams wl = dialogWindow.getAttributes();
            if (wl != null) {
                wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                wl.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                wl.gravity = Gravity.CENTER;
            }
        }

        return dialog;
    }

    public interface hintReturn2 {
        void cancel();
    }

    /**
     * One-button variant whose button calls notify.cancel.
     */
    public static Dialog createHintDialog2(final Context context, String hint,
                                           String confirmContent, final hintReturn2 notify) {

        //加载布局
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_hint2, null);
        v.setFocusable(false);

        TextView hintTxt = (TextView) v.findViewById(R.id.hint_txt);
        hintTxt.setText(hint);

        Button confirmBtn = (Button) v.findViewById(R.id.hint_confirm_btn);
        confirmBtn.setText(confirmContent);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notify.cancel();
            }
        });

        //创建Dialog 切主题
        Dialog dialog = new Dialog(context, R.style.MyDialogStyle);
        dialog.setCancelable(true); //点击关闭
        dialog.setCanceledOnTouchOutside(true);

        dialog.setContentView(v);
        dialog.setCanceledOnTouchOutside(false);
        Window dialogWindow = dialog.getWindow();
        if (dialog != null && dialogWindow != null) {
            WindowManager.LayoutParams wl = dialogWindow.getAttributes();
            if (wl != null) {
                wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                wl.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                wl.gravity = Gravity.CENTER;
            }
        }

        return dialog;
    }


    public interface networkTypeCheckReturn {
        void know();
    }

    /**
     * One-button notice built from dialog_network_type_check; showPopwindow shows the same layout
     * as a popup.
     */
    public static Dialog createNetworkTypeCheckDialog(final Context context, String hint,
                                                      String confirmContent, final networkTypeCheckReturn notify) {

        //加载布局
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_network_type_check, null);
        v.setFocusable(false);

        TextView hintTxt = (TextView) v.findViewById(R.id.hint_txt);
        hintTxt.setText(hint);

        Button confirmBtn = (Button) v.findViewById(R.id.hint_confirm_btn);
        confirmBtn.setText(confirmContent);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notify.know();
            }
        });

        //创建Dialog 切主题
        Dialog dialog = new Dialog(context, R.style.MyDialogStyle);
        dialog.setCancelable(true); //点击关闭
        dialog.setCanceledOnTouchOutside(true);

        dialog.setContentView(v);
        dialog.setCanceledOnTouchOutside(false);
        Window dialogWindow = dialog.getWindow();
        if (dialog != null && dialogWindow != null) {
            WindowManager.LayoutParams wl = dialogWindow.getAttributes();
            if (wl != null) {
                wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                wl.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                wl.gravity = Gravity.CENTER;
            }
        }

        return dialog;
    }


    public interface networkStateCheckReturn {

        void putHint(boolean select);

    }

    /**
     * Checkbox state for createNetworkStateCheckDialog. It is static, so all such dialogs share
     * it, and building a new one resets it to false even while an earlier one is showing.
     */
    static boolean isSelect = false;

    public static Dialog createNetworkStateCheckDialog(final Context context, String confirmContent, final networkStateCheckReturn notify) {
        isSelect = false;
        //加载布局
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_network_state_check, null);

        TextView hintTxt = (TextView) v.findViewById(R.id.hint_txt);
        // Fixed message with two phrases coloured red through HTML font tags; the checkbox starts
        // with whatever drawable the layout gives it.
        hintTxt.setText(Html.fromHtml("检测到您的收银机接收订单推送不稳定，您可以尝试<font color='#ff0000'>检查网络</font>或<font color='#ff0000'>重启示例客户端</font>。"));

        final ImageView checkbox = (ImageView) v.findViewById(R.id.imageview);

        Button confirmBtn = (Button) v.findViewById(R.id.hint_confirm_btn);
        confirmBtn.setText(confirmContent);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the checkbox state at the moment of the click.
                notify.putHint(isSelect);
            }
        });

        checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the state and its drawable together: from false it shows select and
                // becomes true; a second tap shows noselect and returns to false.
                if (isSelect) {
                    checkbox.setBackground(context.getResources().getDrawable(R.drawable.noselect));
                } else {
                    checkbox.setBackground(context.getResources().getDrawable(R.drawable.select));
                }
                isSelect = !isSelect;
            }
        });

        //创建Dialog 切主题
        Dialog dialog = new Dialog(context, R.style.MyDialogStyle);
        dialog.setCancelable(true); //点击关闭
        dialog.setCanceledOnTouchOutside(true);

        dialog.setContentView(v);
        dialog.setCanceledOnTouchOutside(false);
        Window dialogWindow = dialog.getWindow();
        if (dialog != null && dialogWindow != null) {
            WindowManager.LayoutParams wl = dialogWindow.getAttributes();
            if (wl != null) {
                wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                wl.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                wl.gravity = Gravity.CENTER;
            }
        }

        return dialog;
    }

    /**
     * Shows at once, filling the screen over a translucent black background, and returns the popup
     * so the caller can dismiss it; view only supplies the window to attach to.
     */
    public static PopupWindow showPopwindow(final Context context, View view, String hint, String
            confirmContent, final networkTypeCheckReturn notify) {

        PopupWindow popupWindow;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.dialog_network_type_check, null);
        TextView hintTxt = (TextView) v.findViewById(R.id.hint_txt);
        hintTxt.setText(hint);

        Button confirmBtn = (Button) v.findViewById(R.id.hint_confirm_btn);
        confirmBtn.setText(confirmContent);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notify.know();
            }
        });

        popupWindow = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Not focusable, so key events such as back go to the window underneath rather than to the
        // popup.
        popupWindow.setFocusable(false);
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        popupWindow.setBackgroundDrawable(dw);
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);

        return popupWindow;
    }

    /**
     * Keeps only ASCII digits and letters and the CJK ideographs U+4E00 to U+9FA5; everything
     * else, spaces included, is removed. Example: "打印机 #1" becomes "打印机1"; a name of only symbols
     * becomes empty.
     */
    public static String stringFilter(String str) throws PatternSyntaxException {
        // 清除掉所有特殊字符
        String regEx = "[^0-9a-zA-Z\u4e00-\u9fa5]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.replaceAll("").trim();
    }

    /**
     * A cancelled Timer cannot schedule again, so each submission cancels the old one and makes a
     * new Timer; with delay 0 the task runs at once on that Timer's thread.
     */
    public void startTimer(Context context, String token, String selected_shop_no, String title) {
        if (mValidateTitleTimer != null) {
            mValidateTitleTimer.cancel();
        }
        mValidateTitleTimer = new Timer();
        // 设置延迟时间
        mValidateTitleTimer.schedule(new ValidateTitleTask(context, token, selected_shop_no, title), 0);
    }

    /**
     * 校验名字
     */
    class ValidateTitleTask extends TimerTask {

        private String token, selected_shop_no;
        private Context context;

        public ValidateTitleTask(Context mContext, String token, String selected_shop_no, String name) {
            this.token = token;

            this.selected_shop_no = selected_shop_no;

            // Writes the outer field on the caller's thread at construction, before run; the
            // callbacks later report this value.
            printer_name = name;

            context = mContext;
        }

        @Override
        public void run() {
            // Runs on the Timer thread; CommonDialog.this receives the callbacks and mHandler goes
            // with the request. Token, shop number and name are placed into the query string by
            // String.format as they are.
            mValidateTitleUtils = new HttpGetUtils(context, CommonDialog.this, String
                    .format("https://shop.example/api/v1/merchant/printer_configs/validate_title?token=%s&selected_shop_no=%s&title=%s",
                            token, selected_shop_no, printer_name), mHandler);
            mValidateTitleUtils.start();
        }

    }

    /**
     * Success passes the name on; a reply with success false only shows its message, so the dialog
     * waits for another name. A parse failure is sent to the Bugly crash report and the name is
     * accepted anyway. A null result reaches the else branch, where getMessage throws, and ends in
     * the same catch.
     */
    @Override
    public void setResponseData(String jsonString) {
        LogUtils.w(TAG, jsonString);
        Result result = null;
        try {
            result = JsonUtils.jsonToBean(jsonString, Result.class);

            if (result != null && result.getSuccess()) {

                mPrinterName.putValue(printer_name);

            } else {

                ToastUtils.showToast(context, result.getMessage());

            }


        } catch (Exception e) {
            CrashReport.postCatchedException(e);
            e.printStackTrace();
            mPrinterName.putValue(printer_name);
        }
    }

    /**
     * Failure here and timeout below accept the name unchecked, so an unreachable server never
     * blocks entering a printer name.
     */
    @Override
    public void setFailedResponse(String returnCode) {
        mPrinterName.putValue(printer_name);
    }

    @Override
    public void setTimeoutResponse(String returnCode) {
        mPrinterName.putValue(printer_name);
    }


}
