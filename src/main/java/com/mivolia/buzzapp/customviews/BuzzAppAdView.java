/*
 * A vertical LinearLayout that shows two periodically reloaded banners: a regional advertisement
 * in imageView and an admin banner in imgBottomAdminAd. resumeAds starts both cycles.
 * AdsBannerTaskList loads an ad for the current user and package type, shows or hides imageView,
 * and arms a Timer whose MyTimerTask starts the next load. AdminAdFetch reloads every minute by
 * reposting adminAdRun on a Handler. pauseAds cancels the timer, tasks and pending posts. Tapping
 * the regional banner offers visiting the link or reporting it. The report is posted through
 * RequestApiController and answered in onTaskCompleted. The shared adBanner field is written by
 * each load and read by the click, impression and report code.
 */
package com.mivolia.buzzapp.customviews;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.mivolia.buzzapp.R;
import com.mivolia.buzzapp.models.AdsBanner;
import com.mivolia.buzzapp.util.BuzzAppImageLoader;
import com.mivolia.buzzapp.util.BuzzUtils;
import com.mivolia.buzzapp.util.HttpCalls;
import com.mivolia.buzzapp.util.RequestApiController;
import com.mivolia.buzzapp.util.Utility;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class BuzzAppAdView extends LinearLayout implements RequestApiController.AsyncTaskCompleteListener{
	
	private static final String TAG = BuzzAppAdView.class.getSimpleName();
	/**
	 * 60000 ms. It is the admin banner reload interval and also the fallback delay before the next
	 * regional load when none was returned.
	 */
	private static final int ADMIN_AD_REFRESH_RATE = 60 * 1000;
	
	private static final int REQUEST_REPORT_CONTENT = 1110;
	/**
	 * Advanced before every regional load and wrapped, so successive loads request types 1, 2, 3,
	 * 1, ...: 3 becomes 4 and is reset to 1.
	 */
	private int packageType = 0;

	/**
	 * Latest regional ad; reset to null when a load's status is not "ok".
	 */
	private AdsBanner adBanner;
	
	private	Timer timer;
	private MyTimerTask myTimerTask;
	/**
	 * Field initializers run after super(context), so getContext() is already set here.
	 */
	private SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
	private BuzzAppImageLoader iLoader;

	private AdRequest adRequest;
	private AdView mAdView;
	private ImageView imageView;

	private BuzzAppImageLoader adminImgLoader;
	private ImageView imgBottomAdminAd;
	/**
	 * The order must match the switch in promptAction: 0 visits the site, 1 opens the report
	 * dialog.
	 */
	private String[] actionList=new String[] {"Visit site","Report content"};
	AdsBannerTaskList bannerTask;
	
	private AdminAdFetch adminAdFetch;
	/**
	 * A Handler built with no arguments binds to the looper of the thread that creates this view,
	 * so adminAdRun runs there.
	 */
	private Handler adminAdHandler=new Handler();
	/**
	 * Starts a fetch only when none is in flight; adminAdFetch is cleared in onPostExecute, so an
	 * extra post, for example from resumeAds during a fetch, does not start a second one.
	 */
	private Runnable adminAdRun=new Runnable() {
		
		@Override
		public void run() {
			if (adminAdFetch == null) {
				adminAdFetch=new AdminAdFetch();
				adminAdFetch.execute();
			}
		}
	};
	private String[] reportList;
	private AlertDialog reportAlert;
	private ListView reportListView;
	/**
	 * -1 means no reason chosen yet; position 4 is the entry that enables free-text input in
	 * edtOther.
	 */
	int reportSel=-1;
	private EditText edtOther;
	private RequestApiController.AsyncTaskCompleteListener callback=this;
	
	/**
	 * Only the single-argument constructor exists, so the view is built in code rather than
	 * inflated from a layout.
	 */
	public BuzzAppAdView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.buzzapp_ad_view, this);
		imageView = (ImageView) findViewById(R.id.imageView);
		// The regional banner stays hidden until a load returns an ad.
		imageView.setVisibility(GONE);
		imgBottomAdminAd = (ImageView) findViewById(R.id.imgBottomAdminAd);
		iLoader = new BuzzAppImageLoader(context);
		iLoader.stub_id = 0;
		adminImgLoader = new BuzzAppImageLoader(context);
		adminImgLoader.stub_id = 0;
	}
	
	/**
	 * Fetches the admin advertisement and schedules the next fetch.
	 */
	private class AdminAdFetch extends AsyncTask<Void, Void, String>{
		/**
		 * Created in onPreExecute on the main thread, filled in the background and read in
		 * onPostExecute.
		 */
		private AdsBanner adsBanner;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			adsBanner=new AdsBanner();			
		}


		@Override
		protected String doInBackground(Void... params) {
			String url="http://api.example/apis/API2/api_list_web_banner.php";
			HttpCalls request=new HttpCalls();
			String err;
			try {
				request.onGetExecute(url);
				// The result is "" on success or an error message; onPostExecute treats only the
				// empty string as success.
				err=onJsonParsing(request.contents);
			} catch (IOException e) {
				e.printStackTrace();
				err=getContext().getString(R.string.io_error);
			} catch (JSONException e) {
				e.printStackTrace();
				err=getContext().getString(R.string.json_parsing_error);
			}
			return err;
		}

		private String onJsonParsing(String contents) throws JSONException {
			String err;
			JSONObject json=new JSONObject(contents);
			// The status check ignores case. Missing Banner_Image or Banner_Link makes getString
			// throw, which yields the json_parsing_error text.
			if (json.getString("status").equalsIgnoreCase("ok")) {
				adsBanner.bannerImage=json.getString("Banner_Image");
				adsBanner.bannerLink=json.getString("Banner_Link");
				err="";
			}else{
				// "error" wins over "message": {"status":"fail","message":"x"} yields "x", and a
				// response with neither yields "Invalid response".
				if (json.has("error")) {
					err=json.getString("error");
				}else if (json.has("message")) {
					err=json.getString("message");
				}else{
					err="Invalid response";
				}
			}
			return err;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result!=null && result.isEmpty()) {
				// The link is stored as the view's tag so the click handler reads it from the view
				// that was tapped.
				adminImgLoader.DisplayImage(adsBanner.bannerImage, imgBottomAdminAd);
				imgBottomAdminAd.setTag(adsBanner.bannerLink);
				imgBottomAdminAd.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String url=v.getTag().toString();
						Intent intent=new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						v.getContext().startActivity(intent);
					}
				});
			}
			// Cleared before reposting so the next run of adminAdRun starts a new fetch; the
			// reload is scheduled 60 s later whether or not this fetch succeeded.
			adminAdFetch=null;
			adminAdHandler.postDelayed(adminAdRun, ADMIN_AD_REFRESH_RATE);
		}
		
	}
	
	/** Starts the regional banner cycle and the admin banner; pauseAds stops both. */
	public void resumeAds() {
		// Starts a regional load only when none is active, while the admin fetch is posted to run
		// at once.
		if (bannerTask == null) {
			bannerTask = new AdsBannerTaskList();
			bannerTask.execute();
		}
		adminAdHandler.post(adminAdRun);
	}
	
	/**
	 * Clears bannerTask and adminAdFetch after cancelling so a later resumeAds starts fresh, and
	 * removes any pending admin reload.
	 */
	public void pauseAds() {
		if (timer != null)
			timer.cancel();
		if (bannerTask != null)
			bannerTask.cancel(true);
		bannerTask = null;
		adminAdHandler.removeCallbacks(adminAdRun);
		if (adminAdFetch != null)
			adminAdFetch.cancel(true);
		adminAdFetch = null;
	}
	
	public void onDestroy() {
		pauseAds();
	}
	
	private class AdsBannerTaskList extends AsyncTask<Void, Void, String>{
		private SharedPreferences pref;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			packageType +=1;
			if (packageType == 4)
				packageType =1;
		    // Read here on the main thread so doInBackground can build the URL from it; a missing
		    // user_id is sent as 0.
		    pref=PreferenceManager.getDefaultSharedPreferences(getContext());
		}

		@Override
		protected String doInBackground(Void... params) {
			String url="http://api.example/apis/API2/api_list_advertisements_by_region.php?User_ID="+pref.getInt("user_id", 0)+"&Package_Type="+packageType;
			HttpCalls request=new HttpCalls();
			String err;
			try {
				request.onGetExecute(url);
				err=parseJson(request.contents);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				err=getContext().getString(R.string.clientprotocol_error);
			} catch (IOException e) {
				e.printStackTrace();
				err=getContext().getString(R.string.io_error);
			} catch (JSONException e) {
				e.printStackTrace();
				err=getContext().getString(R.string.json_parsing_error);
			}
			return err;
		}

		private String parseJson(String contents) throws JSONException {
			JSONObject json=new JSONObject(contents);
			// Non-"ok" statuses leave adBanner null and still return "", so an error string only
			// comes from a caught exception.
			adBanner=null;
			if (json.getString("status").equalsIgnoreCase("ok")) {
				JSONObject advertisements=json.getJSONObject("advertisements");
				adBanner=BuzzUtils.jsonToAdsBanner(advertisements);
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// On success, an impression is reported only for package type 2, and a tap on the
			// banner opens the action menu.
			if (result!=null) {
				if (result.isEmpty()){
					if(packageType==2){
						ImpressionUpdateTask impressionUpdateTask=new ImpressionUpdateTask();
						impressionUpdateTask.execute();
					}
					imageView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							promptAction();
						}

					});
				}else{
					Log.d(TAG, "Response "+result);
				}
			}else{
				Log.d(TAG, "Response getting null");
			}
			
			
			// Each load ends by arming a one-shot timer, and MyTimerTask starts the next load,
			// which forms the refresh loop. The ad's refreshRate is used as milliseconds; with no
			// ad the banner is hidden and the retry waits 60 s.
			timer=new Timer();
			myTimerTask=new MyTimerTask();
			if(adBanner!=null){
				imageView.setVisibility(VISIBLE);
		    	iLoader.DisplayImage(adBanner.bannerImage, imageView);
				timer.schedule(myTimerTask, adBanner.refreshRate);
			}else {
				imageView.setVisibility(GONE);
				timer.schedule(myTimerTask, ADMIN_AD_REFRESH_RATE);
			}
		}
		
		protected void promptAction() {
			new AlertDialog.Builder(getContext()).setItems(actionList, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						onVisitSite();
						break;
					case 1:
						onPromptBlock();
						break;

					default:
						break;
					}
				}
			}).create().show();
		}
	}
	
	private void onVisitSite() {
		try {
			String url=adBanner.bannerLink;
			if (!url.startsWith("http")) {
				url="http://"+url;
			}
			Intent intent=new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			getContext().startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The dialog is built once and reused, so the chosen reason and typed text persist between
	 * shows; only the error on edtOther is cleared each time.
	 */
	private void onPromptBlock() {
		if (reportAlert==null) {
			if (reportList==null) {
				reportList=BuzzAppAdView.this.getResources().getStringArray(R.array.report_list);
			}
			
			View view=LayoutInflater.from(getContext()).inflate(R.layout.alert_report_layout, null);
			edtOther=(EditText)view.findViewById(R.id.edtOther);
			reportListView=(ListView)view.findViewById(R.id.list);
			ArrayAdapter<String> adapter=new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_single_choice, reportList);
			reportListView.setAdapter(adapter);
			reportListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			reportListView.setTextFilterEnabled(true);
			
			reportListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					reportSel=position;
					// Only position 4 enables the free-text field; any other choice disables it.
					if (position==4) {
						edtOther.setEnabled(true);
					}else{
						edtOther.setEnabled(false);
					}
				}
			});
			
			// The positive button gets a null listener here and is given its own click handler in
			// onShow. That lets a click fail validation without the dialog closing itself.
			reportAlert=new AlertDialog.Builder(getContext())
								.setTitle(R.string.report)
								.setView(view)
								.setPositiveButton(R.string.report, null)
		        				.setNegativeButton(R.string.cancel, null)
		        				.create();
			reportAlert.setOnShowListener(new DialogInterface.OnShowListener() {
				
				@Override
				public void onShow(DialogInterface dialog) {
					Button b = reportAlert.getButton(AlertDialog.BUTTON_POSITIVE);
	                b.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Submission needs a chosen reason, and choice 4 also needs non-blank
							// text; the dialog is dismissed only after onReportSubmitting.
							if (reportSel<0) {
								Utility.showWarningDialog(getContext(), getContext().getString(R.string.please_select_report_type));
							}else{
								String reasonStr="";
								if (reportSel==4) {
									reasonStr=edtOther.getText().toString().trim();
									if (reasonStr.isEmpty()) {
										edtOther.requestFocus();
										edtOther.setError(getContext().getString(R.string.please_enter_reason_report));
										return;
									}
								}
								onReportSubmitting(reportSel, reasonStr);
								reportAlert.dismiss();
							}
						}
					});
				}
			});
		}
		edtOther.setError(null);
		reportAlert.show();
	}
	
	/**
	 * Report_Type is the list index plus one, so the first reason is sent as "1". The endpoint
	 * travels in the map under "url", and getContext() must be an Activity because of the cast.
	 */
	private void onReportSubmitting(int reportId, String other) {
//		call api to submit user report
		Map<String, String> map=new HashMap<String, String>();
		map.put("url", "http://api.example/apis/API2/api_set_spam_message.php");
		map.put("User_ID", String.valueOf(pref.getInt("user_id", 0)));
		map.put("User_ID", String.valueOf(pref.getInt("user_id", 0)));
		map.put("Content_ID", adBanner._ID);
		map.put("Content_Type", "A");
		map.put("Report_Type", String.valueOf(reportId+1));
		map.put("Report Message", String.valueOf(other));
		new RequestApiController((Activity) getContext(), map, true, REQUEST_REPORT_CONTENT, "POST", callback);
	}

	@Override
	public void onTaskCompleted(String result, boolean status, int requestCode) {
		switch (requestCode) {
		case REQUEST_REPORT_CONTENT:
			try {
				onJsonParseReport(result);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}
	}

	private void onJsonParseReport(String result) throws JSONException {
		JSONObject json=new JSONObject(result);
		// Unlike the banner parsers, this status check is case-sensitive.
		if (json.getString("status").equals("ok")) {
			Toast.makeText(getContext(), getContext().getString(R.string.report_submitted),
					Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(getContext(), getContext().getString(R.string.report_submit_fail), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onError(Object result, boolean status, int requestCode) {
		
	}
	
	/**
	 * Runs on the Timer's own thread. It replaces bannerTask with a fresh load, which in turn arms
	 * the next timer.
	 */
	class MyTimerTask extends TimerTask{
		@Override
		public void run() {
			bannerTask=null;
			if(bannerTask == null){
	    		bannerTask=new AdsBannerTaskList();
	    		bannerTask.execute();
	     	}
			myTimerTask=null;
		}
	}
	
	/**
	 * Reports an impression for the current banner.
	 */

	private class ImpressionUpdateTask extends AsyncTask<Void, Void, String>{

		/**
		 * adBanner is read when the task runs. A null banner ends in the catch-all, which returns
		 * the exception message, and the result is only logged.
		 */
		@Override
		protected String doInBackground(Void... params) {
			String err;
			try {
				String url="http://api.example/apis/API2/api_update_impression.php?Banner_ID="+adBanner._ID;
				HttpCalls request=new HttpCalls();
				request.onGetExecute(url);
				err=parseJson(request.contents);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				err=getContext().getString(R.string.clientprotocol_error);
			}catch (IOException e) {
				e.printStackTrace();
				err=getContext().getString(R.string.io_error);
			}catch (JSONException e) {
				e.printStackTrace();
				err=getContext().getString(R.string.json_parsing_error);
			}catch (Exception e) {
				e.printStackTrace();
				err=e.getMessage();
			}
			return err;
		}

		private String parseJson(String contents) throws JSONException {
			JSONObject json=new JSONObject(contents);
			if (json.getString("status").equalsIgnoreCase("ok")) {
				
			}
			// Returns "" for any parseable response, whatever its status.
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.d(TAG, "Response "+result);
		}
		
	}
}
