/*
 * Stores contact pictures from the PBX as one file per bookId in the store's directory, records
 * the version of each in a JSON list, and keeps up to 50 decoded bitmaps in memory.
 * queueImageRequest asks the PBX for a picture; the answer writes the file, drops the old cached
 * bitmap, records the version and notifies address book listeners. A bitmap is returned only for a
 * bookId with a recorded version, and cancelRequests makes answers still on the way be ignored.
 */
package quatezo.android.datamodel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.LruCache;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseData;

/**
 * Pictures of the PBX contacts: one file per bookId, the version of each, and a memory cache.
 */
public class ContactImageStore extends FileStore
{
	private static final String LOG_TAG = ContactImageStore.class.getSimpleName();
	private static final String STORE = "contact_images";

	private final Map<String, String> mVersions = new ConcurrentHashMap<>();
	private final Set<String> mPending = ConcurrentHashMap.newKeySet();
	/**
	 * sizeOf is not overridden, so LruCache counts entries: at most 50 bitmaps.
	 */
	private final LruCache<String, Bitmap> mCache = new LruCache<>(50);

	ContactImageStore(File dir) {
		super(dir);
	}

	private File getFile(String bookId) {
		// Characters other than letters, digits, '_', '.' and '-' become '_', e.g. "a/b" gives the
		// file "a_b".
		return new File(mDir, bookId.replaceAll("[^A-Za-z0-9_.-]", "_"));
	}

	String getVersion(String bookId) {
		String version = bookId == null ? null : mVersions.get(bookId);
		return version == null ? "" : version;
	}

	public Bitmap getBitmap(String bookId) {
		// No recorded version means no picture, even if a file exists.
		if (bookId == null || !mVersions.containsKey(bookId))
			return null;
		Bitmap bitmap = mCache.get(bookId);
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeFile(getFile(bookId).getPath());
			if (bitmap != null)
				mCache.put(bookId, bitmap);
		}
		return bitmap;
	}

	/** asks the PBX for the contact's picture, once at a time per contact */
	public void queueImageRequest(final String bookId) {
		// add returns false while a request for this bookId is pending, so only one runs at a
		// time.
		if (!AppUtility.canSendPalRequests() || !mPending.add(bookId))
			return;
		MobileClientApp.sPalService.palGetContactImage(bookId, new PalServiceListener() {
			@Override
			public void onResponse(ResponseData response) {
				// remove is false once cancelRequests has emptied the set, so such late answers
				// are dropped.
				if (mPending.remove(bookId) && response.isSuccess())
					putImage(bookId, response.getValue("picture"), Base64.decode(response.getValue("image"), Base64.DEFAULT));
			}
		});
	}

	private void putImage(String bookId, String version, byte[] image) {
		// The directory is made first in case it does not exist yet.
		mDir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(getFile(bookId))) {
			out.write(image);
		} catch (IOException e) {
			ClientLog.e(LOG_TAG, "putImage " + bookId + ": " + e);
			return;
		}
		// The stale bitmap is dropped only after the new file is written, and the version is
		// recorded after that, so a failed write leaves the old version in place.
		mCache.remove(bookId);
		mVersions.put(bookId, version);
		write();
		Data.fire(l -> l.onAddressBookChange(Data.getAddressBook()));
	}

	void cancelRequests() {
		mPending.clear();
	}

	public void clearCache() {
		mCache.evictAll();
	}

	void read() {
		JSONArray versions = Data.load(STORE);
		for (int i = 0; i < versions.length(); i++)
			mVersions.put(versions.optJSONObject(i).optString("bookId"), versions.optJSONObject(i).optString("version"));
	}

	void write() {
		JSONArray versions = new JSONArray();
		for (Map.Entry<String, String> e : mVersions.entrySet()) {
			Map<String, String> entry = new HashMap<>();
			entry.put("bookId", e.getKey());
			entry.put("version", e.getValue());
			versions.put(new JSONObject(entry));
		}
		Data.save(STORE, versions);
	}

	void clear() {
		mVersions.clear();
		mCache.evictAll();
		deleteFiles();
	}
}
