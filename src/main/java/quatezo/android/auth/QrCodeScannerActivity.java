/*
 * Shows a full-screen camera scanner that reads only QR codes and returns the first decoded text
 * to the calling activity. The camera permission is requested on creation, and the activity closes
 * if it is denied. The camera runs only between onResume and onPause, and only when
 * Permissions.canUseCamera reports access. The result travels back through setResult as both the
 * intent's data URI and a "SCAN_RESULT" extra.
 */
package quatezo.android.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.Arrays;
import java.util.List;

import me.dm7.barcodescanner.core.IViewFinder;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

import quatezo.android.app.ClientLog;
import quatezo.android.app.Permissions;
import quatezo.android.app.necxtcom.R;

public class QrCodeScannerActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {
    private static final String LOG_TAG = QrCodeScannerActivity.class.getSimpleName();
    private ZXingScannerView mScannerView;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // An anonymous subclass adjusts the viewfinder overlay as the view builds it: square, with
        // rounded corners, and moved by the negative offset.
        mScannerView = new ZXingScannerView(this) {
            @Override
            protected IViewFinder createViewFinderView(Context context) {
            IViewFinder viewFinderView = super.createViewFinderView(context);
            viewFinderView.setViewFinderOffset(-100);
            viewFinderView.setBorderCornerRadius(20);
            viewFinderView.setBorderCornerRounded(true);
            viewFinderView.setSquareViewFinder(true);
            return viewFinderView;
            }
        };
        // With QR_CODE as the only format, handleResult is never called for other barcode types.
        List<BarcodeFormat> formats = Arrays.asList(BarcodeFormat.QR_CODE);
        mScannerView.setFormats(formats);
        mScannerView.setAspectTolerance(0.5f);
        mScannerView.setSquareViewFinder(true);
        mScannerView.setIsBorderCornerRounded(true);
        mScannerView.setBorderCornerRadius(20);
        mScannerView.setBorderColor(getApplication().getResources().getColor(R.color.app_blue));
        setContentView(mScannerView);

		// A denial finishes the activity, so the caller gets no result; a grant only runs the
		// default listener behaviour.
		Permissions.requestCamera(this, new Permissions.ResultListener() {
			@Override
			public void onPermissionGranted(String[] permissions){
				super.onPermissionGranted(permissions);
			}

			@Override
			public void onPermissionDenied(String[] permissions){
				super.onPermissionDenied(permissions);
				QrCodeScannerActivity.this.finish();
			}
		});
    }

    @Override
    public void onResume() {
        super.onResume();
        mScannerView.setResultHandler(this);
		// If access is not yet available, the preview stays off until a later onResume finds it
		// granted.
		if (Permissions.canUseCamera())
			mScannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        // This releases the camera that onResume started, so it is never held while the activity
        // is in the background.
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        ClientLog.i(LOG_TAG, "result " + rawResult.getText());
        ClientLog.i(LOG_TAG, "result " + rawResult.getBarcodeFormat().toString());
        mScannerView.resumeCameraPreview(this);
		Intent intent = new Intent();
		// The scanned text goes through Uri.parse into the intent data and is also kept unchanged
		// in the "SCAN_RESULT" extra, so the caller can read either form; the first scan ends the
		// activity.
		intent.setData(Uri.parse(rawResult.getText()));
		intent.putExtra("SCAN_RESULT", rawResult.getText());
		setResult(RESULT_OK, intent);
		finish();
    }
}
