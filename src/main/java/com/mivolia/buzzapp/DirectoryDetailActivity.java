/*
 * Shows one directory entry received under the "directory" intent extra, fills the detail views
 * from it, and lets the user open its link, chat with its poster, or report it. The report dialog
 * is built on first use and reused after that. Its positive button is rewired once the dialog is
 * shown, so invalid input keeps the dialog open. A valid choice is posted through
 * RequestApiController, whose reply comes back to onTaskCompleted. A bottom ad view is paused and
 * resumed with the activity.
 */
package com.mivolia.buzzapp;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivolia.buzzapp.customviews.BuzzAppAdView;
import com.mivolia.buzzapp.models.Directories;
import com.mivolia.buzzapp.util.BuzzAppImageLoader;
import com.mivolia.buzzapp.util.RequestApiController;
import com.mivolia.buzzapp.util.Utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DirectoryDetailActivity extends BaseActivity implements
		RequestApiController.AsyncTaskCompleteListener {

	/**
	 * Request code passed to RequestApiController and matched in onTaskCompleted to route the
	 * report reply.
	 */
	private static final int REQUEST_REPORT_CONTENT = 1111;

	private SharedPreferences pref;
	private Directories dir;

	private BuzzAppAdView adsView;

	private ActionBar actionBar;
	private String[] reportList;
	private AlertDialog reportAlert;
	private EditText edtOther;

	private ListView reportListView;
	/**
	 * Index of the report type tapped in the dialog list, or -1 until a row is tapped, which the
	 * submit handler treats as no selection. It keeps its value when the dialog is reopened.
	 */
	int reportSel = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_directory_detail);

		pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		// The extras must carry a serialized Directories under "directory"; every view below, the
		// menu and the report request read from it.
		dir = (Directories) getIntent().getExtras().getSerializable("directory");

		actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setTitle(dir.title);
		}

		TextView titleView = (TextView) findViewById(R.id.title);
		TextView subPackView = (TextView) findViewById(R.id.pack_view);
		TextView descView = (TextView) findViewById(R.id.description_view);
		TextView postByView = (TextView) findViewById(R.id.posted_by_view);
		TextView postOnView = (TextView) findViewById(R.id.posted_on_view);

		View urlLinkBtn = findViewById(R.id.dir_link_btn);
		urlLinkBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// dir.url is parsed as given and handed to whatever activity handles ACTION_VIEW.
				intent.setData(Uri.parse(dir.url));
				startActivity(intent);
			}
		});

		titleView.setText(dir.title);
		subPackView.setText("Subscription: " + dir.subPack.name);
		subPackView.setVisibility(View.GONE);
		descView.setText(dir.description);
		postByView.setText(dir.name);
		postOnView.setText(dir.date);

		ImageView imageView = (ImageView) findViewById(R.id.imageView);
		BuzzAppImageLoader iLoader = new BuzzAppImageLoader(getContext());
		iLoader.stub_id = R.drawable.dir_noimage;
		iLoader.DisplayImage(dir.images, imageView);
		
		findViewById(R.id.report_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPromptBlock();
			}
		});

		((ScrollView) findViewById(R.id.bg_logo_scroll_container))
		.setEnabled(false);
		
		// The ad view is created unconditionally here because onResume and onPause call it without
		// a null check.
		adsView = new BuzzAppAdView(getContext());
		LinearLayout adsContainer = (LinearLayout) findViewById(R.id.bottom_ads_container);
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
		
		// The chat item stays in the menu but is disabled when isUser is false, so the buzz_user
		// case below is only reached for entries with isUser set.
		if(!dir.isUser) {
			menu.findItem(R.id.buzz_user).setEnabled(false);
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items handled here report true; any other item falls through to the base class, whose
		// result is returned instead.
		boolean isConsume = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		case R.id.buzz_user:
			Intent intent = new Intent(getContext(), ChatActivity.class);
			// dir.user is handed to ChatActivity under the "friend" extra.
			intent.putExtra("friend", dir.user);
			startActivity(intent);
			break;

		default:
			isConsume = super.onOptionsItemSelected(item);
			break;
		}
		return isConsume;
	}

	private DirectoryDetailActivity getContext() {
		return DirectoryDetailActivity.this;
	}

	private void onPromptBlock() {

		// The dialog, its list and edtOther are built only on the first call and then kept in
		// fields. Later calls only clear the old error and show the dialog again with the previous
		// selection.
		if (reportAlert == null) {
			if (reportList == null)
				reportList = getResources().getStringArray(R.array.report_list);

			View view = getLayoutInflater().inflate(R.layout.alert_report_layout, null);
			edtOther = (EditText) view.findViewById(R.id.edtOther);

			reportListView = (ListView) view.findViewById(R.id.list);

			// Rows come from the report_list string array; with CHOICE_MODE_SINGLE the list checks
			// the tapped row, and the item listener copies its position into reportSel.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getContext(),
					android.R.layout.simple_list_item_single_choice, reportList);
			reportListView.setAdapter(adapter);
			reportListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			reportListView.setTextFilterEnabled(true);
			reportListView
			.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent,
						View view, int position, long id) {
					reportSel = position;
					// the fifth report type takes a free-text reason
					if (position == 4) {
						edtOther.setEnabled(true);
					} else {
						edtOther.setEnabled(false);
					}
				}
			});

			reportAlert = new AlertDialog.Builder(getContext())
			.setTitle(R.string.report).setView(view)
			.setPositiveButton(R.string.report, null)
			.setNegativeButton(R.string.cancel, null)
			.create();
			// The positive button only exists once the dialog is shown, so its click handler is
			// replaced in onShow. The replacement does not dismiss the dialog by itself, which
			// lets a failed check leave it open.
			reportAlert
			.setOnShowListener(new DialogInterface.OnShowListener() {

				@Override
				public void onShow(DialogInterface dialog) {
					Button b = reportAlert
							.getButton(AlertDialog.BUTTON_POSITIVE);
					b.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {

							// No row tapped yet: warn and keep the dialog open.
							if (reportSel < 0) {
								Utility.showWarningDialog(getContext(),
										getString(R.string.please_select_report_type));
							} else {
								String reasonStr = "";
								// Position 4 needs a non-blank typed reason. For example, input of
								// three spaces trims to empty, so the field gets an error and the
								// click returns without submitting.
								if (reportSel == 4) {
									reasonStr = edtOther.getText().toString()
											.trim();
									if (reasonStr.isEmpty()) {
										edtOther.requestFocus();
										edtOther.setError(getString(R.string.please_enter_reason_report));
										return;
									}
								}

								// Every type except position 4 sends an empty reason string.
								onReportSubmitting(reportSel, reasonStr);
								reportAlert.dismiss();
							}
						}// onclick
					});
				}// onshowlistener
			});
		}
		// Clears an error left from an earlier attempt before the reused dialog is shown again.
		edtOther.setError(null);
		reportAlert.show();
	}

	/**
	 * Builds the report parameters and starts a POST through RequestApiController, tagged with
	 * REQUEST_REPORT_CONTENT so the reply reaches onTaskCompleted.
	 */
	private void onReportSubmitting(int reportId, String other) {

		Map<String, String> map = new HashMap<String, String>();
		map.put("url", "http://chat-service.example/apis/API2/api_set_spam_message.php");
		// The stored user id defaults to 0 when none has been saved.
		map.put("User_ID", pref.getInt("user_id", 0) + "");
		map.put("User_ID", pref.getInt("user_id", 0) + "");
		map.put("Content_ID", dir.ID);
		map.put("Content_Type", "D");
		// Report_Type is one-based: list position 0 is sent as 1, so the free-text type at
		// position 4 is sent as 5.
		map.put("Report_Type", (reportId + 1) + "");
		map.put("Report Message", other + "");
		new RequestApiController(getContext(), map, true,
				REQUEST_REPORT_CONTENT, "POST", this);
	}

	@Override
	public void onTaskCompleted(String response, boolean isLoading,
			int requestCode) {
		// Only the report request code is handled; any other code is ignored.
		switch (requestCode) {
		case REQUEST_REPORT_CONTENT:
			try {
				onJsonParseReport(response);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}

	}

	private void onJsonParseReport(String response) throws JSONException {
		JSONObject jsonObject = new JSONObject(response);

		// Any status other than "ok" is shown as a failed submission.
		if (jsonObject.getString("status").equals("ok")) {
			Toast.makeText(getContext(), getString(R.string.report_submitted),
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getContext(),
					getString(R.string.report_submit_fail), Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	public void onError(Object errorResponse, boolean isLoading,
			int requestCode) {
	}

}
