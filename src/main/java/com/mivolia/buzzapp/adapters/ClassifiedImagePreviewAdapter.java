/*
 * Supplies a pager with one page per URL in the given list. Each page is a new FIT_CENTER
 * ImageView that BuzzAppImageLoader fills, with stub_id set to dir_noimage. The page object
 * returned by instantiateItem is the view itself, so isViewFromObject compares identity and
 * destroyItem removes that same object from the container.
 */
package com.mivolia.buzzapp.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mivolia.buzzapp.R;
import com.mivolia.buzzapp.util.BuzzAppImageLoader;

import java.util.List;

/** The images of one classified, a page each, loaded from their URLs. */
public class ClassifiedImagePreviewAdapter extends PagerAdapter {

	private Context context;
	private List<String> urls;
	private BuzzAppImageLoader iLoader;

	public ClassifiedImagePreviewAdapter(Context context, List<String> urls) {
		this.context = context;
		// Kept by reference, so getCount always reads the list's current size.
		this.urls = urls;
		iLoader = new BuzzAppImageLoader(context);
		iLoader.stub_id = R.drawable.dir_noimage;
	}

	@Override
	public int getCount() {
		return urls.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iLoader.DisplayImage(urls.get(position), imageView);
		container.addView(imageView);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
