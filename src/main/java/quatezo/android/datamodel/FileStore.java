package quatezo.android.datamodel;

import java.io.File;

/**
 * A directory of downloaded files (faxes, voicemails, recordings).
 */
public class FileStore
{
	protected final File mDir;

	FileStore(File dir) {
		mDir = dir;
	}

	public void deleteFiles() {
		File[] files = mDir.listFiles();
		if (files != null)
			for (File f : files)
				f.delete();
	}
}
