package quatezo.android.filecache;

import android.content.Context;

import java.io.File;

/**
 * Files sent or received in chats, one directory per peer below the app's "im" directory.
 */
public class InstantMessagingFileCache
{
	private final File mDir;

	/** the cache of all peers */
	public InstantMessagingFileCache(Context context) {
		mDir = new File(context.getFilesDir(), "im");
	}

	public InstantMessagingFileCache(Context context, String peerJabberId) {
		mDir = new File(new File(context.getFilesDir(), "im"), peerJabberId.replaceAll("[^A-Za-z0-9@._-]", "_"));
	}

	private File file(String name) {
		mDir.mkdirs();
		return new File(mDir, name.replaceAll("[/\\\\]", "_"));
	}

	public File getFile(String key, String fileName) {
		return file(key + "_" + fileName);
	}

	public File getPreviewFile(String key, String fileName) {
		return file("preview_" + key + "_" + fileName);
	}

	/** a file for content of this device to be sent */
	public File createLocalFile(String fileName) {
		return file(fileName);
	}

	public long getFileStorageSize() {
		return size(mDir);
	}

	private static long size(File f) {
		File[] files = f.listFiles();
		if (files == null)
			return f.length();
		long size = 0;
		for (File child : files)
			size += size(child);
		return size;
	}

	public void deleteFiles() {
		delete(mDir);
	}

	private static void delete(File f) {
		File[] files = f.listFiles();
		if (files != null)
			for (File child : files)
				delete(child);
		f.delete();
	}
}
