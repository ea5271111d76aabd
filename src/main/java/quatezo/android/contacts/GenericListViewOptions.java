package quatezo.android.contacts;

/**
 * What the rows of a contact list show.
 */
public class GenericListViewOptions {
    public boolean showFavoritesImage = true;
    public boolean showLocalImage = true;
    public boolean hasCallButton = false;
}
