package quatezo.android.app;

/**
 * The feature panel module, as reached through ModuleManager.
 */
public interface FeatureInterface {
    /**
     * mode is "ONLINE" or "OFFLINE".
     */
    void FeaturePanelchandeModeTo(String mode);
    void clearUserFeatureAvailabilities();
}
