// Stand-in for the CropImage screen of the outside "simple crop image" library
// (eu.janmuller.android.simplecropimage), which is not present. It crops the image at "image-path"
// to the largest centred box of the asked aspect (square unless aspectX/aspectY or outputX/outputY
// say otherwise), scales it to outputX x outputY when both are given, and on Save returns RESULT_OK
// with the path of the new JPEG under "image-path". Cancel or back returns RESULT_CANCELED.
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropImage extends Activity {

	public static final String IMAGE_PATH = "image-path";
	public static final String ASPECT_X = "aspectX";
	public static final String ASPECT_Y = "aspectY";
	public static final String OUTPUT_X = "outputX";
	public static final String OUTPUT_Y = "outputY";

	private static final int MAX_SIDE = 2048;

	private String imagePath;
	private Bitmap cropped;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imagePath = getIntent().getStringExtra(IMAGE_PATH);
		cropped = imagePath == null ? null : crop(imagePath);
		if (cropped == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		ImageView preview = new ImageView(this);
		preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
		preview.setImageBitmap(cropped);
		root.addView(preview, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		LinearLayout buttons = new LinearLayout(this);
		Button cancel = new Button(this);
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		Button save = new Button(this);
		save.setText("Save");
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		buttons.addView(cancel, new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(save, new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		root.addView(buttons);
		setContentView(root);
	}

	private Bitmap crop(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		opts.inSampleSize = 1;
		while (opts.outWidth / opts.inSampleSize > MAX_SIDE
				|| opts.outHeight / opts.inSampleSize > MAX_SIDE)
			opts.inSampleSize *= 2;
		opts.inJustDecodeBounds = false;
		Bitmap source = BitmapFactory.decodeFile(path, opts);
		if (source == null)
			return null;

		int outX = getIntent().getIntExtra(OUTPUT_X, 0);
		int outY = getIntent().getIntExtra(OUTPUT_Y, 0);
		boolean scale = outX > 0 && outY > 0;
		int aspectX = getIntent().getIntExtra(ASPECT_X, 0);
		int aspectY = getIntent().getIntExtra(ASPECT_Y, 0);
		if (aspectX <= 0 || aspectY <= 0) {
			aspectX = scale ? outX : 1;
			aspectY = scale ? outY : 1;
		}

		int w = source.getWidth();
		int h = source.getHeight();
		int boxW = w;
		int boxH = (int) ((long) w * aspectY / aspectX);
		if (boxH > h) {
			boxH = h;
			boxW = (int) ((long) h * aspectX / aspectY);
		}
		// The box is fixed, unlike the library, which lets the user move and resize it before
		// saving.
		Bitmap box = Bitmap.createBitmap(source, (w - boxW) / 2, (h - boxH) / 2,
				boxW, boxH);
		return scale ? Bitmap.createScaledBitmap(box, outX, outY, true) : box;
	}

	private void save() {
		File source = new File(imagePath);
		String name = source.getName();
		int dot = name.lastIndexOf('.');
		if (dot > 0)
			name = name.substring(0, dot);
		File out = new File(source.getParentFile(), name + "_crop_"
				+ System.currentTimeMillis() + ".jpg");
		try (FileOutputStream stream = new FileOutputStream(out)) {
			cropped.compress(Bitmap.CompressFormat.JPEG, 90, stream);
			setResult(RESULT_OK, new Intent().putExtra(IMAGE_PATH, out.getAbsolutePath()));
		} catch (IOException e) {
			e.printStackTrace();
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
