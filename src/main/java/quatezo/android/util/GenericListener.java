package quatezo.android.util;

/**
 * Callback with empty defaults; subclasses override the variant they need.
 */
public class GenericListener {

    public void invoke() {
    }

    public boolean invoke(boolean value) {
        return false;
    }

    public void invoke(Object object) {
    }
}
