/*
 * Sends a GET or POST form request built from a map of parameters and hands the response text to a
 * listener, starting the request from the constructor itself. The map must hold the target under
 * "url". The background task removes that key, encodes the rest with
 * createQueryStringForParameters and reads the body with getContent, taking it from the error
 * stream on non-200 statuses. When requestLoading is true, a modal progress dialog covers the
 * request and a connection dialog reports failures; otherwise failures go straight to the
 * listener. Each instance runs exactly one request.
 */
package com.mivolia.buzzapp.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.Spanned;

import com.mivolia.buzzapp.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class RequestApiController {

	private Context context;
	private AsyncTaskCompleteListener listener;
	private boolean requestLoading;
	private int requestCode;
	private String method;
	private static final char PARAMETER_DELIMITER = '&';
    private static final char PARAMETER_EQUALS_CHAR = '=';
    private Map<String, String> map;
    private String message;
    private Spanned messagespan;
    /**
     * The shorter constructors pass nulls down the chain; only the last one does the work.
     */
    public RequestApiController(Context context,Map<String,String> map ,boolean requestLoading,int requestCode,String method){
    	this(context, map, requestLoading, requestCode, method, null);
    }

	public RequestApiController(Context context,Map<String,String> map ,boolean requestLoading,int requestCode,String method,AsyncTaskCompleteListener listener){
		this(context, map, requestLoading, requestCode, method, listener, null);
	}
	public RequestApiController(Context context,Map<String,String> map ,boolean requestLoading,int requestCode,String method,AsyncTaskCompleteListener listener, String message){
		this(context, map, requestLoading, requestCode, method, listener, message, null);
	}
	public RequestApiController(Context context,Map<String,String> map ,boolean requestLoading,int requestCode,String method,AsyncTaskCompleteListener listener,String message, Spanned messageSpan){
        PreferenceManager.getDefaultSharedPreferences(context);
        this.map=map;
		this.context=context;
		this.requestLoading=requestLoading;
		this.requestCode=requestCode;
		this.method=method;
		this.message = message;
		this.messagespan = messageSpan;
		// Without an explicit listener, the context itself must implement
		// AsyncTaskCompleteListener, or this cast throws ClassCastException.
		if(listener!=null)
			this.listener=listener;
		else this.listener=(AsyncTaskCompleteListener)context;
		// The request starts during construction, so every field must be assigned above this line.
		// When the device is offline and requestLoading is true, the listener hears only through
		// onError after the user presses OK. Otherwise onTaskCompleted is called at once with a
		// null response.
		if(Utility.isNetworkAvailable(context))
		new AsyncHttpRequest().execute(map.get("url"));
		else {
			if(requestLoading){
				showInternetNotAvailDialog(context.getString(R.string.connection_lost_message));
			}
			else{
				this.listener.onTaskCompleted(null,requestLoading,requestCode);
			}
		}
	}
	/**
	 * The OK button reports onError with a null response, so the caller learns of the failure only
	 * after the dialog is dismissed.
	 */
	private void showInternetNotAvailDialog(String msz){
		new AlertDialog.Builder(context).setTitle(context.getString(R.string.connection_error_title)).setMessage(msz).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onError(null, requestLoading, requestCode);
			}
		}).show();
	}
	
	
	/**
	 * The task is an inner class so that it can read the controller's context, map, method,
	 * message and listener.
	 */
	class AsyncHttpRequest extends AsyncTask<String, Void, String> {
		 ProgressDialog pDialog;

		@Override
		protected void onPreExecute() {
			// The dialog text is chosen in this order: the plain message, then messagespan, then
			// "Loading...". In the messagespan branch ProgressDialog.show replaces the dialog
			// created above, and setCancelable and show then apply to the new one.
			if(requestLoading){
			pDialog= new ProgressDialog(context);
			if(message != null){
				pDialog.setMessage(message);
			}
			else if(messagespan != null){
				pDialog = ProgressDialog.show(context,"",messagespan);
			}
			else{
			pDialog.setMessage("Loading...");}
			pDialog.setCancelable(false);
			pDialog.show();
			}
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... paths) {
			String content;
			// Removing "url" keeps it out of the encoded parameters. This changes the caller's
			// map, so reusing the map needs the key put back.
			map.remove("url");
			try{
				HttpURLConnection conn;
			if(method.equals("GET")){
				String postParameters = createQueryStringForParameters(map);
				L.e("Requested URL >> "+paths[0]+postParameters);
				// Uses "&" when the URL already has a query and "?" otherwise; for example
				// "b.php?x=1" with {y:"2"} becomes "b.php?x=1&y=2". Any method string other than
				// "GET" is sent as POST.
				URL url = new URL(paths[0]+(paths[0].contains("?") ? "&" : "?")+postParameters);
				conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				
			}else{
			URL url = new URL(paths[0]);
			conn= (HttpURLConnection) url.openConnection();
			String postParameters = createQueryStringForParameters(map);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod("POST");
			// Fixed-length streaming needs the exact byte count before the body is written, so the
			// same string is measured and then printed.
			conn.setFixedLengthStreamingMode((postParameters).getBytes().length);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			//send the POST out
			PrintWriter out = new PrintWriter(conn.getOutputStream());
			out.print(postParameters);;
			// Closing the writer flushes the body before the response code is read.
			out.close();
			L.e("Requested URL >> "+paths[0]+"?"+postParameters);
			}
			int status = conn.getResponseCode();

            // Only HTTP 200 reads the input stream. Any other status reads the error stream, so an
            // error body still reaches onTaskCompleted as a non-null result; if there is no error
            // body, getContent fails and the result becomes null.
            switch (status) {
                case HttpURLConnection.HTTP_OK:
                    content = getContent(conn.getInputStream());
                    break;
                default:
                    content = getContent(conn.getErrorStream());
                    break;
            }
			}
			catch(Exception e){e.printStackTrace();content=null;}
			return content;
		}
		@Override
		protected void onPostExecute(String result) {
			// A non-null result goes to onTaskCompleted, and exceptions thrown by the listener are
			// caught and printed. A null result with requestLoading shows the timeout dialog,
			// which later calls onError; without requestLoading it calls onError directly.
			if (requestLoading) {
				if (pDialog != null && pDialog.isShowing()) {
					pDialog.dismiss();
				}
			}
			if (result != null) {
				L.i("Responce ---> "+result);
				try {
					listener.onTaskCompleted(result, requestLoading,
							requestCode);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else if (requestLoading) {
				showInternetNotAvailDialog(context.getString(R.string.connection_timeout));
			}else {
				listener.onError(null, requestLoading, requestCode);
			}
			super.onPostExecute(result);
		}
	}
	
	public interface AsyncTaskCompleteListener{
		public void onTaskCompleted(String response,boolean requestLoading,int requestCode);
		public void onError(Object response,boolean requestLoading,int requestCode);
		}
	
	/**
	 * Joins the entries as name=value separated by '&', URL-encoding only the values, in the map's
	 * iteration order; for example {a:"x y"} gives "a=x+y". A null map gives an empty string.
	 */
	public  static String createQueryStringForParameters(Map<String, String> parameters) {
		StringBuilder parametersAsQueryString = new StringBuilder();
        if (parameters != null) {
            boolean firstParameter = true;
            for (String parameterName : parameters.keySet()) {
                if (!firstParameter) {
                    parametersAsQueryString.append(PARAMETER_DELIMITER);
                }
                parametersAsQueryString.append(parameterName)
                        .append(PARAMETER_EQUALS_CHAR)
                        .append(URLEncoder.encode(parameters.get(parameterName)));
              
                firstParameter = false;
            }
        }
        return parametersAsQueryString.toString();
    }
	
	  /**
	   * Reads the stream line by line and joins the lines without separators, so "a\nb" comes back
	   * as "ab"; the platform default charset is used.
	   */
	  public static String getContent(InputStream is) throws IOException {
	        BufferedReader br = new BufferedReader(new InputStreamReader(is));
	        String data;
	        StringBuilder sb = new StringBuilder();
	        while ((data = br.readLine()) != null) {
	            sb.append(data);
	        }
	        data = sb.toString();
	        is.close();
	        br.close();
	        return data;
	    }
}
