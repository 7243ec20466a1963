/*
 * Sends one JSON POST on a background thread: the caller passes context, callback, URL, a handler
 * and the body, then calls start(), and since a Thread starts only once, each instance serves a
 * single request. run() encodes the body as UTF-8, sets JSON headers and device headers read from
 * Build, the stored UUID and class 3 of the local database, writes the body and reads the status
 * code. Every reported outcome is posted to mHandler, so the callback runs on that handler's
 * thread.
 */
package cn.valrano.shop.utils;

import android.content.Context;
import android.os.Handler;

import cn.valrano.shop.database.DataBaseOpenHelper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends mData as a JSON body with POST on its own thread and reports through mHandler: the body
 * on 200, 201 or 204, the status code otherwise, the exception text on an error.
 */
public class HttpPostUtils extends Thread
{
 private static final String TAG="HttpPostUtils";
 private String mURL;
 private Context mContext;
 private CallBack mCallBack;
 private Handler mHandler;
 private String mData;

    public interface CallBack
    {
        public void setPostResponseData(String responseData);
        public void setPostFailedResponse(String returnCode);
        public void setPostTimeoutResponse(String returnCode);
    }

    public HttpPostUtils(Context context,CallBack callBack,String url,Handler handler,String data) {
        this.mContext= context;
        this.mCallBack=callBack;
        this.mHandler=handler;
        this.mURL=url;
        this.mData=data;
    }

    public void run()
    {
        HttpURLConnection con = null;
        InputStream is = null;
        BufferedReader in = null;
        try {
            // A null mData throws here and is reported through setPostFailedResponse.
            byte data[] = mData.getBytes(StandardCharsets.UTF_8);
            con = (HttpURLConnection) new URL(mURL).openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Accept-Charset", "utf-8");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Connection", "close");
            // Counts UTF-8 bytes, not characters: a title of three Chinese characters adds 9
            // bytes.
            con.setRequestProperty("Content-Length", String.valueOf(data.length));
            // Connect and read each wait at most 5 seconds; expiry throws SocketTimeoutException,
            // reported as a timeout.
            con.setReadTimeout(5000);
            con.setConnectTimeout(5000);
            con.setUseCaches(false);
            con.setDoInput(true);
            con.setDoOutput(true);
            DataBaseOpenHelper helper=DataBaseOpenHelper.getInstance(this.mContext);
            // Read only when the class 3 row exists; a null or empty alias leaves the client-id
            // header below out.
            String getui_alias = helper.QueryBeingClass(3) ? helper.QueryClass(3) : null;
            con.addRequestProperty("device-platform","Android");
            String uuid = FileUtils.readUUID();
            // A missing or empty UUID sends no device-uuid header rather than an empty one.
            if(uuid!=null&&!uuid.equals(""))
            {
              con.addRequestProperty("device-uuid",uuid);
            }
            con.addRequestProperty("device-sn", android.os.Build.SERIAL);
            con.addRequestProperty("device-os-version", android.os.Build.VERSION.RELEASE);
            con.addRequestProperty("device-model", android.os.Build.MODEL);
            con.addRequestProperty("device-app-version",StringUtils.Companion.getAppVersion(this.mContext));
            con.addRequestProperty("device-umeng-client-id","123");
            if(getui_alias!=null&&!getui_alias.equals(""))
            {
              con.addRequestProperty("device-getui-client-id",getui_alias);
            }
            // Writing the body sends the request; getResponseCode then blocks until the status
            // line arrives.
            DataOutputStream output = new DataOutputStream(con.getOutputStream());
            output.write(data);
            output.flush();
            output.close();

            final int Code = con.getResponseCode();
            LogUtils.w(TAG, mURL+":" + String.valueOf(Code));
            // Only 200, 201 and 204 count as success; any other code, such as 404 or 500, is
            // passed as text to setPostFailedResponse. A 204 brings no body, so the callback gets
            // an empty string.
            if(Code == 200||Code == 201||Code == 204)
            {
                is = con.getInputStream();
                StringBuffer response = new StringBuffer();
                String line;
                in = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                // readLine drops line breaks, so a multi-line body arrives joined into one line.
                while ((line = in.readLine()) != null) {
                    response.append(line);
                }
                final String str = response.toString();
                // Posted rather than called, so setPostResponseData runs on mHandler's thread.
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run() {
                        mCallBack.setPostResponseData(str);
                    }
                });
            }
            else
            {
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mCallBack.setPostFailedResponse(String.valueOf(Code));
                    }
                });
            }
        } catch (final Exception e) {
            // The stack trace goes to the log; the caller learns of the error only through the
            // posted callback.
            e.printStackTrace();
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // EOF, socket (connect, bind) errors and timeouts count as timeouts,
                    // everything else as a failure.
                    if(e instanceof EOFException||e instanceof SocketException||e instanceof SocketTimeoutException)
                    {
                        mCallBack.setPostTimeoutResponse(e.toString());
                    }
                    else
                    {
                        mCallBack.setPostFailedResponse(e.toString());
                    }
                }
            });
        } finally {
            // Runs on every path, success or exception, closing each stream that was opened and
            // then the connection.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (con != null) {
                con.disconnect();
            }
        }
    }
}
