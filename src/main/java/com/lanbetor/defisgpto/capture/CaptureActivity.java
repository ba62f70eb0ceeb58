package com.lanbetor.defisgpto.capture;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lanbetor.defisgpto.R;

import java.io.IOException;

/**
 * Scans a QR code with the camera. The decoded text goes back to the caller under the extra
 * SCAN_RESULT, with RESULT_OK; a long extra RESULT_DISPLAY_DURATION_MS above 0 first shows what was
 * read for that long. Back answers RESULT_CANCELED.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private static final String TAG = CaptureActivity.class.getSimpleName();

	private final Handler handler = new Handler();
	private final QRCodeReader reader = new QRCodeReader();
	private SurfaceHolder surfaceHolder;
	private TextView statusView;
	private Camera camera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		statusView = (TextView) findViewById(R.id.status_view);
		surfaceHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		surfaceHolder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = Camera.open();
		if (camera != null) {
			camera.setPreviewCallback(this);
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (camera != null) {
			try {
				camera.setPreviewDisplay(holder);
				camera.startPreview();
			} catch (IOException e) {
				Log.e(TAG, "Unable to show the camera preview", e);
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			camera.stopPreview();
		}
	}

	/**
	 * Looks for a QR code in each preview frame, until one is read.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		try {
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(data,
					size.width, size.height, 0, 0, size.width, size.height, false))));
			camera.setPreviewCallback(null);
			handleDecode(result);
		} catch (ReaderException e) {
			// No code in this frame
		} finally {
			reader.reset();
		}
	}

	private void handleDecode(Result rawResult) {
		ResultHandler resultHandler = ResultHandlerFactory.makeResultHandler(this, rawResult);
		final Intent intent = new Intent();
		intent.putExtra("SCAN_RESULT", rawResult.getText());
		long duration = getIntent().getLongExtra("RESULT_DISPLAY_DURATION_MS", 0);
		if (duration > 0) {
			int title = resultHandler.getDisplayTitle();
			statusView.setText(title != -1 ? getString(title) + "\n" + resultHandler.getDisplayContents()
					: resultHandler.getDisplayContents());
			handler.postDelayed(new Runnable() {
				public void run() {
					setResult(RESULT_OK, intent);
					finish();
				}
			}, duration);
		} else {
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
