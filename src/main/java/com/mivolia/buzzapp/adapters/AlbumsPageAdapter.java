package com.mivolia.buzzapp.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.mivolia.buzzapp.R;
import com.mivolia.buzzapp.fragment.FriendAlbumsFragment;
import com.mivolia.buzzapp.fragment.MyAlbumsFragment;
import com.mivolia.buzzapp.models.Albums;

/**
 * Two pages, mine and friends', titled from R.array.album_title_list. The fragments are kept so
 * that later refreshes and new albums can reach them.
 */
public class AlbumsPageAdapter extends FragmentPagerAdapter {
	
	private MyAlbumsFragment myAlbumFrag;
	private FriendAlbumsFragment frndAlbumFrag;
	private String[] CONTENT;

	public AlbumsPageAdapter(Context context, FragmentManager fm) {
		super(fm);
		onUpdateResource(context);
	}
	
	/**
	 * Re-reads the titles and passes the refresh only to fragments already created.
	 */
	public void onUpdateResource(Context context) {
		CONTENT = context.getResources().getStringArray(R.array.album_title_list);
		if(myAlbumFrag != null)
			myAlbumFrag.onUpdateResource();
		if(frndAlbumFrag != null)
			frndAlbumFrag.onUpdateResource();
	}

    @Override
    public Fragment getItem(int position) {
    	Fragment f = new Fragment();
    	// Positions other than 0 and 1 get a blank Fragment.
    	switch (position) {
			case 0:
				if(myAlbumFrag == null)
					myAlbumFrag = new MyAlbumsFragment();
				f = myAlbumFrag;
				break;
			case 1:
				if(frndAlbumFrag == null)
					frndAlbumFrag = new FriendAlbumsFragment();
				f = frndAlbumFrag;
				break;
		}
        return f;
    }

    /**
     * Keeps the fragments the pager restores after the activity is recreated, which it does
     * without calling getItem.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
    	Object f = super.instantiateItem(container, position);
    	if(f instanceof MyAlbumsFragment)
    		myAlbumFrag = (MyAlbumsFragment) f;
    	else if(f instanceof FriendAlbumsFragment)
    		frndAlbumFrag = (FriendAlbumsFragment) f;
    	return f;
    }

    @SuppressLint("DefaultLocale")
	@Override
    public CharSequence getPageTitle(int position) {
        return CONTENT[position % CONTENT.length];
    }

    @Override
    public int getCount() {
        return CONTENT.length;
    }
    
    /**
     * myAlbumFrag exists only after the pager has instantiated page 0. A recreated screen can take
     * the new album before that; its restored page is then loading the list, new album included.
     */
    public void updateMyAlbumWithNew(Albums album) {
    	if(myAlbumFrag != null)
    		myAlbumFrag.addNewAlbum(album);
    }
    
    
}
