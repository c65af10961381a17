/*
 * Binds picked gallery media to grid cells. getView reuses or inflates a cell, fills its image
 * through thumbnail, and shows a video duration when the layout has that view. thumbnail decodes a
 * path at most once while that path stays in a 60-entry LRU cache, so scrolling back over recent
 * cells does not read the file again.
 */
package com.mivolia.buzzapp.stickygridheaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivolia.buzzapp.R;
import com.mivolia.buzzapp.models.PickGalleryMediaItem;
import com.mivolia.buzzapp.util.Utility;

import java.util.List;

/**
 * Grid adapter of picked-from media: a thumbnail per item (R.id.imageView in the item layout) and,
 * for videos, the duration (R.id.duration). The list is kept by reference, so items the caller adds
 * show after notifyDataSetChanged. Item ids are positions; the header layout is not used because
 * StickyGridHeadersGridView draws no headers.
 */
public class PickImageStickyHeaderAdapter<T extends PickGalleryMediaItem> extends BaseAdapter {

	private List<T> list;
	private LayoutInflater inflater;
	private int itemResource;
	/**
	 * sizeOf is not overridden, so the limit counts entries: it keeps the 60 most recently used
	 * thumbnails, keyed by file path.
	 */
	private LruCache<String, Bitmap> thumbCache = new LruCache<String, Bitmap>(60);

	public PickImageStickyHeaderAdapter(Context context, List<T> items,
			int headerResource, int itemResource) {
		this.list = items;
		this.inflater = LayoutInflater.from(context);
		this.itemResource = itemResource;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public T getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell keeps its views, and only a fresh cell is inflated. It is inflated
		// without attaching it to parent, because the grid adds the cell itself.
		if (convertView == null)
			convertView = inflater.inflate(itemResource, parent, false);
		T item = list.get(position);

		ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
		// This runs on the UI thread, so a cache miss decodes the file here. A null result clears
		// the image.
		imageView.setImageBitmap(thumbnail(item));

		TextView durationView = (TextView) convertView.findViewById(R.id.duration);
		// Layouts without R.id.duration skip this block. Images, and videos without a duration,
		// hide the view so a recycled cell does not keep an old time.
		if (durationView != null) {
			if (!item.isImage && item.duration != null) {
				// duration must be whole milliseconds as text, because Long.parseLong throws on
				// anything else.
				durationView.setText(Utility.milliSecondsToTimer(Long.parseLong(item.duration)));
				durationView.setVisibility(View.VISIBLE);
			} else {
				durationView.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	private Bitmap thumbnail(T item) {
		Bitmap bmp = thumbCache.get(item.path);
		if (bmp == null) {
			if (item.isImage) {
				// Two passes: the first reads only the image size, from which
				// Utility.calculateInSampleSize picks a sample factor for a 200 by 200 target, and
				// the second decodes at that factor.
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(item.path, opts);
				opts.inSampleSize = Utility.calculateInSampleSize(opts, 200, 200);
				opts.inJustDecodeBounds = false;
				bmp = BitmapFactory.decodeFile(item.path, opts);
			} else {
				// Videos use the platform's MINI_KIND thumbnail.
				bmp = ThumbnailUtils.createVideoThumbnail(item.path,
						MediaStore.Images.Thumbnails.MINI_KIND);
			}
			// A failed decode is not cached, so it is tried again the next time the cell is bound.
			if (bmp != null)
				thumbCache.put(item.path, bmp);
		}
		return bmp;
	}
}
