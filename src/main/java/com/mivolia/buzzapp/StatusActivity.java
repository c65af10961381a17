package com.mivolia.buzzapp;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.mivolia.buzzapp.util.RequestApiController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Chooses a ready-made status or takes a typed one, sends it to the server and keeps it in the
 * pref "status"; returns RESULT_OK to UpdateProfileActivity, which shows the pref again.
 */
public class StatusActivity extends BaseActivity implements RequestApiController.AsyncTaskCompleteListener {

	private static final int REQUEST_UPDATE_STATUS = 1003;
	private EditText statusEdit;
	private String status;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_status);
		if (getActionBar() != null) {
			getActionBar().setTitle(R.string.update_status);
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		statusEdit = (EditText) findViewById(R.id.status_edit);
		statusEdit.setHint(R.string.update_your_status);
		statusEdit.setText(pref.getString("status", "Available"));

		final List<String> statuses = BuzzApp.dbSource.getStatusList();
		ListView listView = (ListView) findViewById(R.id.statusList);
		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_list_item1, statuses));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				statusEdit.setText(statuses.get(index));
				onUpdateStatus();
			}
		});
		findViewById(R.id.update_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onUpdateStatus();
			}
		});
	}

	private void onUpdateStatus() {
		status = statusEdit.getText().toString().trim();
		if (status.equals("")) {
			statusEdit.requestFocus();
			statusEdit.setError(getString(R.string.status_cannot_empty));
			return;
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("url", "http://api.example/apis/API2/api_update_status.php");
		map.put("User_ID", String.valueOf(pref.getInt("user_id", 0)));
		map.put("Status", status);
		new RequestApiController(this, map, true, REQUEST_UPDATE_STATUS, "POST", this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onTaskCompleted(String response, boolean requestLoading, int requestCode) {
		try {
			JSONObject json = new JSONObject(response);
			if (json.getString("status").equalsIgnoreCase("ok")) {
				pref.edit().putString("status", status).commit();
				showToast(R.string.status_updated_successfully);
				setResult(RESULT_OK);
				finish();
			} else {
				showResponseMessage(json);
			}
		} catch (Exception e) {
			e.printStackTrace();
			showToast(R.string.something_goes_wrong);
		}
	}

	@Override
	public void onError(Object object, boolean requestLoading, int requestCode) {
	}
}
