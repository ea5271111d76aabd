/*
 * Static UI helpers that reach the app through MobileClientApp.getInstance() instead of taking a
 * Context, so they work from any class once the application object exists. They cover strings and
 * toasts, dp and pixel conversion, orientation and titles, the soft keyboard, short view
 * animations sharing one 250 ms duration, padding for system bar insets, showing over the lock
 * screen, the battery optimisation check, round bitmaps and ISO 8601 dates.
 */
package quatezo.android.util;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;

/**
 * UI helpers: toasts, units, keyboard, view animations, system bar padding.
 */
public class Utilities {
    private static final String LOG_TAG = Utilities.class.getSimpleName();
    /**
     * Duration in milliseconds shared by the fade, height, move and flip animations.
     */
    private static final int ANIMATION_DURATION = 250;

    public static String getString(int resId) {
        return MobileClientApp.getInstance().getString(resId);
    }

    public static void showToast(int resId) {
        showToast(getString(resId));
    }

    /**
     * May be called from any thread.
     */
    public static void showToast(final String text) {
        // Posting to the main looper shows the toast on the UI thread even when called from a
        // worker, so it appears only after the main thread's current work.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MobileClientApp.getInstance(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static float convertDpToPixel(float dp) {
        // Multiplies by the display density: 12dp on a density-2 screen gives 24px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                MobileClientApp.getInstance().getResources().getDisplayMetrics());
    }

    public static int convertPixelsToDp(float px) {
        // Inverse of convertDpToPixel, rounded to whole dp: 25px at density 2 is 12.5, which
        // rounds to 13.
        return Math.round(px / MobileClientApp.getInstance().getResources().getDisplayMetrics().density);
    }

    /**
     * Phones stay in portrait; tablets follow the sensor.
     */
    public static void setRequestedOrientation(Activity activity) {
        activity.setRequestedOrientation(AppUtility.isTablet()
                ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public static void setTitle(Activity activity, int resId) {
        if (activity == null) {
            return;
        }
        // Prefers the support action bar; a plain Activity, or one without an action bar, gets its
        // window title set instead.
        ActionBar actionBar = activity instanceof AppCompatActivity ? ((AppCompatActivity) activity).getSupportActionBar() : null;
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            activity.setTitle(resId);
        }
    }

    public static void hideKeyboard(Activity activity, View view) {
        if (activity == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void closeSoftKeyboard(Activity activity) {
        if (activity != null) {
            // The decor view stands for the whole window, so the caller need not know which field
            // has focus.
            hideKeyboard(activity, activity.getWindow().getDecorView());
        }
    }

    public static void showKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED with toggleSoftInput flips the state: if the keyboard is already shown, this
        // hides it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Fades the view in or out; a hidden view is GONE at the end.
     */
    public static void setVisibilityWithAlphaAnimation(View view, boolean visible) {
        fade(view, visible, View.GONE);
    }

    /**
     * As setVisibilityWithAlphaAnimation, but a hidden view keeps its space (INVISIBLE).
     */
    public static void setVisibilityPreserveSpaceWithAlphaAnimation(View view, boolean visible) {
        fade(view, visible, View.INVISIBLE);
    }

    private static void fade(final View view, final boolean visible, final int hiddenState) {
        // Does nothing when the view is already in the requested state; only VISIBLE counts as
        // shown, so GONE and INVISIBLE are both hidden here.
        if (view == null || (view.getVisibility() == View.VISIBLE) == visible) {
            return;
        }
        // A cancelled animation does not run its end action, so a fade-out still running cannot
        // hide the view after this call.
        view.animate().cancel();
        if (visible) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
            // The view's animator is reused, so clearing the end action keeps one left by an
            // earlier fade-out from hiding the view once the fade-in ends.
            view.animate().alpha(1f).setDuration(ANIMATION_DURATION).withEndAction(null);
        } else {
            view.animate().alpha(0f).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(hiddenState);
                    // Alpha goes back to 1 once hidden, so a later plain setVisibility(VISIBLE)
                    // shows the view fully opaque.
                    view.setAlpha(1f);
                }
            });
        }
    }

    public static void animateHeight(final View view, int height) {
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        // Starts from the current height; a view not yet laid out has height 0 and grows from 0.
        ValueAnimator animator = ValueAnimator.ofInt(view.getHeight(), height);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Writes each frame's height into the same LayoutParams and sets them again so the
                // view is laid out anew.
                params.height = (Integer) animation.getAnimatedValue();
                view.setLayoutParams(params);
            }
        });
        animator.start();
    }

    /**
     * Moves the view to the offset x/y, given in dp, from its layout position.
     */
    public static void animateByXY(View view, float x, float y) {
        // Translation is absolute, not cumulative: calling with 10 and 0 twice leaves the view
        // 10dp right of its layout position.
        view.animate().translationX(convertDpToPixel(x)).translationY(convertDpToPixel(y)).setDuration(ANIMATION_DURATION);
    }

    /**
     * Mirrors the view horizontally; a second call mirrors it back.
     */
    public static void animateFlipHorizontally(View view) {
        // Animates scaleX to its negation, so 1 becomes -1 and a second call brings it back to 1.
        view.animate().scaleX(-view.getScaleX()).setDuration(ANIMATION_DURATION);
    }

    public static void addStatusBarPaddingIfRequired(View view) {
        addInsetPadding(view, true);
    }

    public static void addNavigationBarPadding(View view) {
        addInsetPadding(view, false);
    }

    public static void addNavigationBarPaddingIfRequired(View view) {
        addInsetPadding(view, false);
    }

    /**
     * Adds the status bar (top) or navigation bar (bottom) inset to the view's padding; the inset
     * is 0 where the window is not drawn behind that bar.
     */
    private static void addInsetPadding(View view, final boolean top) {
        if (view == null) {
            return;
        }
        // The original padding is captured once, so every inset pass adds to it and not to the
        // previous result; e.g. top padding 8 with a 24px status bar stays 32 however often insets
        // arrive.
        final int left = view.getPaddingLeft(), topPadding = view.getPaddingTop();
        final int right = view.getPaddingRight(), bottom = view.getPaddingBottom();
        // ViewCompat keeps one inset listener per view, so the last call on a view decides which
        // bar is padded.
        ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                Insets bars = insets.getInsets(top ? WindowInsetsCompat.Type.statusBars() : WindowInsetsCompat.Type.navigationBars());
                v.setPadding(left, topPadding + (top ? bars.top : 0), right, bottom + (top ? 0 : bars.bottom));
                // The insets are returned unconsumed, so child views still receive them.
                return insets;
            }
        });
    }

    public static void showActivityWhenLocked(Activity activity, boolean show) {
        // From API 27 the activity methods are used; older versions set the matching window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            activity.setShowWhenLocked(show);
            activity.setTurnScreenOn(show);
        } else {
            int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
            if (show) {
                activity.getWindow().addFlags(flags);
            } else {
                activity.getWindow().clearFlags(flags);
            }
        }
    }

    /**
     * True when the system may restrict the app in the background (not on the battery
     * optimisation whitelist).
     */
    public static boolean isBatteryOptimizationOn() {
        // Before API 23 there is no battery optimisation whitelist, so this reports off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        MobileClientApp app = MobileClientApp.getInstance();
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as no restriction.
        boolean on = pm != null && !pm.isIgnoringBatteryOptimizations(app.getPackageName());
        ClientLog.d(LOG_TAG, "isBatteryOptimizationOn: " + on);
        return on;
    }

    /**
     * Crops the bitmap to a centred circle.
     */
    public static Bitmap getRoundedBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // The output square takes the shorter side: 300x200 gives 200.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Shifts the source so its centre lands on the output's centre; for 300x200, x moves by
        // -50 and y by 0.
        matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }

    /**
     * Parses e.g. "2024-05-01T10:00:00Z" or "2024-05-01T12:00:00.123+02:00"; an unreadable value
     * gives the current time.
     */
    public static Date getDateFromISO8601String(String value) {
        // The pattern with milliseconds is tried first; XXX accepts "Z" as well as offsets such as
        // "+02:00". A new SimpleDateFormat is made each time because instances are not
        // thread-safe.
        for (String pattern : new String[] {"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX"}) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(value);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        ClientLog.e(LOG_TAG, "getDateFromISO8601String: cannot parse " + value);
        // Returning the current time means a caller cannot tell a parse failure from a real
        // timestamp.
        return new Date();
    }
}
