/*
 * Shows advertisement packages in a ViewPager fed by AdsPackagesPageAdapter, with a
 * TitlePageIndicator for page titles and an ad view at the bottom. A successful result for
 * ADS_PURCHASE_PAYPAL starts a PurchasePackTask. The activity implements
 * OnAdsPackPurchasedListener, whose onSuccess and onFailure report the outcome of a purchase.
 * Success may offer the pay link in a dialog and always reloads the list fragment on the first
 * page; failure shows the message in a dialog.
 */
package com.mivolia.buzzapp;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivolia.buzzapp.adapters.AdsPackagesPageAdapter;
import com.mivolia.buzzapp.customviews.BuzzAppAdView;
import com.mivolia.buzzapp.customviews.TitlePageIndicator;
import com.mivolia.buzzapp.fragment.AdsPackagesListFragment;
import com.mivolia.buzzapp.listeners.OnAdsPackPurchasedListener;
import com.mivolia.buzzapp.models.AdsPackage;
import com.mivolia.buzzapp.util.AlertDialogManager;
import com.mivolia.buzzapp.util.CompatibilityUtil;
import com.mivolia.buzzapp.util.ConnectionDetector;
import com.mivolia.buzzapp.util.PurchasePackTask;
import com.mivolia.buzzapp.util.Utility;

public class AdsPackageListActivity extends BaseActivity implements OnAdsPackPurchasedListener {
	
	private static final String TAG = AdsPackageListActivity.class.getSimpleName();
	/**
	 * Request code matched in onActivityResult to start the purchase task.
	 */
	private static final int ADS_PURCHASE_PAYPAL = 1234;
	
	private AdsPackagesPageAdapter adsAdapter;
	private AdsPackage pack;
	
	private ConnectionDetector cd;
	private AlertDialogManager noConnDialog;
	
	private Resources res;
	private boolean isTablet;
	private SharedPreferences pref;
	private ActionBar actionbar;
	private TextView titleView;
	private BuzzAppAdView adsView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ads_packages_list);
		
		isTablet = CompatibilityUtil.isTablet(getContext());
		pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		res = getResources();
		
		actionbar = getActionBar();
		if (actionbar != null) {
			View actionView = LayoutInflater.from(this).inflate(R.layout.actionbar, null);
			
			titleView = (TextView) actionView.findViewById(R.id.title);
			
			ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
			actionbar.setCustomView(actionView, lp);
			
			// Showing home and up lets taps on the home icon reach onOptionsItemSelected as
			// android.R.id.home, where they map to back.
			actionbar.setDisplayHomeAsUpEnabled(true);
			actionbar.setDisplayShowHomeEnabled(true);
			actionbar.setTitle(R.string.advertisement_packages);
		}
		
		cd = new ConnectionDetector(getContext());
		noConnDialog = new AlertDialogManager();
		
		adsAdapter = new AdsPackagesPageAdapter(this, getSupportFragmentManager());
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(adsAdapter);
		
		TitlePageIndicator titleIndicator = (TitlePageIndicator) findViewById(R.id.titles_page_indicator);
		titleIndicator.setViewPager(pager);
		
		adsView = new BuzzAppAdView(getContext());
		LinearLayout adsContainer = (LinearLayout) findViewById(R.id.bottom_ads_container);
		adsContainer.addView(adsView);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		adsView.resumeAds();
		Utility.setLanguage(res, pref);
		setViewResource();
	}
	
	/**
	 * Runs on every resume after Utility.setLanguage. It sets the title again, passes the activity
	 * to the adapter's onUpdateResource, then notifies the adapter so the pager redraws.
	 */
	private void setViewResource() {
		titleView.setText(R.string.advertisement_packages);
		adsAdapter.onUpdateResource(this);
		adsAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		adsView.pauseAds();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case ADS_PURCHASE_PAYPAL:
				if (resultCode == RESULT_OK) {
					// The purchase runs only for RESULT_OK with a connection; this activity is
					// passed as both the first and third argument of PurchasePackTask.
					if (cd.isConnectingToInternet()) {
						PurchasePackTask purchaseTask = new PurchasePackTask(getContext(), pack, getContext());
						purchaseTask.execute();
					} else {
						showNoConnection();
					}
				}
				break;
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
    	case android.R.id.home:
    		// After going back, control still falls through to super, whose return value is used.
    		onBackPressed();
    		break;
    	}
		return super.onOptionsItemSelected(item);
	}
	
	private AdsPackageListActivity getContext() {
		return this;
	}
	
	public void showMessage(String message) {
		new AlertDialog.Builder(getContext())
		.setMessage(message)
		.setPositiveButton(R.string.ok, null)
		.create().show();
	}
	
	private void showNoConnection() {
		noConnDialog.showAlertDialog(getContext(), 
				getString(R.string.no_connection_title), 
				getString(R.string.no_connection_msg), false);
	}

	@Override
	public void onSuccess(AdsPackage adsPack, String payLink) {
		if (adsPack != null) {
			// The pay dialog appears only when the price text contains "$": "$9.99" shows it,
			// while a price without "$" or a null adsPack skips it.
			if (adsPack.price.contains("$")) {
				showSuccessMessage(payLink);
			}
		}
		// The reload runs on every success, even for a null adsPack. Adapter item 0 must be an
		// AdsPackagesListFragment, or the cast throws ClassCastException.
		AdsPackagesListFragment fragment = (AdsPackagesListFragment) adsAdapter.getItem(0);
		if (fragment != null) {
			fragment.reloadList();
		}
	}

	@Override
	public void onFailure(AdsPackage adsPack, String msg) {
		showMessage(msg);
	}
	
	/**
	 * "Later" just closes the dialog; "Pay now" opens payLink with ACTION_VIEW, so payLink must
	 * parse as a URI.
	 */
	public void showSuccessMessage(final String payLink) {
		new AlertDialog.Builder(getContext())
		.setMessage(R.string.ad_pack_purchased_success_msg)
		.setNegativeButton(R.string.later, null)
		.setPositiveButton(R.string.pay_now, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(payLink));
				startActivity(intent);
			}
		})
		.create().show();
	}
}
