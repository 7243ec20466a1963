package cn.valrano.shop;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * 页面加载失败: retry goes back to the page, whose activity visits it again on resume.
 */
public class ErrorActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);
        findViewById(R.id.error_retry_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.error_retry_btn) {
            // BaseActivity.onResume skips the visit while the "PrintActivity" marker is set.
            BaseActivity.activity = "baseActivity";
            finish();
        }
    }
}
