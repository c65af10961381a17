/*
 * Binds a Camera's preview to this SurfaceView through holder callbacks it registers on itself.
 * Once the surface exists, the preview starts and a frame buffer sized from the current preview
 * size and format is queued. A surface change stops the preview, binds it again and restarts it.
 */
package com.mivolia.buzzapp.customviews;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows the camera preview on a surface. The call screens take frames through
 * setPreviewCallbackWithBuffer and hand each buffer back after use, so one frame buffer is queued
 * here when the preview starts.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private Camera camera;

	public CameraPreview(Context context, Camera camera) {
		super(context);
		this.camera = camera;
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = parameters.getPreviewSize();
			int bitsPerPixel = ImageFormat.getBitsPerPixel(parameters.getPreviewFormat());
			// Buffer bytes are width × height × bits per pixel / 8. For example, 640 by 480 at 12
			// bits per pixel gives 460800.
			camera.addCallbackBuffer(new byte[size.width * size.height * bitsPerPixel / 8]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (holder.getSurface() == null)
			return;
		try {
			// The preview is stopped before the display is set again, then restarted on the
			// changed surface.
			camera.stopPreview();
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
