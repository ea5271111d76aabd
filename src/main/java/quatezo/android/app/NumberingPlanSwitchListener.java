/*
 * Switch listener that flips the stored numbering-plan status in Profile. When Profile reports the
 * account ready, it disables an enabled VoIP account and calls getVoipInterface.
 */
package quatezo.android.app;

import android.widget.CompoundButton;

class NumberingPlanSwitchListener implements CompoundButton.OnCheckedChangeListener {

    final NumberingPlan numberingPlan;

    NumberingPlanSwitchListener(final NumberingPlan numberingPlan) {
        this.numberingPlan = numberingPlan;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Toggles the stored flag instead of using isChecked, so stored true becomes false on any
        // change.
        boolean nplanstatus = Profile.getNumberingPlanStatus();
        ClientLog.v(NumberingPlan.LOG_TAG, "Setting numbering plan status to: " + !nplanstatus);
        Profile.setNumberingPlanStatus(!nplanstatus);
        if (Profile.isReadytoEnableVoipAccount()) {
            if (Profile.getVoIPAccountStatus()) {
                ClientLog.i(NumberingPlan.LOG_TAG, "Disabling VoIP Account");
                Profile.profile.disableVoIPAccount();
            }
            ModuleManager.getModuleManager().getVoipInterface();
            ClientLog.v(NumberingPlan.LOG_TAG, "Detaching User and attaching with new values");
        }
    }
}
