package com.mivolia.buzzapp;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mivolia.buzzapp.models.Photo;
import com.mivolia.buzzapp.util.BuzzAppImageLoader;
import com.mivolia.buzzapp.util.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen image viewer. A chat image comes as "path" with "chat_photos"; album photos come as
 * "photos" with the one to open at "current". Local files are decoded, URLs go through the image
 * loader.
 */
public class FullPreviewActivity extends BaseActivity {

	private List<String> paths = new ArrayList<String>();
	private BuzzAppImageLoader imageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_full_preview);
		imageLoader = new BuzzAppImageLoader(this);

		Intent intent = getIntent();
		if (intent.getBooleanExtra("chat_photos", false)) {
			paths.add(intent.getStringExtra("path"));
		} else {
			ArrayList<Photo> photos = intent.getParcelableArrayListExtra("photos");
			for (Photo photo : photos)
				paths.add(photo.imagePath);
		}

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new PreviewAdapter());
		pager.setCurrentItem(intent.getIntExtra("current", 0));
	}

	private class PreviewAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return paths.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(FullPreviewActivity.this);
			String path = paths.get(position);
			if (path.startsWith("http"))
				imageLoader.DisplayImage(path, imageView);
			else
				imageView.setImageBitmap(BitmapFactory.decodeFile(path, Utility.getScaledOption(path)));
			container.addView(imageView);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
