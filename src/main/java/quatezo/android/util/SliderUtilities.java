/*
 * Shows a dialog where the user picks a microphone gain on a slider while a live meter shows the
 * current microphone input. showSlider maps the stored level onto the slider through an
 * exponential curve. It starts a MediaRecorder into a temporary file once permissions are granted,
 * and polls the recorder's peak amplitude on a Handler to drive a progress bar. OK sends the
 * chosen level to the VoIP codec and stores it; closing the dialog in any way stops the recorder
 * and deletes the file. The recorder, file path and handler are static, so they are shared by
 * every call.
 */
package quatezo.android.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.slider.Slider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.Permissions;
import quatezo.android.app.UserInfo;
import quatezo.android.app.necxtcom.R;
import quatezo.android.voip.VoipUtility;

public class SliderUtilities {
    /**
     * A non-null recorder means a recording is running. startMediaRecorder skips starting while it
     * is set, and the meter loop stops once it is null.
     */
    private static MediaRecorder mediaRecorder;
    private static String audioFile;
    private static Handler handler;
    private static final String LOG_TAG = SliderUtilities.class.getSimpleName();
    public static void showSlider(Activity mainActivity)
    {
        // A one-element array, so the anonymous listeners can change the level. Its start value is
        // overwritten at once by the stored level.
        double[] audioValue = {100};
        audioValue[0] = (float) UserInfo.getMicrophoneLevel();
        ClientLog.v(LOG_TAG , "Audio level current value : " +audioValue[0]);
        handler = new Handler();
        // The file sits in the public DCIM directory under a hidden name and is deleted by
        // stopMediaRecorder.
        audioFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/.mic_tmp.3gp";

        AlertDialog.Builder dialog = new AlertDialog.Builder(mainActivity, AppUtility.getDialogTheme());
        dialog.setTitle(mainActivity.getString(R.string.settings_microphone_level));
        LayoutInflater layoutInflaterAndroid = mainActivity.getLayoutInflater();
        View dialogView = layoutInflaterAndroid.inflate(R.layout.dialog_microphone_level, null);
        dialog.setView(dialogView);
        Slider volumeSlider = dialogView.findViewById(R.id.volumeSlider);
        // The slider maps to a level through level = 100 * (exp(c * v) - 1), with c = ln(16)/2 =
        // ln 4, and the next line inverts this. A level of 100 puts the slider at 0.5, 300 at 1.0
        // and 0 at 0.
        final double coefficient = Math.log(16) * 0.5;
        volumeSlider.setValue((float) (Math.log(audioValue[0] / 100 + 1) / coefficient));
        volumeSlider.setLabelFormatter(new LabelFormatter() {
            @NonNull
            @Override
            public String getFormattedValue(float value) {
                // The 0.01 * 100 factor is 1, so the label is exp(c * v) - 1, the level divided by
                // 100. At v = 0.5 it reads "1.00 x".
                return String.format("%.2f", 0.01 * 100 * (Math.exp(coefficient * value)-1)) + " x";
            }
        });
        volumeSlider.addOnChangeListener(new Slider.OnChangeListener() {
            @Override
            public void onValueChange(@NonNull Slider slider, float value, boolean fromUser) {
                final double coefficient = Math.log(16) * 0.5;
                audioValue[0] = 100 * (Math.exp(coefficient * value)-1);
            }
        });

        ProgressBar soundLevelBar = dialogView.findViewById(R.id.micLevel);
        dialog.setPositiveButton(mainActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ClientLog.d(LOG_TAG, "Clicked on OK :" );
                stopMediaRecorder();
                // The codec gets the level truncated while storage gets it rounded, so 149.7
                // becomes 149 for the codec and 150 when stored.
                VoipUtility.getVoipUtility().setAudioCodec((int) audioValue[0]);
                UserInfo.setMicrophoneLevel(Math.round(audioValue[0]));
                UserInfo.makePersistant();
            }
        });

        dialog.setNegativeButton(mainActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ClientLog.d(LOG_TAG, "Clicked on Cancel :" );
                stopMediaRecorder();
            }
        });

        // Recording starts only once the permission callback grants access, possibly after this
        // method returns. That is why the meter checks for a null recorder on each tick.
        startMediaRecorder(mainActivity);

        final Runnable[] meterUpdate = new Runnable[1];
        meterUpdate[0] = new Runnable() {
            @Override
            public void run() {
                // A tick that finds no recorder does not post again. The meter therefore runs only
                // if recording started before the first tick, 500 ms after showSlider.
                if (mediaRecorder != null) {

                    double amp;
                    try {
                        amp = mediaRecorder.getMaxAmplitude();
                    }
                    catch(Exception ex) {
                        ClientLog.e(LOG_TAG, "cannot read audio amplitude " + ex.getMessage());
                        amp = 0;
                    }

                    // getMaxAmplitude gives the peak since the previous call. An amplitude of 1000
                    // gives 60 dB, and 0 gives negative infinity.
                    double dB = 20 * Math.log10(Math.abs(amp));

                    int maxAmplification = 18; // in dB
                    int minAmplification = -6; // in dB

                    // At levels of 100 and above the gain is 18 * (e^(level/100) - 1), truncated,
                    // so 100 gives 30. Below 100 it is -6 divided by level/100, so 50 gives -12.
                    double exp = Math.exp(audioValue[0] / 100);
                    double val = (exp - 1);
                    double amplification = (int) (maxAmplification * val);

                    if (audioValue[0] < 100) {
                        double amplificationFactor = audioValue[0]/100;
                        amplification = minAmplification / amplificationFactor;
                    }
                    ClientLog.e(LOG_TAG, "amplification: " + amplification);
                    int result = (int)(dB + amplification);
                    // The bar shows 0 while the raw dB is under 18, otherwise dB + gain - 18. At
                    // 60 dB and level 100 that is 90 - 18 = 72.
                    result = dB < maxAmplification ? 0 : result - maxAmplification;
                    soundLevelBar.setProgress(result);
                    ClientLog.d(LOG_TAG, "mic amplitude: " + amp + " " + dB + "dB amplification=" + amplification + " value=" + result);
                    handler.postDelayed(meterUpdate[0], 200);
                }
            }
        };
        handler.postDelayed(meterUpdate[0], 500);

        // The OK and Cancel buttons also dismiss the dialog, so stopMediaRecorder runs a second
        // time. By then the recorder is already null and the file is gone.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                stopMediaRecorder();
            }
        });

        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }

    /**
     * Records and plays nothing until the permission request calls back with a grant. A failed
     * prepare or start is only logged and leaves the recorder non-null, so the meter keeps polling
     * and reads any errors as amplitude 0.
     */
    private static void startMediaRecorder(Activity mainActivity) {

        if(mediaRecorder != null)
            return;

        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.RECORD_AUDIO);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // On Android 13 and later the audio-media read permission is requested instead of general
        // external storage read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.READ_MEDIA_AUDIO);
        }
        else {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        Permissions._requestPermissions(permissions.toArray(new String[] {}), mainActivity, new Permissions.ResultListener() {
            @Override
            public void onPermissionGranted(String[] permissions) {
                mediaRecorder = new MediaRecorder();
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
                mediaRecorder.setOutputFile(audioFile);

                try {
                    mediaRecorder.prepare();
                    mediaRecorder.start();
                }
                catch(Exception ex) {
                    ClientLog.e(LOG_TAG, "cannot start media recording. " + ex.getMessage());
                }
            }
        });
    }

    /**
     * Relies on showSlider having already set handler and audioFile. A failing stop, for example
     * on a recorder that never started, is logged and the recorder is cleared anyway so it is not
     * reused.
     */
    private static void stopMediaRecorder() {
        handler.removeCallbacks(null);

        if(mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            }
            catch(Exception ex) {
                ClientLog.e(LOG_TAG, "cannot stop media recording. " + ex.getMessage());
            }
            mediaRecorder = null;
        }
        File file = new File(audioFile);
        try {
            // File.delete returns false rather than throwing when the file is missing, so the
            // catch handles only exceptions such as a SecurityException.
            file.delete();
        }
        catch(Exception ex) {
            ClientLog.e(LOG_TAG, "exception while deleting file " + audioFile);
            ClientLog.e(LOG_TAG, ex.getMessage());
        }
    }
}
