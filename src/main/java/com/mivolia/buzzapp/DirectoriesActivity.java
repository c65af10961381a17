/*
 * Runs a directory browser that shows one fragment at a time in the content area. Three
 * options-menu modes pick what it shows: latest listings, browse by category, or browse by
 * location, and a package spinner and a search view narrow the results. On create it fetches the
 * package list in a background task and appends it after a fixed "All" entry. It then installs the
 * spinner listener and shows the latest listing. Every fragment builder reads the package ID at
 * the spinner's position in packList, so the two must stay aligned. What a spinner change, a
 * search or the back key rebuilds depends on dirListIndex, the back stack depth and the two stack
 * flags: depth 1 is treated as a subcategory or state list, and depth 2 as a filtered listing.
 */
package com.mivolia.buzzapp;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mivolia.buzzapp.adapters.SubscriptPackAdapter;
import com.mivolia.buzzapp.customviews.BuzzAppAdView;
import com.mivolia.buzzapp.fragment.DirectoryCategoryFragment;
import com.mivolia.buzzapp.fragment.DirectoryCountryFragment;
import com.mivolia.buzzapp.fragment.DirectoryListingFragment;
import com.mivolia.buzzapp.fragment.DirectoryStateListFragment;
import com.mivolia.buzzapp.fragment.DirectorySubCategoryListFragment;
import com.mivolia.buzzapp.models.Countries;
import com.mivolia.buzzapp.models.DirectorySubscriptPackage;
import com.mivolia.buzzapp.models.MainCategory;
import com.mivolia.buzzapp.util.AlertDialogManager;
import com.mivolia.buzzapp.util.BuzzUtils;
import com.mivolia.buzzapp.util.CompatibilityUtil;
import com.mivolia.buzzapp.util.ConnectionDetector;
import com.mivolia.buzzapp.util.HttpCalls;
import com.mivolia.buzzapp.util.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectoriesActivity extends BaseActivity 
	implements SearchView.OnQueryTextListener
{					
	/**
	 * Banner added to the bottom container; it is paused and resumed with the activity, except
	 * around opening the slide menu.
	 */
	private BuzzAppAdView adsView;
	private ActionBar actionbar;
	/**
	 * Set when the slide menu button opens navigation, so onPause leaves ads running; the next
	 * onResume clears it instead of resuming ads.
	 */
	private boolean isSlideMenu;
	private boolean isTablet;
	private TextView titleView;
	private ConnectionDetector cd;
    private AlertDialogManager noConnDialog;
    private SharedPreferences pref;
    private Resources res;
	   	   
    private ProgressDialog progressDialog;
    private SubscriptPackAdapter packAdapter;
    /**
     * Backs the package spinner; the entry at index 0 is the "All" item added in onCreate, and
     * fetched packages follow it in server order.
     */
    private List<DirectorySubscriptPackage> packList = new ArrayList<DirectorySubscriptPackage>();
    private Spinner packSpinner;
    /**
     * Browse mode: 0 is latest, 1 is category, 2 is location; set only by the options menu.
     */
    private int dirListIndex = 0;
    /**
     * Current search text; null while the search box is empty, "" after the search view expands or
     * collapses; the spinner listener treats any non-null value, including "", as a search.
     */
    private String query;
    private SearchView mSearchView;
    /**
     * Keeps the state list from being pushed onto the back stack again when it is rebuilt at the
     * same level; cleared when the stack is emptied.
     */
    private boolean isStateAddStack;
    /**
     * Same role as isStateAddStack, for the subcategory list.
     */
    private boolean isSubCatAddStack;
    /**
     * Last country handed to the state list or location listing; reused when the spinner or a
     * search rebuilds that level.
     */
    private Countries country;
    /**
     * Last category handed to the subcategory list or category listing; reused the same way as
     * country.
     */
    private MainCategory category;
    DirectorySubCategoryListFragment subCatfragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_directory);
		
		isTablet = CompatibilityUtil.isTablet(getContext());

		actionbar = getActionBar();
		
		pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		
		res = getResources();
		
		// The custom bar replaces the default title, logo and home button, so the title is set
		// through titleView instead.
		if (actionbar != null)
		{
			final LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(R.layout.actionbar, null);

            View smBtn = view.findViewById(R.id.slide_menu_btn);         
            smBtn.setVisibility(View.VISIBLE);
            smBtn.setOnClickListener(new View.OnClickListener() 
            {				
				@Override
				public void onClick(View v) 
				{
					// Raised before navigation opens so that the onPause it triggers keeps the ads
					// running.
					isSlideMenu = true;
					BuzzUtils.openNavigation(getContext());
				}
			});	
            
            
            titleView = (TextView) view.findViewById(R.id.title);
            
            View submitDirLinkBtn = view.findViewById(R.id.submit_dir_link_btn);
            submitDirLinkBtn.setVisibility(View.VISIBLE);
            submitDirLinkBtn.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) 
				{
					startActivity(new Intent(getContext(), DirectorySubmitLinkActivity.class));					
				}
			});
                                            
            final ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
            actionbar.setCustomView(view, lp);
            actionbar.setDisplayShowCustomEnabled(true);
            actionbar.setDisplayShowTitleEnabled(false);
            actionbar.setDisplayUseLogoEnabled(false);
            actionbar.setDisplayHomeAsUpEnabled(false);
            actionbar.setDisplayShowHomeEnabled(false);
		}    
		                 
        // Fixed first spinner entry; its ID "-1" is what every fragment receives while "All" is
        // selected.
        DirectorySubscriptPackage sp = new DirectorySubscriptPackage();
        sp.ID = "-1";
        sp.name = "All";
        packList.add(sp);        
        packAdapter = new SubscriptPackAdapter(getContext(), R.layout.spinner_item_view, packList);
        
        packSpinner = (Spinner) findViewById(R.id.packager_select);
        packSpinner.setAdapter(packAdapter);
        
        cd = new ConnectionDetector(getContext());
        noConnDialog = new AlertDialogManager();
        // Without a connection the package list is never fetched, so the spinner listener is never
        // installed and no fragment appears until a menu mode is chosen.
        if (cd.isConnectingToInternet()) 
        {
        	getPackageList();
        } 
        else 
        {
        	showNoConnection();
        }
         		
		// Ads
		adsView = new BuzzAppAdView(getContext());
		LinearLayout adsContainer = (LinearLayout) findViewById(R.id.bottom_ads_container);
		adsContainer.addView(adsView);
	}

	protected void onResume()
	{
		super.onResume();
		
		// Language is reapplied before the title is set so that the title picks up the string for
		// the current locale.
		Utility.setLanguage(res, pref);
    	setViewResource();
		if (!isSlideMenu)
		{
			adsView.resumeAds();
		}
		else
		{
			isSlideMenu = false;
		}		
	}
		
	private void setViewResource()
	{
		titleView.setText(R.string.directories);
	}
	
	protected void onPause()
	{
		super.onPause();				
		if (!isSlideMenu)
		{
			adsView.pauseAds();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);		
		getMenuInflater().inflate(R.menu.directory_menu, menu);			
		MenuItem searchItem = menu.findItem(R.id.search);

        mSearchView = (SearchView) searchItem.getActionView();    
        // mSearchView must be assigned before setupSearchView, which configures it.
        setupSearchView(searchItem);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
        {        	
			case R.id.menu_latest_dir_list:
				dirListIndex = 0;
				item.setChecked(true);
				// Each mode change empties the back stack first, so the depth checks elsewhere
				// start again from 0 in the new mode.
				clearBackStack();
				getLatestDirectory();				
				break;
			
			case R.id.menu_category_dir_list:
				dirListIndex = 1;
				item.setChecked(true);
				clearBackStack();
				// "0" asks for the top-level list, which is placed without a back stack entry.
				getCategoryFragment("0");				
				break;
			
			case R.id.menu_location_dir_list:
				item.setChecked(true);
				dirListIndex = 2;
				clearBackStack();
				getCountryFragment("0");				
				break;
		
			default:
				break;				
		}

		return super.onOptionsItemSelected(item);
	}
	
	
	/** A browse mode starts at its top-level list: the back entries of the mode left are dropped. */
	private void clearBackStack()
	{
		getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		isSubCatAddStack = false;
		isStateAddStack = false;
	}

	@Override
	public void onBackPressed() 
	{
		// Latest mode never pushes entries, so back leaves the activity. In the other modes back
		// pops one level until the stack is empty.
		if (dirListIndex == 0)
		{
			super.onBackPressed();
		}
		else
		{
			FragmentManager fm = getSupportFragmentManager();
			if (fm.getBackStackEntryCount() == 0)
			{
				super.onBackPressed();
			}
			else
			{
				// Popping the last entry returns to the top-level list, so both flags are reset
				// and the next drill-down pushes a new entry.
				if (fm.getBackStackEntryCount() == 1)
				{
					isSubCatAddStack = false;
					isStateAddStack = false;
				}
				fm.popBackStack();
			}
		}			
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) 
		{
			case 1111:
				if (resultCode == RESULT_OK)
				{
					// The index returned by the started activity is handed to Utility.openScreen
					// to open that screen.
					int index = data.getExtras().getInt("item_index");
					Utility.openScreen(getContext(), index);
				}					
				break;
		
			default:
				break;
		}
	}
	
	@Override
	public boolean onQueryTextSubmit(String query) 
	{
		this.query = query;
		// Rebuilds the current level with the submitted text through getSearchDirectory.
		getSearchDirectory();

		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) 
	{
		// Empty text stores null, so a later spinner change browses normally instead of searching.
		if (newText.length()>0)
		{
			this.query = newText;
		}
		else
		{
			this.query = null;
		}
		return true;
	}
	
	 private void setupSearchView(MenuItem searchItem) 
	 {

        // isAlwaysExpanded returns true here, so the search view starts expanded and the
        // collapse-action flags are set only when it returns false.
        if (isAlwaysExpanded()) 
        {
        	mSearchView.setIconifiedByDefault(false);
        } 
        else 
        {
            searchItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM |
                    MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }

        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        if (searchManager != null) {
            List<SearchableInfo> searchables = searchManager.getSearchablesInGlobalSearch();

            // Try to use the "applications" global search provider
            SearchableInfo info = searchManager.getSearchableInfo(getComponentName());
            for (SearchableInfo inf : searchables) {
                if (inf.getSuggestAuthority() != null
                        && inf.getSuggestAuthority().startsWith("applications")) {
                    info = inf;
                }
            }
            mSearchView.setSearchableInfo(info);
        }

        mSearchView.setOnQueryTextListener(this);

        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) 
			{
				// An empty string, not null, puts the spinner listener on the search path while
				// the view is open.
				query = "";
				
				return true;
			}
			
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) 
			{
				// Collapsing clears the text and rebuilds the current level with an empty query.
				query = "";
				getSearchDirectory();
				return true;
			}
		});
    }
	 
	 protected boolean isAlwaysExpanded() 
	 {
	        return true;
	 }
	 
	private void showNoConnection()
	{
		noConnDialog.showAlertDialog(getContext(), getString(R.string.no_connection_title),
    				getString(R.string.no_connection_msg), false);
	}
	
	private void showMessage(String message)
	{
		noConnDialog.showAlertDialog(getContext(), "",
				message, false);
	}
	
	private DirectoriesActivity getContext()
	{
		return DirectoriesActivity.this;
	}
	
	private void getPackageList()
	{
		// The progress dialog shown in onPreExecute is dismissed in onPostExecute, whether the
		// fetch succeeded or failed.
		new AsyncTask<Void, Void, String>()
		        {
			        @Override
			        protected void onPreExecute() 
			        {
			        	super.onPreExecute();
			        	progressDialog = ProgressDialog.show(getContext(), "", getString(R.string.please_wait));
			        }

			        @Override
			        protected String doInBackground(Void... params) 
			        {
			        	String url = "http://directory-service.example/apis/API2/api_list_directory_packages.php";
			        	String message = "";
			        	try 
			        	{
							HttpCalls request = new HttpCalls();		
							request.onGetExecute(url);					
							
							// An empty message means success; each failure becomes a non-empty
							// string, and onPostExecute branches on that.
							message = extractJson(request.contents);	
						} 
			        	catch (ClientProtocolException e) 
			        	{
							e.printStackTrace();
							message = getString(R.string.clientprotocol_error);
						} 
			        	catch (IOException e) 
			        	{
							e.printStackTrace();
							message = getString(R.string.io_error);
						}
			        	catch (JSONException e) 
			        	{
			        		e.printStackTrace();
							message = getString(R.string.json_parsing_error);
						}	        	
			        	return message;
			        }
			        
			        private String extractJson(String contents) throws JSONException
			        {
			        	String message = "";
			        	JSONObject json  = new JSONObject(contents);
						// Status is compared case-insensitively. For example,
						// {"status":"OK","packages":[a,b]} makes packList All, a, b and returns
						// "". Any other status returns the server's message, or a generic one if
						// none is given.
						if (json.getString("status").equalsIgnoreCase("ok"))
						{
							JSONArray jarr = json.getJSONArray("packages");
							for (int i = 0; i < jarr.length(); i++) 
							{
								// Packages are appended on the worker thread, and the adapter is
								// notified only later on the UI thread.
								packList.add(BuzzUtils.jsonToSubscriptPackage(jarr.getJSONObject(i)));
							}							
						}
						else
						{					
							if (json.has("message"))
								message = json.getString("message");
							else
								message = getString(R.string.invalid_response_from_server);
						}	        	
			        	return message;
			        }
			        
			        @Override
			        protected void onPostExecute(String result) 
			        {
			        	super.onPostExecute(result);
			        	if (progressDialog != null)
			        		progressDialog.dismiss();
			        	progressDialog = null;
			        	// The spinner listener is installed only after a successful load; on
			        	// failure the error is shown and the spinner stays inert.
			        	if (result.isEmpty())
			        	{
			        		packAdapter.notifyDataSetChanged();
			        		packSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
			        		{
								@Override
								public void onItemSelected(AdapterView<?> parent, View view, int position,
										long id) 
								{
									// A non-null query, even "", rebuilds the current level as a
									// search; otherwise the same level is rebuilt for the newly
									// selected package.
									if (query != null)
									{
										getSearchDirectory();
									}
									else
									{
										if (dirListIndex == 0)
										{
											getLatestDirectory();
										}		
										else
										{
											FragmentManager fm = getSupportFragmentManager();
											// At depth 1 the subcategory or state list is rebuilt
											// for the stored category or country; at depth 2 the
											// filtered listing is rebuilt.
											if (fm.getBackStackEntryCount() == 1)
											{
												if (dirListIndex == 1)
												{
													// An ID with a dot is cut at the first dot and
													// marked as having subcategories; for example "12.3"
													// becomes "12".
													if (category.ID.contains("."))
													{
														category.ID = category.ID.substring(0, category.ID.indexOf("."));
														category.hasSubCategory = true;
													}
													getSubCategoryFragment(category);
												}														
												else if (dirListIndex == 2)
												{
													if (country.ID.contains("."))
													{
														country.ID = country.ID.substring(0, country.ID.indexOf("."));
														country.hasLocation = true;
													}
													getStateFragment(country);										
												}										
											}
											else if (fm.getBackStackEntryCount() == 2)
											{
												if (dirListIndex == 1)				
													getCategoryDirectory(category);
												else if (dirListIndex == 2)									
													getCountryDirectory(country);
											}
										}
										
									}						
									
								}
								
								@Override
								public void onNothingSelected(AdapterView<?> parent) {
								}
							});
			        		
			        		// First content shown once packages are loaded; at this point the
			        		// spinner position selects "All" or a fetched package.
			        		getLatestDirectory();
			        	}
			        	else
			        	{
			        		showMessage(result);
			        	}	        	
			        }	
			    }.execute();
	}
	
	private void getLatestDirectory()
	{
		// The selected position indexes packList directly; the latest listing replaces the
		// container content without a back stack entry.
		String id = packList.get(packSpinner.getSelectedItemPosition()).ID;
		DirectoryListingFragment fragment = DirectoryListingFragment.getInstance(id);
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction trans = manager.beginTransaction();
		
		trans.replace(R.id.fragment_container, fragment);
		trans.commit();
	}
	
	private void getSearchDirectory()
	{
		String id = packList.get(packSpinner.getSelectedItemPosition()).ID;
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction trans = manager.beginTransaction();
		// Mode 0 shows the latest listing filtered by query. Modes 1 and 2 rebuild at the current
		// depth: depth 1 goes through getSubCategoryFragment or getStateFragment, which read the
		// query field and commit their own transaction, and depth 2 replaces the listing in this
		// transaction.
		switch (dirListIndex) 
		{
			case 0:				
				DirectoryListingFragment fragment = DirectoryListingFragment.getInstance(id, query);
				trans.replace(R.id.fragment_container, fragment);
				break;
		
			case 1:				
				if (manager.getBackStackEntryCount() == 1)
				{
					if (category.ID.contains("."))
					{
						category.ID = category.ID.substring(0, category.ID.indexOf("."));
						category.hasSubCategory = true;
					}
					getSubCategoryFragment(category);					
				}
				else if (manager.getBackStackEntryCount() == 2)
				{
					DirectoryListingFragment listingFrag = DirectoryListingFragment.getInstance(id, category, query);
					trans.replace(R.id.fragment_container, listingFrag);
				}								
				break;
			
			case 2:				
				if (manager.getBackStackEntryCount() == 1)
				{
					if (country.ID.contains("."))
					{
						country.ID = country.ID.substring(0, country.ID.indexOf("."));
						country.hasLocation = true;
					}
					getStateFragment(country);
				}
				else if (manager.getBackStackEntryCount() == 2)
				{
					DirectoryListingFragment listingFrag = DirectoryListingFragment.getInstance(id, country, query);
					trans.replace(R.id.fragment_container, listingFrag);
				}				
				break;
			default:
				break;
		}
		trans.commit();
	}
	
	public void getCountryFragment(String locationID)
	{
		String id = packList.get(packSpinner.getSelectedItemPosition()).ID;
		DirectoryCountryFragment countryFrag = DirectoryCountryFragment.getInstance(id, locationID);
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction trans = manager.beginTransaction();
		
		// The top-level country list ("0") is not pushed; any other location ID is pushed so back
		// returns to the list beneath it.
		if (locationID.equals("0"))
			trans.replace(R.id.fragment_container, countryFrag, "country");
		else
		{
			trans.replace(R.id.fragment_container, countryFrag, "country_state_list");
			trans.addToBackStack("country_state_list");
		}		
		// Retained fragments keep their instance across configuration changes.
		countryFrag.setRetainInstance(true);
		trans.commit();		
	}
	
	public void getStateFragment(Countries countries)
	{
		// Stored so a later spinner change or search can rebuild the state list for the same
		// country.
		this.country = countries;
		String id = packList.get(packSpinner.getSelectedItemPosition()).ID;
		DirectoryStateListFragment stateListFrag = DirectoryStateListFragment.getInstance(id, countries, query);
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction trans = manager.beginTransaction();
		trans.replace(R.id.fragment_container, stateListFrag, "country_state");
		// Only the first build at this level pushes an entry; rebuilds replace in place, so depth
		// stays at 1.
		if (!isStateAddStack)
		{
			isStateAddStack = true;
			trans.addToBackStack("country_state");
		}		
		stateListFrag.setRetainInstance(true);
		trans.commit();		
	}
	
	public void getCountryDirectory(Countries country)
	{
		this.country = country;
		String id = packList.get(packSpinner.getSelectedItemPosition()).ID;
		DirectoryListingFragment fragment = DirectoryListingFragment.getInstance(id, country);
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction trans = manager.beginTransaction();
		trans.replace(R.id.fragment_container, fragment, "directory");
		// Pushed only from depth 1, so the listing sits one level above the state list; rebuilt at
		// depth 2, it replaces without a new entry and depth stays 2.
		if (manager.getBackStackEntryCount() == 1)
			trans.addToBackStack("directory");
		trans.commit();
	}
	
	public void getCategoryFragment(String categoryID)
	{
		String id = packList.get(packSpinner.getSelectedItemPosition()).ID;
		DirectoryCategoryFragment catFrag = DirectoryCategoryFragment.getInstance(id, categoryID);
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction trans = manager.beginTransaction();
		// The top-level categories ("0") are not pushed; a nested category ID is pushed under the
		// tag "subcategory".
		if (categoryID.equals("0"))
			trans.replace(R.id.fragment_container, catFrag, "categories");
		else 
		{
			trans.replace(R.id.fragment_container, catFrag, "subcategory");
			trans.addToBackStack("subcategory");
		}
		catFrag.setRetainInstance(true);
		trans.commit();
	}
	
	public void getSubCategoryFragment(MainCategory cat)
	{
		// Stored for rebuilds, with the same role as country in getStateFragment.
		this.category = cat;
		String id = packList.get(packSpinner.getSelectedItemPosition()).ID;
		 subCatfragment = DirectorySubCategoryListFragment.getInstance(id, cat, query);
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction trans = manager.beginTransaction();
		
		trans.replace(R.id.fragment_container, subCatfragment, "subcategory");
		// Pushed only on the first build, like the state list, so repeated searches at this level
		// do not deepen the stack.
		if (!isSubCatAddStack)
		{
			isSubCatAddStack = true;
			trans.addToBackStack("subcategory");
		}
		
		subCatfragment.setRetainInstance(true);
		trans.commit();		
	}
	
	public void getCategoryDirectory(MainCategory category)
	{
		this.category = category;
		String id = packList.get(packSpinner.getSelectedItemPosition()).ID;
		DirectoryListingFragment fragment = DirectoryListingFragment.getInstance(id, category);
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction trans = manager.beginTransaction();
		trans.replace(R.id.fragment_container, fragment, "directory");
		// The same depth rule as getCountryDirectory: an entry is added only on top of a depth-1
		// list.
		if (manager.getBackStackEntryCount() == 1)
			trans.addToBackStack("directory");
		trans.commit();
	}
}
