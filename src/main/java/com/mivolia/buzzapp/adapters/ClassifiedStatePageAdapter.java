/*
 * Supplies a two-page pager for one country's classifieds. Page 0 lists that country's states and
 * page 1 lists classified links. Both pages are built from a Bundle given through setBundle. That
 * Bundle must be set before the pager first asks for a page, because getItem reads it on every
 * call and builds a new fragment each time.
 */
package com.mivolia.buzzapp.adapters;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.mivolia.buzzapp.fragment.ClassifiedCountryFragment;
import com.mivolia.buzzapp.fragment.ClassifiedListingFragment;
import com.mivolia.buzzapp.models.Countries;

public class ClassifiedStatePageAdapter extends FragmentPagerAdapter {
	
	private static final String[] CONTENT = new String[] { "State List", "Link List"};
	public static final int NUM_TITLES = CONTENT.length;
	
	private Bundle arguments;
	
	public ClassifiedStatePageAdapter(FragmentManager fm) {
		super(fm);
	}

    @Override
    public Fragment getItem(int position) {
    	Fragment f = null;
    	
    	String packID = arguments.getString("package_id");
    	Countries country = (Countries) arguments.getSerializable("country");
    	String query = arguments.getString("keyword");
    	
		switch(position) {
			case 0:
				f = ClassifiedCountryFragment.getInstance(packID, country.ID);
				break;
			case 1:
				// A missing or empty keyword gives the plain listing; only a non-empty keyword is
				// passed on as a search query.
				if(query == null)
					f = ClassifiedListingFragment.getInstance(packID, country);
				else if(!query.isEmpty())
					f = ClassifiedListingFragment.getInstance(packID, country, query);
				else
					f = ClassifiedListingFragment.getInstance(packID, country);
				break;
		}
        return f;
    }

    @SuppressLint("DefaultLocale")
	@Override
    public CharSequence getPageTitle(int position) {
        // The modulo wraps any position onto the two titles, so position 3 gives 3 % 2 = 1, "Link
        // List".
        return CONTENT[position % CONTENT.length];
    }

    @Override
    public int getCount() {
        return CONTENT.length;
    }
    
    /**
     * Stores the Bundle itself. getItem reads the package_id, country and keyword keys from it.
     */
    public void setBundle(Bundle arguments) {
    	this.arguments = arguments;
    }
    
    
}
