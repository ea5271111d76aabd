package quatezo.android.im;

import quatezo.android.datamodel.ChatMessage;
import quatezo.android.datamodel.ChatMessageFile;

/**
 * Callbacks from the chat engine, its sessions and file transfers. Subclasses override what they
 * need.
 */
public class ChatEngineListener {

    public void onConnectionStatusChanged() {
    }

    public void onChatStatusChanged(String jabberId, ChatEngine.ChatStatus status) {
    }

    public void onFileTransferNotification(ChatMessageFile message) {
    }

    /**
     * A live message for an open ChatSession.
     */
    public void onMessageReceived(ChatMessage message) {
    }

    /**
     * The download key the file service gave the upload, or null if the upload failed.
     */
    public void onUploadFinished(String key) {
    }

    public void onDownloadFinished(ChatMessageFile message, boolean success) {
    }
}
