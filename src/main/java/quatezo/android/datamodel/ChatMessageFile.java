/*
 * Represents a chat entry that carries a file attachment. It tracks the remote name, MIME type,
 * size and key, along with local File handles for the full file and its preview. Transfer code
 * sets the download, preview-download and upload pending flags, and isFileDownloaded and
 * isPreviewDownloaded combine those flags with whether the file exists. getBody replaces the text
 * body with a localized placeholder. write stores the base message row followed by a file row
 * sharing the same message id.
 */
package quatezo.android.datamodel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.necxtcom.R;
import quatezo.android.datamodel.dao.chat.ChatDatabase;
import quatezo.android.datamodel.dao.chat.ChatFileEntity;
import quatezo.android.filecache.InstantMessagingFileCache;

public class ChatMessageFile extends ChatMessage
{
    private String mKey;
    private String mStreamId;
    private String mFileName;
    private String mContentType;
    private File mPreviewFile;
    private File mFile;
    /**
     * Size as announced; getFileSize prefers the length of the local file once it exists.
     */
    private Long mSize;

    private boolean mDownloadPending;
    private boolean mPreviewDownloadPending;
    private boolean mUploadPending;

    private final static String LOG_TAG = ChatMessageFile.class.getSimpleName();

    public ChatMessageFile(String id, String fromJabberId, String toJabberId, String fileName, String contentType, Long size, String key, boolean isGroup)
    {
        super(id, fromJabberId, toJabberId);

        mFileName = fileName;
        mContentType = contentType;
        mSize = size;
        mKey = key;

        // Sets the kind after super() has defaulted it to MESSAGE; upload pending starts false by
        // field default.
        setType(isGroup ? Type.GROUP_FILE : Type.FILE);
        mPreviewFile = null;
        mFile = null;
        mDownloadPending = false;
        mPreviewDownloadPending = false;
    }

    @Override
    public String getBody()
    {
        // Ignores the stored text body: images show a localized image label in angle brackets, and
        // other files show a localized file label plus the file name.
        if (isImage())
        {
            return "<" + MobileClientApp.getInstance().getString(R.string.chat_message_image) + ">";
        }
        return "<" + MobileClientApp.getInstance().getString(R.string.chat_message_file) + " " + getFileName() + ">";
    }

    public String getFileName()
    {
        return mFileName;
    }

    public Long getFileSize()
    {
        if (mFile != null && mFile.exists())
        {
            return mFile.length();
        }
        return mSize;
    }

    public void setKey(String key)
    {
        mKey = key;
    }

    public String getKey()
    {
        return mKey;
    }

    public void setStreamId(String streamId)
    {
        mStreamId=streamId;
    }

    public String getStreamId()
    {
        return mStreamId;
    }

    public void setPreviewFile(File f)
    {
        mPreviewFile=f;
    }

    public void setFile(File f)
    {
        mFile=f;
    }

    public File getFile()
    {
        return mFile;
    }

    public String getContentType()
    {
        return mContentType;
    }

    public boolean isFileDownloaded()
    {
        // Existence alone is not enough: the file must also have no download pending.
        return mFile!=null && mFile.exists() && !mDownloadPending;
    }

    public boolean isPreviewDownloaded()
    {
        return mPreviewFile != null && mPreviewFile.exists() && !mPreviewDownloadPending;
    }

    public boolean isImage()
    {
        // Exact, case-sensitive match against three MIME types; a null or other type, such as
        // "image/webp", is not an image.
        return Arrays.asList("image/jpeg", "image/png", "image/gif").contains(mContentType);
    }

    public boolean isVideo()
    {
        // Only the exact type "video/mp4" counts as video.
        return Arrays.asList("video/mp4").contains(mContentType);
    }

    public void setDownloadPending(boolean downloadPending)
    {
        mDownloadPending = downloadPending;
    }

    public boolean isDownloadPending()
    {
        return mDownloadPending;
    }

    public void setPreviewDownloadPending(boolean downloadPending)
    {
        mPreviewDownloadPending = downloadPending;
    }

    public boolean isPreviewDownloadPending()
    {
        return mPreviewDownloadPending;
    }


    public boolean isUploadPending()
    {
        return mUploadPending;
    }

    public void setUploadPending(boolean uploadPending)
    {
        mUploadPending = uploadPending;
    }

    /**
     * getPreviewBitmap
     * @return Bitmap or null
     */
    public Bitmap getPreviewBitmap(InstantMessagingFileCache fileCache)
    {
        // Loads from the preview file; mPreviewFile must be set, since loadBitmap calls exists()
        // on it.
        return loadBitmap(mPreviewFile);
    }

    public File getPreviewFile()
    {
        return mPreviewFile;
    }

    public boolean hasPreview()
    {
        return mPreviewFile != null;
    }


    public Bitmap getBitmap(InstantMessagingFileCache fileCache)
    {
        return loadBitmap(mFile);
    }

    private Bitmap loadBitmap(File file)
    {
        // A missing file gives null rather than an exception; the file reference itself must be
        // non-null.
        if (!file.exists())
        {
            return null;
        }
        Bitmap result = null;
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException fnfe)
        {
            ClientLog.e(LOG_TAG, "loadBitmap: file not found " + file.getAbsolutePath());
            return null; // if we run in this exception fis==null and no close is possible
        }
        // BitmapFactory.decodeStream returns null when the bytes cannot be decoded, so callers
        // also get null for unreadable images.
        result = BitmapFactory.decodeStream(fis);
        try
        {
            // A failure to close is only logged, and the decoded bitmap is still returned.
            fis.close();
        } catch (IOException ie)
        {
            ClientLog.e(LOG_TAG, "loadBitmap: exception on close: " + ie.getMessage());
        }
        return result;

    }

    @Override
    public String toString()
    {
        return "filename=" + mFileName + " size=" + mSize + " type=" + mContentType + " p-pending=" + mPreviewDownloadPending +
                " f-pending=" + mDownloadPending + " u-pending=" + mUploadPending;
    }

    @Override
    protected void copyContent(ChatMessage message)
    {

        // The cast requires the source to be a ChatMessageFile; any other type throws
        // ClassCastException.
        ChatMessageFile m = (ChatMessageFile) message;
        super.copyContent(m);

        mPreviewFile = m.getPreviewFile();
        mContentType = m.getContentType();
        mFile = m.getFile();
        mFileName = m.getFileName();
        mDownloadPending = m.isDownloadPending();
        mPreviewDownloadPending = m.isPreviewDownloadPending();
        mUploadPending = m.isUploadPending();
        mKey = m.getKey();
        // Copies through getFileSize, so if the source's local file exists, its on-disk length
        // replaces the announced size.
        mSize = m.getFileSize();
        mStreamId = m.getStreamId();
    }

    @Override
    public void write()
    {
        // The base row is written first. The file row shares mId and records only whether a
        // preview exists, not the file paths, stream id or pending flags.
        super.write();
        ChatDatabase chatDatabase = Data.getChatDatabase();
        ChatFileEntity chatFileEntity = new ChatFileEntity(mId, mFileName, mKey, mContentType, mSize, hasPreview());
        chatDatabase.chatFileDao().insert(chatFileEntity);
    }
}
