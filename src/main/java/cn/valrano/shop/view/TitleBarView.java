/*
 * A title bar that inflates its own layout with a back text and a title text. setTitleBar sets the
 * title and shows or hides the back control. Tapping back finishes the hosting activity, which is
 * found by unwrapping the view's context.
 */
package cn.valrano.shop.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valrano.shop.R;

/**
 * 标题栏：标题文字和返回按钮，返回按钮关闭所在的界面。
 */
public class TitleBarView extends LinearLayout {
    private TextView mBackTxt;
    private TextView mTitleTxt;

    public TitleBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_title_bar, this);
        mBackTxt = (TextView) findViewById(R.id.title_bar_back);
        mTitleTxt = (TextView) findViewById(R.id.title_bar_title);
        mBackTxt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });
    }

    /**
     * back为true时显示返回按钮
     */
    public void setTitleBar(String title, boolean back) {
        mTitleTxt.setText(title);
        mBackTxt.setVisibility(back ? View.VISIBLE : View.GONE);
    }

    private Activity getActivity() {
        Context context = getContext();
        // A view's context may be a wrapper, such as a theme wrapper, so base contexts are
        // unwrapped until an Activity appears. A chain with no Activity gives null, and the tap
        // then does nothing.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
