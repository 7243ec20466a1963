/*
 * Sends one DELETE request with a form-encoded body and a set of device headers on its own worker
 * thread, then hands the response text to a callback on the Handler's thread. run builds the body
 * through addParamToBuilder, adds the headers, and passes the finished request to execute, which
 * blocks until the server answers. The resulting string is posted to the Handler, so the callback
 * never runs on the worker thread. Failures come back as a fixed JSON error string through the
 * same callback, not through a separate method.
 */
package cn.valrano.shop.utils;

import android.content.Context;
import android.os.Handler;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Map;

public class HttpDeleteUtils extends Thread
{
 private static final String TAG="HttpDeleteUtils";
 private String mURL;
 private String mGetui_alias;
 private Map<String,String> mData;
 private Context mContext;
 private CallBack mCallBack;
 private Handler mHandler;

    public interface CallBack 
    {
        /**
         * Receives either the server's response body or the fixed error string from execute, and
         * runs on the Handler's thread.
         */
        public void setDeleteResponseData(String responseData);
    }


    public HttpDeleteUtils(Context context,CallBack callBack,String url,Handler handler,Map<String,String> data,String getui_alias) {
        this.mContext= context;
        this.mCallBack=callBack;
        this.mHandler=handler;
        this.mURL=url;
        this.mData=data;
        this.mGetui_alias=getui_alias;
    }

    public void run()   
    {  
        RequestBody body = this.addParamToBuilder(mData).build();
        Request.Builder builder = new Request.Builder();
        String uuid = FileUtils.readUUID();
        // The uuid header is added only when a non-empty value was read, so some requests go out
        // without it.
        if (uuid != null && !uuid.equals("")) {
            builder.addHeader("device-uuid", uuid);
        }
        final String str = this.execute(builder
                                    .url(mURL)
                                    .addHeader("device-platform","Android")
                                    .addHeader("device-sn", android.os.Build.SERIAL)
                                    .addHeader("device-os-version", android.os.Build.VERSION.RELEASE)
                                    .addHeader("device-model", android.os.Build.MODEL)
                                    .addHeader("device-app-version",StringUtils.Companion.getAppVersion(mContext))      
                                    .addHeader("device-getui-client-id",mGetui_alias)
                                    .delete(body)
                                    .build());
        // Posting moves the callback onto the Handler's looper thread; str is final so the
        // anonymous Runnable can capture it.
        this.mHandler.post(new Runnable()
        {
            @Override  
            public void run() 
            {  
                mCallBack.setDeleteResponseData(str);
            }  
        });  
    }  
  
    // 添加网络请求参数
	public FormEncodingBuilder addParamToBuilder(Map<String, String> params) {
		// A null map yields an empty form body; a null value inside the map throws
		// NullPointerException at toString.
		FormEncodingBuilder builder = new FormEncodingBuilder();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				builder.add(entry.getKey(), entry.getValue().toString());
			}
		}
		return builder;
	}

	// 执行网络通信操作
	public String execute(Request request) {
		OkHttpClient mOkHttpClient = new OkHttpClient();
		try {
			Call mcall = mOkHttpClient.newCall(request);

			Response response = mcall.execute();
			// isSuccessful covers codes 200 to 299. Any other code, or an IOException, falls
			// through to the error string, so a 404 answer returns {"error":"fail"}.
			if (response.isSuccessful()) {
				return response.body().string();

			}
			response.body().close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "{\"error\":\"fail\"}";
	}
}
