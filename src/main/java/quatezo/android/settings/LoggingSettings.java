/*
 * Shows the logging settings as a view built in code: an on/off switch, then a radio group for the
 * level and one for the target. Each radio button holds its stored constant as its tag, and the
 * button matching the saved value is checked. Any change to the switch or to either group calls
 * apply, which reads all three controls, stores them through SettingsView, has the app interface
 * apply the configuration and reinitialises ClientLog.
 */
package quatezo.android.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import quatezo.android.app.ClientLog;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.necxtcom.R;

/**
 * Logging settings screen: on/off, level and target. Each change is stored and applied at once.
 */
public class LoggingSettings extends Fragment {
    private static final String LOG_TAG = LoggingSettings.class.getSimpleName();
    public static final String LOG_PROPERTY_FILENAME = "logging.properties";

    private Switch mEnabled;
    private RadioGroup mLevel;
    private RadioGroup mTarget;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The screen is built in code rather than from a layout resource, so the fields are set
        // here directly.
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        mEnabled = new Switch(getContext());
        mEnabled.setText(R.string.logging_enabled);
        mEnabled.setChecked(SettingsView.getLoggingStatus());
        layout.addView(mEnabled);
        mLevel = addGroup(layout, SettingsView.getLoggingLevel(),
                new int[] {SettingsView.LOG_LEVEL_DEBUG, SettingsView.LOG_LEVEL_INFO, SettingsView.LOG_LEVEL_ERROR},
                new int[] {R.string.logging_level_debug, R.string.logging_level_info, R.string.logging_level_error});
        mTarget = addGroup(layout, SettingsView.getLoggingTarget(),
                new int[] {SettingsView.LOG_TARGET_FILE, SettingsView.LOG_TARGET_CONSOLE},
                new int[] {R.string.logging_target_file, R.string.logging_target_console});

        // The listeners are attached only after the initial checked states are set, so building
        // the screen does not call apply.
        mEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                apply();
            }
        });
        RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                apply();
            }
        };
        mLevel.setOnCheckedChangeListener(listener);
        mTarget.setOnCheckedChangeListener(listener);
        return layout;
    }

    /**
     * Each radio button carries its stored value as tag.
     */
    private RadioGroup addGroup(LinearLayout layout, int current, int[] values, int[] labels) {
        RadioGroup group = new RadioGroup(getContext());
        for (int i = 0; i < values.length; i++) {
            RadioButton button = new RadioButton(getContext());
            // Generated ids give each button a unique id, which RadioGroup.check and
            // getCheckedRadioButtonId need in order to tell the buttons apart.
            button.setId(View.generateViewId());
            button.setTag(values[i]);
            button.setText(labels[i]);
            group.addView(button);
            // If the stored value matches no option, no button is checked and value later returns
            // -1 for this group.
            if (values[i] == current) {
                group.check(button.getId());
            }
        }
        layout.addView(group);
        return group;
    }

    private static int value(RadioGroup group) {
        View checked = group.findViewById(group.getCheckedRadioButtonId());
        // The tag is the stored constant, such as SettingsView.LOG_LEVEL_INFO, and is unboxed
        // here.
        return checked == null ? -1 : (Integer) checked.getTag();
    }

    private void apply() {
        ClientLog.i(LOG_TAG, "apply enabled=" + mEnabled.isChecked() + " level=" + value(mLevel) + " target=" + value(mTarget));
        // The values are stored first, so that applyLogConfiguration and ClientLog.init, which
        // come after, work with the new settings.
        SettingsView.setLogging(mEnabled.isChecked(), value(mLevel), value(mTarget));
        ModuleManager.getModuleManager().getAppInterface().applyLogConfiguration();
        ClientLog.init();
    }
}
