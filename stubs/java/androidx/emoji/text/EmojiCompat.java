// Stand-in for androidx.emoji.text.EmojiCompat (androidx.emoji, not served): init only records the
// configuration; text is shown with the platform's own emoji font.
package androidx.emoji.text;

public class EmojiCompat {
    private static volatile EmojiCompat sInstance;
    private final Config mConfig;

    public abstract static class Config {
    }

    private EmojiCompat(Config config) {
        mConfig = config;
    }

    public static EmojiCompat init(Config config) {
        if (sInstance == null) {
            sInstance = new EmojiCompat(config);
        }
        return sInstance;
    }
}
