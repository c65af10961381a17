/*
 * Shows one classified ad, read from the launching Intent under "classified", by filling text
 * views, an image pager and an ad banner in onCreate. The contact button opens a dialog that
 * offers email, call or both, depending on which of the ad's email and phone are non-empty, and
 * then starts the matching system Intent. The report button builds a single-choice report dialog
 * on first use and reuses it after that. Its positive button checks the choice before
 * onReportSubmitting posts the report through RequestApiController. The reply arrives in
 * onTaskCompleted under REQUEST_REPORT_CONTENT and is shown as a toast. The ad view is paused and
 * resumed along with the activity.
 */
package com.mivolia.buzzapp;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivolia.buzzapp.adapters.ClassifiedImagePreviewAdapter;
import com.mivolia.buzzapp.customviews.BuzzAppAdView;
import com.mivolia.buzzapp.customviews.CirclePageIndicator;
import com.mivolia.buzzapp.models.Classified;
import com.mivolia.buzzapp.util.BuzzAppImageLoader;
import com.mivolia.buzzapp.util.RequestApiController;
import com.mivolia.buzzapp.util.Utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassifiedDetailActivity extends BaseActivity implements RequestApiController.AsyncTaskCompleteListener{
	/**
	 * Request code given to RequestApiController for the report call and matched in
	 * onTaskCompleted to route its response.
	 */
	private static final int REQUEST_REPORT_CONTENT = 1111;
	private Classified detail;
	private ClassifiedImagePreviewAdapter classifiedImgAdapter;
	private ActionBar actionBar;
	private BuzzAppImageLoader iLoader;
	private BuzzAppAdView adsView; 
	private AlertDialog reportAlert; 
	private ListView reportListView;
	private EditText edtOther;
	/**
	 * Index of the chosen report reason, where -1 means nothing is chosen yet and the positive
	 * button rejects it. The value lives on the activity, so it survives reopening the cached
	 * dialog.
	 */
	private int reportSel = -1;
	private String[] reportList;
	private SharedPreferences pref;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_classified_detail);
		pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		// The Intent must carry a Serializable Classified under "classified", because every later
		// step reads detail.
		detail = (Classified) getIntent().getExtras().getSerializable("classified");
		actionBar=getActionBar();
		if(actionBar!=null){
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setTitle(detail.title);
		}
		TextView titleView = (TextView)findViewById(R.id.title);  
		TextView subPackView = (TextView)findViewById(R.id.pack_view);  
		TextView descView=(TextView)findViewById(R.id.description_view);
		TextView postByView = (TextView)findViewById(R.id.posted_by_view);  
		TextView postOnView = (TextView)findViewById(R.id.posted_on_view);
		TextView locationView = (TextView)findViewById(R.id.location_by_view);
		View urlLinkBtn = findViewById(R.id.dir_link_btn);
		urlLinkBtn.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				promptContactOption();
			}
		});
		titleView.setText(detail.title);
		subPackView.setText("Subscription: "+detail.subPack.name);
		// The subscription text is filled in, but the view is hidden straight away.
		subPackView.setVisibility(View.GONE);
		descView.setText(detail.description);
		// The phone is added to the poster's name only when it is non-empty, giving for example
		// "Ann, Phone: 555" instead of just "Ann".
		if(detail.phone.isEmpty()){
			postByView.setText(detail.name);
		}else {
			postByView.setText(detail.name+", Phone: "+detail.phone);
		}
		postOnView.setText(detail.date);
		locationView.setText(detail.location);
		iLoader=new BuzzAppImageLoader(getContext());
		iLoader.stub_id=R.drawable.dir_noimage;
		iLoader.isSample=true;
		ViewPager pager=(ViewPager)findViewById(R.id.pager);
		// The pager is shown only when thumbnails exist, and its adapter is given the full images
		// list. With no thumbnails, the whole image container is hidden instead.
		if(detail.thumbImagesList.size()>0){
			classifiedImgAdapter = new ClassifiedImagePreviewAdapter(getContext(),detail.imagesList);
			pager.setAdapter(classifiedImgAdapter);
			CirclePageIndicator titleIndicator = (CirclePageIndicator)findViewById(R.id.titles_page_indicator);
			titleIndicator.setViewPager(pager);
		}else{
			findViewById(R.id.image_container).setVisibility(View.GONE);
		}
		findViewById(R.id.report_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPromptBlock();
			}
		});
		((ScrollView)findViewById(R.id.bg_logo_scroll_container)).setEnabled(false);
		// onResume and onPause call this ad view, so it has to be created here in onCreate, which
		// runs before both.
		adsView = new BuzzAppAdView(getContext());
		LinearLayout adsContainer =(LinearLayout) findViewById(R.id.bottom_ads_container);
		adsContainer.addView(adsView);
	}
	@Override
	protected void onResume() {
		super.onResume();
		adsView.resumeAds();
	}
	@Override
	protected void onPause() {
		super.onPause();
		adsView.pauseAds();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_buzzapp_chat, menu);
		// When the ad's poster is not a user, the chat menu entry stays visible but is disabled.
		if(!detail.isUser)
			menu.findItem(R.id.buzz_user).setEnabled(false);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean status = true; 
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.buzz_user:
			Intent intent = new Intent(getContext(), ChatActivity.class);
			intent.putExtra("friend", detail.user);
			startActivity(intent);
			break;
		default:
			// Items not handled here go to BaseActivity, and its result is returned.
			status = super.onOptionsItemSelected(item);		
		}
		return status;
	}
	protected void promptContactOption() {
		String[] items;
		// The position of each entry must match the switch below: 0 is Email, 1 is Call; a phone
		// alone offers only Call.
		final boolean callOnly = detail.email.isEmpty() && !detail.phone.isEmpty();
		if(!detail.email.isEmpty() && !detail.phone.isEmpty()){
			items = new String[]{"Email","Call"};
		}else if(callOnly)
			items = new String[]{"Call"};
		else
			items = new String[]{"Email"};
		new AlertDialog.Builder(getContext()).
				setTitle("Action").setItems(items,new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					Intent intent = new Intent();
					// With a phone only, the single "Call" item has index 0, so callOnly forces it
					// into case 1 instead of the Email branch.
					switch (callOnly ? 1 : which) {
					case 0:
						intent.setAction(Intent.ACTION_SEND);
						// The message/rfc822 type lets the system offer apps that handle email for
						// ACTION_SEND.
						intent.setType("message/rfc822");
						intent.putExtra(Intent.EXTRA_EMAIL, new String[]{detail.email});
						break;
					case 1:
						TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// A device with no telephony radio gets a warning instead, and the early
						// return skips startActivity.
						if(tm.getPhoneType()==TelephonyManager.PHONE_TYPE_NONE){
							showMessage(getString(R.string.voice_call_not_support_in_device));
							return;
						}
						// ACTION_DIAL opens the dialer with the number filled in rather than
						// placing the call itself.
						intent.setAction(Intent.ACTION_DIAL);
						intent.setData(Uri.parse("tel:"+detail.phone));
						break;
					default:
						break;
					}
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
					showMessage(e.getMessage());
				}
			}
		}).create().show();
	}
	protected void showMessage(String string) {
		new AlertDialog.Builder(getContext()).
		setTitle("Warning")
		.setMessage(string)
		.setPositiveButton(R.string.ok, null)
		.create().show();
	}
	/**
	 * Returns the activity itself, so anonymous listeners can pass it where a Context is needed.
	 */
	private ClassifiedDetailActivity getContext() {
		return this;
	}
	private void onPromptBlock() {
		// The dialog, its list and edtOther are built only on the first tap and reused afterwards,
		// so the earlier selection and typed text are still there on the next opening.
		if(reportAlert==null){
			if(reportList==null){
				reportList  = getResources().getStringArray(R.array.report_list);
			}
			View view = getLayoutInflater().inflate(R.layout.alert_report_layout, null);
			edtOther = (EditText) view.findViewById(R.id.edtOther);
			reportListView = (ListView) view.findViewById(R.id.list);
		    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
		            android.R.layout.simple_list_item_single_choice,reportList );
		    reportListView.setAdapter(adapter);
		    reportListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		    reportListView.setTextFilterEnabled(true);
		    reportListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					reportSel = position;
					// the fifth entry lets the user type a custom reason
					if(position==4){
						edtOther.setEnabled(true);
					}else edtOther.setEnabled(false);
				}
			});
			
			reportAlert = new AlertDialog.Builder(getContext())
							.setTitle(R.string.report)
							.setView(view)
							.setPositiveButton(R.string.report, null)
							.setNegativeButton(R.string.cancel, null)
							.create();
			reportAlert.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {

					// The dialog's buttons can be fetched only once it has been created and shown,
					// which is why they are wired in the show listener.
					Button b = reportAlert.getButton(AlertDialog.BUTTON_POSITIVE);
					b.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(reportSel<0){
								Utility.showWarningDialog(getContext(), getString(R.string.please_select_report_type));
							} else {
								String reasonStr = "";
								// Choosing index 4 requires non-empty trimmed text. Blank text
								// marks the field with an error, and the return keeps the dialog
								// open.
								if(reportSel == 4){
									reasonStr = edtOther.getText().toString().trim();
									if(reasonStr.isEmpty()){
										edtOther.requestFocus();
										edtOther.setError(getString(R.string.please_enter_reason_report));
										return;
									}
								}
								onReportSubmitting(reportSel,reasonStr);
								reportAlert.dismiss();
							}
						}
					});
				}
			});
			
		}
		// Clears any error left from an earlier failed submit before the dialog shows again.
		edtOther.setError(null);
 		reportAlert.show();
	}
	private void onReportSubmitting(int reportId,String other) {
		Map<String, String> map= new HashMap<String, String>();
		map.put("url", "http://api.example/apis/API2/api_set_spam_message.php");
		// The user id comes from the default preferences, with 0 when it is absent.
		map.put("User_ID", ""+pref.getInt("user_id", 0));
		map.put("Content_ID", detail.ID);
		map.put("Content_Type", "C");
		// The sent report type is the list index plus one, so index 4 goes out as "5".
		map.put("Report_Type", ""+(reportId+1));
		map.put("Report Message", ""+other);
		// This activity is given as the listener along with REQUEST_REPORT_CONTENT, which
		// onTaskCompleted switches on.
		new RequestApiController(this, map, true, REQUEST_REPORT_CONTENT, "POST", this);
	}
	@Override
	public void onTaskCompleted(String response, boolean requestLoading,int requestCode) {
		switch (requestCode) {
		case REQUEST_REPORT_CONTENT:
			// Parse failures, including a missing "status" key, are caught and shown as a toast.
			try {
				onJsonParseReport(response);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
		
	}
	private void onJsonParseReport(String response) throws JSONException {
		JSONObject jsonObj = new JSONObject(response);
		String status = jsonObj.getString("status");
		// Only the exact status "ok" counts as success, and any other value shows the failure
		// toast.
		if(status.equals("ok")){
			Toast.makeText(getContext(), getString(R.string.report_submitted), Toast.LENGTH_SHORT).show();
		}else {
			Toast.makeText(getContext(), getString(R.string.report_submit_fail), Toast.LENGTH_SHORT).show();
		}
	}
	@Override
	public void onError(Object object, boolean requestLoading,int requestCode) {
		
	}
	
}
