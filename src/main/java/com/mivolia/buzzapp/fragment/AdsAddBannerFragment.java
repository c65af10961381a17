/*
 * Collects the fields for one banner ad and submits it. The user picks a landscape image, which is
 * checked and possibly downscaled on a background thread. They also enter a link URL and a refresh
 * rate, and choose countries on the second page of a ViewFlipper. showPrevious turns the checked
 * countries into selCountries, and onValidFields later checks that string. onValidFields builds
 * the AdsBanner that onSubmitingBanner hands to AdsSubmitBannerTask, so submission always runs
 * after a successful validation. Both background tasks share the pDialog field for their progress
 * dialog.
 */
package com.mivolia.buzzapp.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.mivolia.buzzapp.AdsAddBannerActivity;
import com.mivolia.buzzapp.R;
import com.mivolia.buzzapp.adapters.CountriesListAdapter;
import com.mivolia.buzzapp.models.AdsBanner;
import com.mivolia.buzzapp.models.AdsPackage;
import com.mivolia.buzzapp.models.Countries;
import com.mivolia.buzzapp.util.AdsSubmitBannerTask;
import com.mivolia.buzzapp.util.BuzzUtils;
import com.mivolia.buzzapp.util.CompatibilityUtil;
import com.mivolia.buzzapp.util.HttpCalls;
import com.mivolia.buzzapp.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;

public class AdsAddBannerFragment extends Fragment{
	
	/**
	 * Width bound for the preview: wider images are scaled to this width, and it is also the bound
	 * passed to the sample-size calculation.
	 */
	private final int maxSize = 468;   
	private TextView txtBannerDetails;
	private TextView txtRefreshRate; 
	private EditText edtRefreshRate;
	private EditText urlLink;
	private ImageView imageView;
	private FileOutputStream out = null;
	private Bitmap bmp;
	private int outWidth; 
	private int outHeight; 
	/**
	 * File name under the app's images directory where a downscaled banner is written; it is
	 * overwritten on each such pick.
	 */
	public static final String crop_name = "crop_profile.png";
	private Button btnImageBtn;
	private Button btnSubmit;
	private Button btnCancel;
	private Button btnSelectCountry;
	private SharedPreferences pref;
	private String selectedImagePath;
	private Resources res;	
	/**
	 * True only after the last picked image passed every size check; onValidFields refuses to
	 * continue without it.
	 */
	private boolean isPhoto;
	private CountrySync countrySync;
	private ProgressDialog pDialog;
	private final int BANNER_MIN_WIDTH_SIZE = 300;
	private final int BANNER_MIN_HEIGHT_SIZE = 50;
	private AdsPackage pack;
	private boolean isValidPack;
	private AdsBanner details;
	/**
	 * Country rows shown by the adapter; index 0 is the "select all" entry that parseJson inserts.
	 */
	private List<Countries> list= new ArrayList<Countries>();
	private int selectIndex;
	/**
	 * Comma-joined country IDs, or "-1" for all countries, built by showPrevious; null until the
	 * country page has been left once.
	 */
	private String selCountries;	
	 public ViewFlipper flipper; 
	 private CountriesListAdapter adapter;
	 private ArrayList<AdsPackage> packList;
	
	/**
	 * Packs the arguments under the keys that onCreateView reads back, so the values survive the
	 * fragment being recreated.
	 */
	public static AdsAddBannerFragment getInstance(AdsPackage pack,ArrayList<AdsPackage> packList,int selectIndex)
	{
		AdsAddBannerFragment fragment = new AdsAddBannerFragment();
		Bundle args = new Bundle();
		args.putParcelable("ads_pack", pack);
		args.putParcelableArrayList("pack_list", packList);
		args.putInt("index", selectIndex);
		
		fragment.setArguments(args);
		return fragment;
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		res = getResources();
		
		// Reads back the arguments stored by getInstance; pack supplies the package ID when the
		// banner is validated.
		pack = getArguments().getParcelable("ads_pack");
		packList = getArguments().getParcelableArrayList("pack_list");
		selectIndex = getArguments().getInt("index");
		
		View view = inflater.inflate(R.layout.ads_add_banner_layout, null);		
		txtBannerDetails = (TextView)view.findViewById(R.id.txtBannerDetails);
		txtRefreshRate = (TextView)view.findViewById(R.id.txtRefreshRate);
		
		urlLink = (EditText)view.findViewById(R.id.urlEdit);
		imageView = (ImageView)view.findViewById(R.id.imageView);
		
		btnImageBtn = (Button)view.findViewById(R.id.image_btn);
		btnImageBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Utility.openGallery(getActivity());				
			}
		});
		
		btnSubmit = (Button)view.findViewById(R.id.submit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(onValidFields())		
					onSubmitingBanner();			
			}
		});
		
		btnCancel = (Button)view.findViewById(R.id.cancel_btn);
		btnCancel.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
				getActivity().finish();			
			}
		});
		
		btnSelectCountry = (Button)view.findViewById(R.id.btnSelectCountry);
		btnSelectCountry.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				Utility.hideKeyboard(getActivity());			
				// Moves to the country list page; showPrevious returns from it and records the
				// selection.
				flipper.showNext();				
			}
		});
		edtRefreshRate = (EditText)view.findViewById(R.id.edtRefreshRate);
		flipper=(ViewFlipper) view.findViewById(R.id.flipper);
		
		ListView listView = (ListView) view.findViewById(R.id.usersList);
		adapter = new CountriesListAdapter(getActivity(),R.layout.simple_list_item_checkbox,R.id.textView, list);
		listView.setAdapter(adapter);
				
		// Starts loading countries here, so the list is filled while the form is still on its
		// first page.
		getCountryList();	
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The language is set again before the texts are reapplied, so the labels follow the
		// current language setting on each resume.
		Utility.setLanguage(res, pref);
		setViewResource();
	}

	
	private void setViewResource() {
		txtBannerDetails.setText(R.string.banner_details);
		txtRefreshRate.setText(R.string.refresh_rate_label);	
		urlLink.setHint(R.string.url);
		// The default is filled in only when the field is empty, so a value the user typed
		// survives a resume.
		if (edtRefreshRate.getText().length() == 0)
			edtRefreshRate.setText(R.string.default_refresh_rate);
		btnCancel.setText(R.string.cancel);
		btnImageBtn.setText(R.string.browse);
		btnSelectCountry.setText(R.string.select_country);
		btnSubmit.setText(R.string.submit);		
	}
	private void getCountryList(){
		
		// A load that is still running is not started a second time; CountrySync clears the field
		// when it finishes.
		if(countrySync ==null){
			countrySync = new CountrySync();
			countrySync.execute();	
		}			
	}
	
	/**
	 * Checks and prepares a picked image off the UI thread. An empty result string means the image
	 * was accepted; any other result is shown as the error message.
	 */
	public void showPreviewImage(final String path)
	{
		new AsyncTask<Void, Void, String>(){

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
				pDialog = ProgressDialog.show(getActivity(), "",
						getString(R.string.please_wait));			
			}
			@Override
			protected String doInBackground(Void... params) {
				
				if(bmp!=null)
					bmp=null;
				
				String message="";
				selectedImagePath=path;
				// Reset first, so a failed or rejected pick also invalidates the image accepted
				// earlier.
				isPhoto = false; // set again only once this image passes
				
				try {
					int width = 0;
					int height = 0;
					
					final BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					// With inJustDecodeBounds only the dimensions are read, so the size checks run
					// without loading any pixels.
					BitmapFactory.decodeFile(selectedImagePath,
							options);
					
					// Checks run in order and the first failure wins: portrait is rejected, then
					// width under 300, then height under 50. For example, 600x40 fails only on
					// height.
					if(options.outWidth < options.outHeight){
						message = getString(R.string.invalid_image_for_banner_only_land_support);
					}
					else if(options.outWidth < BANNER_MIN_WIDTH_SIZE){
						message = getString(R.string.required_banner_width_size);	
					}
					else if(options.outHeight < BANNER_MIN_HEIGHT_SIZE){
						message = getString(R.string.required_banner_height_size);	
					}
					else{
						// The sample size comes from Utility using maxSize as both bounds; the
						// decode below then loads a reduced, mutable copy.
						int sampeSize = Utility.calculateInSampleSize(options, maxSize, maxSize);
						options.inJustDecodeBounds = false;
						options.inSampleSize = sampeSize;
						bmp = BitmapFactory.decodeFile(selectedImagePath,
								options).copy(Bitmap.Config.ARGB_8888, true);

						if (options.outWidth > maxSize) {
							width = options.outWidth;
							height = options.outHeight;
							// scale down to maxSize width, keeping the aspect ratio
							outWidth = maxSize;
							// Integer math keeps the aspect ratio: a 936x200 source gives 468 *
							// 200 / 936 = 100, so the bitmap becomes 468x100.
							outHeight = height * maxSize / width;
							bmp = Bitmap.createScaledBitmap(bmp, outWidth, outHeight,
									true);

							String apppath =CompatibilityUtil.getDirectoryPath(getActivity());
							File dir = new File(apppath, "images");
							if (!dir.exists())
								dir.mkdirs();
							String _path = dir.getAbsolutePath();
							File file = new File(_path, crop_name);

							out = new FileOutputStream(file.getAbsolutePath());
							bmp.compress(Bitmap.CompressFormat.PNG, 90, out);

							// After a rescale the saved PNG replaces the picked file as the path
							// to submit; otherwise the original path is kept.
							if (!file.isFile())
								return getString(R.string.invalid_file_or_file_not_found);
							else
								selectedImagePath = file.getAbsolutePath();
						}
						isPhoto = true;
					}					
				}				
				catch (OutOfMemoryError e) {
					e.printStackTrace();
					message=getString(R.string.error_out_of_memory);
				} 
				catch (Exception e) {
					// Any other failure shows its exception message as the error text.
					message=e.getMessage();
				}	
				
				return message;
			}			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				
				if (pDialog != null)
					pDialog.dismiss();
				pDialog = null;
				
				// The preview is shown only for an accepted image; every rejection path reports
				// its message in a dialog instead.
				if(bmp!=null && result.isEmpty()){
					imageView.setImageBitmap(bmp);					
				}
				else
					showMessage(result);
				}				
			}.execute();
	}
	
	/**
	 * Validation returns false at the first failed check, in this order: photo, URL present, URL
	 * format, refresh rate present, range 30 to 60 inclusive, then countries. details is rebuilt
	 * on every call and is complete only when the result is true.
	 */
	protected boolean onValidFields(){
		
		boolean valid = false;
		details = new AdsBanner();
		details.bannerLink = urlLink.getText().toString().trim();
		details.packageID = pack.Package_Order_ID;
		
		String refreshRate = edtRefreshRate.getText().toString().trim();
		
		if(!isPhoto)
			showMessage(getString(R.string.please_set_photo_for_ads_banner));
		else if(details.bannerLink.isEmpty()){
			urlLink.requestFocus();
			urlLink.setError(getString(R.string.please_provide_url_for_ads_banner));
		}
		else if(!Patterns.WEB_URL.matcher(details.bannerLink).matches()){
			urlLink.requestFocus();
			urlLink.setError(getString(R.string.please_enter_valid_url));	
		}	
		else if(refreshRate.isEmpty()){
			edtRefreshRate.requestFocus();
			edtRefreshRate.setError(getString(R.string.please_set_refresh_rate));
		}
		else{
			details.refreshRate = Integer.parseInt(refreshRate);
			if(details.refreshRate < 30 || details.refreshRate > 60) {
				edtRefreshRate.requestFocus();
				edtRefreshRate.setError(getString(R.string.refresh_rate_value_range));
			}
			else{
				// seconds to milliseconds
				details.refreshRate = details.refreshRate * 1000;
				if(selCountries ==null)
					showMessage(getString(R.string.please_select_country));
				else if(selCountries.isEmpty())
					showMessage(getString(R.string.please_select_country));				
				else{
					
					// The country string is wrapped in commas, so "3,7," becomes ",3,7," and "-1"
					// becomes ",-1,".
					if(selCountries.endsWith(","))
						details.selectedCountries = ","+selCountries;
					else
						details.selectedCountries = ","+selCountries+",";
					
					details.bannerImage = selectedImagePath;
					valid = true;
				}
			}
		}
		
		return valid;
	}
	
	protected void onSubmitingBanner(){
		// Relies on details from the successful onValidFields call made just before it in the
		// submit handler.
		AdsSubmitBannerTask bannerTask = new AdsSubmitBannerTask(getActivity(), details, (AdsAddBannerActivity)getActivity());
		bannerTask.execute();
	}	
	
	private class CountrySync extends AsyncTask<Void, Void, String>
	{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();						
			// Emptying the list before the request keeps a reload from adding the rows twice.
			list.clear();
			adapter.notifyDataSetChanged();
			pDialog = ProgressDialog.show(getActivity(), "",
					getString(R.string.please_wait));
		}

		@Override
		protected String doInBackground(Void... params) {			
			String message ="";
			HttpCalls request=new HttpCalls();
			try {	
				String url =  "http://buzzapp.example/apis/API2/api_list_country.php";
				request.onGetExecute(url);
				message = parseJson(request.contents);				
			} catch (JSONException e) {
				e.printStackTrace();
				message = getString(R.string.json_parsing_error);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				message = getString(R.string.clientprotocol_error);
			} catch (IOException e) {
				e.printStackTrace();
				message = getString(R.string.io_error);
			}
			return message;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			if (pDialog != null)
				pDialog.dismiss();
			pDialog = null;
			
			// A fetch error is reported only when no countries arrived; otherwise the adapter is
			// refreshed.
			if(list.size()>0)
				adapter.notifyDataSetChanged();
			else if(list.size() == 0 && !result.equals(""))
				showMessage(result);
			
			// Clearing the field lets getCountryList start a new load later.
			countrySync = null;				
		}
		
		/**
		 * Parses a top-level JSON array into the list, then puts a "select all" entry with ID "-1"
		 * at index 0.
		 */
		private String parseJson(String contents) throws JSONException {
			
			JSONArray jArr=new JSONArray(contents);			
			for (int i = 0; i < jArr.length(); i++) { 
				list.add(BuzzUtils.jsonToCountry(jArr.getJSONObject(i)));
			}
			
			// "select all" entry at the top of the list
			Countries c = new Countries();
			c.countryCode = "0";
			c.countryName = getString(R.string.select_all);
			c.ID = "-1";
			list.add(0, c);
			
			return "";
		}
		
	}

	public void showMessage(String message) {
		new AlertDialog.Builder(getActivity())
		.setMessage(message)
		.setPositiveButton(R.string.ok, null)
		.create().show();
	}
	
	/**
	 * Builds selCountries from the checked rows and returns to the form page. A checked first row
	 * gives just "-1"; otherwise IDs are joined with trailing commas, for example "3,7,". Nothing
	 * checked gives an empty string, which onValidFields rejects.
	 */
	public void showPrevious() 
	{
		StringBuilder sb = new StringBuilder();	
		
		// "-1" stands for all countries
		if(!list.isEmpty() && list.get(0).isSelected){
			sb.append("-1");
		}else{
			for (Countries c: list) {
				if(c.isSelected)
					sb.append(c.ID).append(",");
			}
		}		
		selCountries = sb.toString();	
		flipper.showPrevious();
	}
}
