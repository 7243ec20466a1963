/*
 * Sends a JSON string as the body of one PUT request with device headers on its own worker thread,
 * then reports the result to CallBack on the Handler's thread. run encodes the body as UTF-8, sets
 * the content headers and a database-derived alias, writes the body, and reads the status. Every
 * callback string starts with the request URL and "@", so one receiver can serve several requests
 * and tell which URL answered. Success, a non-success status, and exceptions map to three separate
 * callback methods, and the connection is released in finally.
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
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpPatchUtils extends Thread
{
 private static final String TAG="HttpPatchUtils";
 private String mURL;
 private Context mContext;
 private CallBack mCallBack;
 private Handler mHandler;
 /**
  * JSON body text. If it is null, getBytes throws NullPointerException; the catch block reports
  * that exception through setPatchFailedResponse.
  */
 private String mData =null;
 private DataBaseOpenHelper mDataBaseOpenHelper;
 private String getui_alias;

    public interface CallBack 
    {
        public void setPatchResponseData(String responseData);  
	    public void setPatchFailedResponse(String returnCode);
	    public void setPatchTimeoutResponse(String returnCode);
    }


    public HttpPatchUtils(Context context,CallBack callBack,String url,Handler handler,String data) {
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
        	URL url = new URL(mURL);
        	LogUtils.w(TAG, "url:"+url);
            // Content-Length uses the byte count, not the character count: "é" is one char but two
            // UTF-8 bytes, so "{}" gives 2 while "é" alone gives 2 as well.
            byte data[] = mData.getBytes(StandardCharsets.UTF_8);  
            con = (HttpURLConnection) url.openConnection();  
            // The method actually sent is PUT.
            con.setRequestMethod("PUT");  
            con.setRequestProperty("Accept-Charset", "utf-8");  
            con.setRequestProperty("Content-Type", "application/json");  
            // Asks the server to close the connection after replying, so it is not reused.
            con.setRequestProperty("Connection", "close");   
            con.setRequestProperty("Content-Length", String.valueOf(data.length));    
            con.setReadTimeout(5000);
            con.setConnectTimeout(5000); 
            con.setUseCaches(false);
            con.setDoInput(true);
            con.setDoOutput(true);  
            // The alias is read on this worker thread and attached only when QueryBeingClass(3) is
            // true and the value is non-empty.
            mDataBaseOpenHelper=DataBaseOpenHelper.getInstance(this.mContext);
	        if(mDataBaseOpenHelper.QueryBeingClass(3))
	        { 
	          getui_alias = mDataBaseOpenHelper.QueryClass(3);
	        }
            con.addRequestProperty("device-platform","Android");
            if(FileUtils.readUUID()!=null&&!FileUtils.readUUID().equals(""))
            {
              con.addRequestProperty("device-uuid",FileUtils.readUUID());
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
            // getOutputStream connects, so all request properties must be set above this point;
            // setting one afterwards throws IllegalStateException.
            DataOutputStream output = new DataOutputStream(con.getOutputStream());  
            output.write(data);  
            output.flush();
            output.close();
        	
        	// Called only after the body is fully written and the stream closed; this is where the
        	// server's status is received.
        	final int Code = con.getResponseCode();
        		
        		LogUtils.w(TAG, mURL+":" + String.valueOf(Code));
				// Only 200 and 204 count as success. Body lines are joined without separators, and
				// a 204 with no body gives an empty string.
				if(Code == 200||Code ==204)
				{
		            is = con.getInputStream();
		            StringBuffer response = new StringBuffer();
		            String line;
		            in = new BufferedReader(new InputStreamReader(is));
		            while ((line = in.readLine()) != null) {
		                response.append(line);
		            }
		            final String str = response.toString();
		            this.mHandler.post(new Runnable()
		            {
		                @Override  
		                public void run() {
		                   // For URL U and body {}, the callback receives "U@{}".
		                   mCallBack.setPatchResponseData(mURL+"@"+str); 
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
			                	// For URL U answering 500, the callback receives "U@500".
			                	mCallBack.setPatchFailedResponse(mURL+"@"+String.valueOf(Code));
			                }  
					 });   
				}
			} catch (final Exception e) {
			
				e.printStackTrace(); 
				 mHandler.post(new Runnable() 
				 {  
		                @Override  
		                public void run() 
		                {    
		                	// EOFException, ConnectException, SocketException and BindException
		                	// are reported as timeouts; anything else, including a
		                	// NullPointerException from a null body, is reported as a failure.
		                	// Both carry "URL@" plus e.toString().
		                	if(e instanceof EOFException)
		                	{
		                		mCallBack.setPatchTimeoutResponse(mURL+"@"+e.toString());
		                	}
		                	else if(e instanceof ConnectException)
		                	{
		                		mCallBack.setPatchTimeoutResponse(mURL+"@"+e.toString());
		                	}
		                	else if(e instanceof SocketException)
		                	{
		                		mCallBack.setPatchTimeoutResponse(mURL+"@"+e.toString());
		                	}
		                	else if(e instanceof BindException)
		                	{
		                		mCallBack.setPatchTimeoutResponse(mURL+"@"+e.toString());
		                	}
		                	else
		                	{
		                		mCallBack.setPatchFailedResponse(mURL+"@"+e.toString());
		                	}
		                }  
				 });   
				   
			}finally {  
            // Releases whatever was opened, in reader-then-connection order; any value that is
            // still null was never opened, so it is skipped.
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
                try {  
                    con.disconnect();  
                } catch (Exception e) {  
                    e.printStackTrace();  
                }  
            }  
        }  
    }  
  
   
}
