// Stand-in for me.dm7.barcodescanner.zxing.ZXingScannerView (barcodescanner 1.9, not served): a
// view with the scan frame; preview frames (camera NV21 data, as the camera's preview callback
// delivers them, or from a test) are decoded with zxing core and the first result goes to the
// ResultHandler on the UI thread, while the camera is started.
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import me.dm7.barcodescanner.core.IViewFinder;
import me.dm7.barcodescanner.core.ViewFinderView;

public class ZXingScannerView extends FrameLayout {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private final IViewFinder mViewFinder;
    private final MultiFormatReader mReader = new MultiFormatReader();
    private ResultHandler mResultHandler;
    private boolean mPreviewing;

    public ZXingScannerView(Context context) {
        super(context);
        mViewFinder = createViewFinderView(context);
        if (mViewFinder instanceof android.view.View) {
            addView((android.view.View) mViewFinder);
        }
    }

    protected IViewFinder createViewFinderView(Context context) {
        return new ViewFinderView(context);
    }

    public void setFormats(List<BarcodeFormat> formats) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        mReader.setHints(hints);
    }

    public void setAspectTolerance(float tolerance) {
    }

    public void setSquareViewFinder(boolean square) { mViewFinder.setSquareViewFinder(square); }
    public void setIsBorderCornerRounded(boolean rounded) { mViewFinder.setBorderCornerRounded(rounded); }
    public void setBorderCornerRadius(int radius) { mViewFinder.setBorderCornerRadius(radius); }
    public void setBorderColor(int color) { mViewFinder.setBorderColor(color); }

    public void setResultHandler(ResultHandler handler) {
        mResultHandler = handler;
    }

    public void startCamera() {
        mPreviewing = true;
    }

    public void stopCamera() {
        mPreviewing = false;
    }

    public void resumeCameraPreview(ResultHandler handler) {
        mResultHandler = handler;
        mPreviewing = true;
    }

    /**
     * Decodes one preview frame (NV21, luminance first). Returns whether a code was found.
     */
    public boolean onPreviewFrame(byte[] data, int width, int height) {
        if (!mPreviewing || mResultHandler == null) {
            return false;
        }
        final Result result;
        try {
            result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false))));
        } catch (ReaderException e) {
            return false;
        } finally {
            mReader.reset();
        }
        // one result per preview; resumeCameraPreview asks for the next
        mPreviewing = false;
        final ResultHandler handler = mResultHandler;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.handleResult(result);
            }
        });
        return true;
    }
}
