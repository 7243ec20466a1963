/*
 * Sends one GET request with device headers on its own worker thread and reports the outcome
 * through one of two callback interfaces on the Handler's thread. The constructor used decides the
 * interface: CallBack gets plain strings, while CallBackItem also gets back the PrintTypeItem
 * given at construction, so callers can match replies to items. run opens the connection, adds
 * headers (including an alias read from the database when present), reads the status, and posts
 * exactly one of three results: the body, the failing status code, or an exception mapped to a
 * timeout or a failure. Streams and the connection are released in finally.
 */
package cn.valrano.shop.utils;

import android.content.Context;
import android.os.Handler;

import cn.valrano.shop.database.DataBaseOpenHelper;
import cn.valrano.shop.item.PrintTypeItem;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;

public class HttpGetUtils extends Thread
{
 private static final String TAG="HttpGetUtils";
 private String mURL;
 /**
  * Filled in run from the database only when QueryBeingClass(3) is true; otherwise it stays null
  * and its header is skipped.
  */
 private String getui_alias;
 private Context mContext = null;
 private Handler mHandler=null;
 private DataBaseOpenHelper mDataBaseOpenHelper;
 /**
  * Exactly one of these two callbacks is non-null, depending on the constructor used; every posted
  * Runnable checks mCallBack first and falls back to mCallBackItem.
  */
 private CallBackItem mCallBackItem=null;
 private CallBack mCallBack=null;
 /**
  * Returned unchanged with every CallBackItem call so the receiver can tell which item the
  * response belongs to.
  */
 private PrintTypeItem mPrintTypeItem=null;

    public interface CallBack 
    {
	
        public void setResponseData(String responseData);  
	    public void setFailedResponse(String returnCode);
	    public void setTimeoutResponse(String returnCode);

    }

    /**
     * Same three outcomes as CallBack, each also carrying the PrintTypeItem passed to the second
     * constructor.
     */
    public interface CallBackItem 
    {
        public void setResponseData(String responseData,PrintTypeItem printTypeItem);  
	    public void setFailedResponse(String returnCode,PrintTypeItem printTypeItem);
	    public void setTimeoutResponse(String returnCode,PrintTypeItem printTypeItem);

    }

    public HttpGetUtils(Context context,CallBack callBack,String url,Handler handler) {
    	this.mContext=context;
        this.mURL=url;
        this.mCallBack=callBack;
        this.mHandler=handler;
        
    }

    public HttpGetUtils(Context context,CallBackItem callBackItem,String url,Handler handler,PrintTypeItem printTypeItem) {
    	this.mContext=context;
        this.mURL=url;
        this.mCallBackItem=callBackItem;
        this.mHandler=handler;
        this.mPrintTypeItem=printTypeItem;
        
    }
 
    public void run()   
    {  
        HttpURLConnection con = null;  
        InputStream is = null;  
        BufferedReader in = null;  
        try {
        	URL url = new URL(mURL);
            con = (HttpURLConnection) url.openConnection();  
            con.setRequestMethod("GET");
            con.setDoInput(true);
            // Both limits are 5000 ms; exceeding either one ends in the catch block below.
            con.setReadTimeout(5000);
            con.setConnectTimeout(5000); 
            con.setUseCaches(true);
            // The alias is looked up on this worker thread, before the request is sent, so it can
            // be attached as a header.
            mDataBaseOpenHelper=DataBaseOpenHelper.getInstance(this.mContext);
	        if(mDataBaseOpenHelper.QueryBeingClass(3))
	        { 
	          getui_alias = mDataBaseOpenHelper.QueryClass(3);
	        }
            con.addRequestProperty("device-platform","Android");
            // readUUID is called once per check and once more for the value; the header is added
            // only when the value is non-empty.
            if(FileUtils.readUUID()!=null&&!FileUtils.readUUID().equals(""))
            {
              con.addRequestProperty("device-uuid",FileUtils.readUUID());
            }
            con.addRequestProperty("device-sn", android.os.Build.SERIAL);
            con.addRequestProperty("device-os-version", android.os.Build.VERSION.RELEASE);
            con.addRequestProperty("device-model", android.os.Build.MODEL);
            con.addRequestProperty("device-app-version",StringUtils.Companion.getAppVersion(this.mContext)); 
            // Sends a fixed value for this header on every request.
            con.addRequestProperty("device-umeng-client-id","123"); 
			  
			  if(getui_alias!=null&&!getui_alias.equals(""))
			  {
				  con.addRequestProperty("device-getui-client-id",getui_alias); 
			  }
        	
        	// getResponseCode sends the request, so every header must be added above this point.
        	final int Code = con.getResponseCode();
        		
        		LogUtils.w(TAG, mURL+":" + String.valueOf(Code));
				// Only 200 and 204 count as success. A 204 normally has no body and yields an
				// empty string. Lines are joined without separators, so a body of "a" and "b" on
				// two lines arrives as "ab".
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
		                	if(mCallBack != null) {
		                		mCallBack.setResponseData(str);
		                	}else {   
		                		mCallBackItem.setResponseData(str, HttpGetUtils.this.mPrintTypeItem);
		                	}
		                   
		                }  
		            }); 
				}
				else
				{
					// Any other status is reported as its number in text, so a 404 reaches
					// setFailedResponse as "404".
					mHandler.post(new Runnable() 
					 {  
			                @Override  
			                public void run() 
			                {   
			                	if(mCallBack != null) {
			                		mCallBack.setFailedResponse(String.valueOf(Code));
			                	}else {
			                		mCallBackItem.setFailedResponse(String.valueOf(Code), HttpGetUtils.this.mPrintTypeItem);
			                	}			                	
			                }  
					 });   
				}
			} catch (final Exception e) {
			
				e.printStackTrace(); 
				 // EOFException, ConnectException, SocketException and BindException go to
				 // setTimeoutResponse; every other exception, such as a malformed URL, goes to
				 // setFailedResponse. In both cases the argument is e.toString().
				 mHandler.post(new Runnable() 
				 {  
		                @Override  
		                public void run() 
		                {    
		                	if(mCallBack != null) {
		                		if(e instanceof EOFException)
		                		{
		                			mCallBack.setTimeoutResponse(e.toString());
		                		}
		                		else if(e instanceof ConnectException)
		                		{
		                			mCallBack.setTimeoutResponse(e.toString());
		                		}
		                		else if(e instanceof SocketException)
		                		{
		                			mCallBack.setTimeoutResponse(e.toString());
		                		}
		                		else if(e instanceof BindException)
		                		{
		                			mCallBack.setTimeoutResponse(e.toString());
		                		}
		                		else
		                		{
		                			mCallBack.setFailedResponse(e.toString());
		                		}
		                	}else {
		                		
		                		if(e instanceof EOFException)
		                		{
		                			mCallBackItem.setTimeoutResponse(e.toString(), HttpGetUtils.this.mPrintTypeItem);
		                		}
		                		else if(e instanceof ConnectException)
		                		{
		                			mCallBackItem.setTimeoutResponse(e.toString(), HttpGetUtils.this.mPrintTypeItem);
		                		}
		                		else if(e instanceof SocketException)
		                		{
		                			mCallBackItem.setTimeoutResponse(e.toString(), HttpGetUtils.this.mPrintTypeItem);
		                		}
		                		else if(e instanceof BindException)
		                		{
		                			mCallBackItem.setTimeoutResponse(e.toString(), HttpGetUtils.this.mPrintTypeItem);
		                		}
		                		else
		                		{
		                			mCallBackItem.setFailedResponse(e.toString(), HttpGetUtils.this.mPrintTypeItem);
		                		}
		                		
		                	}
		                }  
				 });   
				   
			}finally {  
            // finally runs after the Runnable is posted, but str is already fully built, so
            // closing the streams here does not affect the callback.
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
