/*
 * Runs one conversation screen. onCreate finds or creates the Chat and gets a ChatSession from the
 * chat engine, or a standalone one when there is no engine. onResume registers for engine and data
 * events and silences notifications for this peer; onPause undoes all of that. Redraws go through
 * refresh on the UI thread; background work such as sending, downloads and attachment copying
 * comes back through refreshAsync. A picked attachment is copied into the peer's file cache, shown
 * as a LOCAL message and uploaded, and downloads run through one UploadManager.
 */
package quatezo.android.im;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jivesoftware.smackx.chatstates.ChatState;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.UserInfo;
import quatezo.android.app.necxtcom.R;
import quatezo.android.datamodel.Chat;
import quatezo.android.datamodel.ChatMessage;
import quatezo.android.datamodel.ChatMessageFile;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.datamodel.PhoneNumber;
import quatezo.android.filecache.InstantMessagingFileCache;
import quatezo.android.navigation.HelperActivity;
import quatezo.android.notifications.LocalNotificationManager;
import quatezo.android.util.Utilities;

/**
 * One conversation: its messages, a text field, file attachments and the chat action list.
 * Arguments: argJabberId, argContactId, hasTitleBar, argWithInviteDialog, attachments and
 * attachmentTypes ("TEXT" goes into the text field, anything else is sent as a file).
 */
public class ChatFragment extends Fragment implements ChatActionList.EventListener {
    private static final String LOG_TAG = ChatFragment.class.getSimpleName();
    /**
     * Matches the file picker's result in onActivityResult.
     */
    private static final int REQUEST_ATTACHMENT = 4711;

    /**
     * Peer or room id; an empty string when the argument is missing.
     */
    private String mJabberId;
    private Chat mChat;
    /**
     * Used for text and chat states; handed back to the engine in onDestroy.
     */
    private ChatSession mSession;
    private InstantMessagingFileCache mFileCache;
    /**
     * One instance fetches both previews and full files; mEngineListener is told when each
     * finishes.
     */
    private final UploadManager mDownloader = new UploadManager();
    private ArrayAdapter<ChatMessage> mAdapter;
    private ListView mMessageList;
    private ListView mActionList;
    private TextView mStatusText;
    private EditText mInput;
    /**
     * Last state told to the peer, so only transitions between composing and active are sent.
     */
    private boolean mComposing;
    /**
     * Guards handleArguments so attachments are sent and dialogs opened once per fragment
     * instance.
     */
    private boolean mArgumentsHandled;
    private TextView mTitle;
    /**
     * One listener serves the session, the engine registration and the downloads.
     */
    private final ChatEngineListener mEngineListener = new LocalChatEngineListener();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments act as an empty Bundle so every default applies.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        mJabberId = args.getString("argJabberId", "");
        ClientLog.i(LOG_TAG, "onCreate jabberId=" + mJabberId);

        // Lookup order: existing chat, contact by argContactId, contact by jabber id, else a
        // placeholder Contact built from the jabber id; a new chat is added to Data.
        mChat = Data.getChats().getByJabberId(mJabberId);
        if (mChat == null) {
            Contact contact = args.getString("argContactId") != null ? Data.getAddressBook().getContactByBookId(args.getString("argContactId")) : null;
            if (contact == null) {
                contact = Data.getAddressBook().getContactByJabberId(mJabberId);
            }
            mChat = new Chat(contact != null ? contact : new Contact(mJabberId, mJabberId));
            Data.getChats().add(mChat);
        }
        // Files for this conversation are kept apart from other peers'.
        mFileCache = new InstantMessagingFileCache(getContext(), mJabberId);

        ChatEngine engine = MobileClientApp.getChatEngine();
        // With no engine, or no session from it, a local ChatSession keeps later calls on mSession
        // working.
        mSession = engine != null ? engine.createSession(mJabberId) : null;
        if (mSession == null) {
            mSession = new ChatSession(mJabberId);
        }
        mSession.setListener(mEngineListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_fragment, container, false);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();

        // The title bar is shown unless hasTitleBar is false.
        view.findViewById(R.id.chat_title_bar).setVisibility(args.getBoolean("hasTitleBar", true) ? View.VISIBLE : View.GONE);
        mTitle = view.findViewById(R.id.chat_title);
        mStatusText = view.findViewById(R.id.chat_status);
        mActionList = view.findViewById(R.id.chat_action_list);
        view.findViewById(R.id.chat_actions_button).setOnClickListener(v -> toggleActionList());

        mMessageList = view.findViewById(R.id.chat_messages);
        mAdapter = new MessageAdapter();
        mMessageList.setAdapter(mAdapter);
        mMessageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Taps on file messages open or download them; text rows ignore taps.
                ChatMessage message = mAdapter.getItem(position);
                if (message instanceof ChatMessageFile) {
                    openFile((ChatMessageFile) message);
                }
            }
        });

        mInput = view.findViewById(R.id.chat_input);
        mInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing the first character sends composing once; emptying the field, also done
                // by sendText, sends active once.
                boolean composing = s.length() > 0;
                if (composing != mComposing) {
                    mComposing = composing;
                    sendChatState(composing ? ChatState.composing : ChatState.active);
                }
            }
        });
        view.findViewById(R.id.chat_send).setOnClickListener(v -> sendText());
        view.findViewById(R.id.chat_attach).setOnClickListener(v -> {
            // Any openable type may be picked; the result arrives in onActivityResult.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(intent, REQUEST_ATTACHMENT);
        });

        // once: the view is made again when the members screen goes back
        if (savedInstanceState == null && !mArgumentsHandled) {
            mArgumentsHandled = true;
            handleArguments(args);
        }
        return view;
    }

    private void handleArguments(Bundle args) {
        ArrayList<String> attachments = args.getStringArrayList("attachments");
        ArrayList<String> types = args.getStringArrayList("attachmentTypes");
        if (attachments != null) {
            for (int i = 0; i < attachments.size(); i++) {
                // Types pair with attachments by index; a missing or shorter types list means
                // file. For attachments [a, b] and types [TEXT], a goes into the field and b is
                // sent.
                if (types != null && i < types.size() && "TEXT".equals(types.get(i))) {
                    mInput.setText(attachments.get(i));
                } else {
                    // The file's own last path component becomes its display name.
                    sendFile(new File(attachments.get(i)), new File(attachments.get(i)).getName());
                }
            }
        }
        if (args.getBoolean("argWithInviteDialog", false)) {
            // A group opens the members screen on the back stack in place of this view; a single
            // chat goes to subscription handling.
            if (mChat.isGroupChat()) {
                getParentFragmentManager().beginTransaction()
                        .replace(R.id.drawerItem, new ChatContactsAddRemoveFragment(mChat.getMucChat()))
                        .addToBackStack(null).commit();
            } else {
                ChatSubscription.handleUserAction(getContext(), mJabberId);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ChatEngine engine = MobileClientApp.getChatEngine();
        if (engine != null) {
            // Registered under this fragment and unregistered in onPause.
            engine.registerListener(this, mEngineListener);
        }
        // toString() keys the data listener; onPause removes it with the same key.
        Data.addListener(toString(), new GenericDataListener() {
            @Override
            public void onChatChange(Chat chat) {
                // Identity comparison: only changes to this very chat redraw.
                if (chat == mChat) {
                    refreshAsync();
                }
            }

            @Override
            public void onChatsChange() {
                // a group's status line shows the own role, which a leave changes
                Activity activity = getActivity();
                if (activity != null && mChat.isGroupChat()) {
                    activity.runOnUiThread(() -> updateStatus(ChatEngine.ChatStatus.UNKNOWN));
                }
            }
        });
        // Notifications for this peer stay silent while the screen is visible; onPause re-enables
        // them for all peers.
        LocalNotificationManager.getInstance().disableChatForJabberId(mJabberId);
        // UNKNOWN gives the default line: own role in a group, online state otherwise.
        updateStatus(ChatEngine.ChatStatus.UNKNOWN);
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        ChatEngine engine = MobileClientApp.getChatEngine();
        if (engine != null) {
            engine.unregisterListener(this);
        }
        Data.removeListener(toString());
        LocalNotificationManager.getInstance().enableChatForAll();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ChatEngine engine = MobileClientApp.getChatEngine();
        if (engine != null) {
            engine.removeSession(mSession);
        }
    }

    private void sendChatState(final ChatState state) {
        // Sent on a background thread to keep network work off the UI thread.
        new Thread(() -> mSession.sendChatState(state)).start();
    }

    /**
     * Shows the messages, marks them read (telling the peer by ACTIVE) and fetches missing previews.
     */
    private void refresh() {
        // Before onCreateView there is nothing to draw.
        if (mAdapter == null) {
            return;
        }
        mTitle.setText(mChat.getContact().getFullName());
        List<ChatMessage> messages = mChat.getMessages();
        mAdapter.clear();
        mAdapter.addAll(messages);
        // Scrolls to the newest message; an empty chat passes -1.
        mMessageList.setSelection(messages.size() - 1);

        // Only with unread messages is the confirmation marked, saved and ACTIVE sent.
        if (mChat.getUnreadMessageCount() > 0) {
            mChat.setLastReadConfirmationSent();
            mChat.write();
            sendChatState(ChatState.active);
        }

        ChatEngine engine = MobileClientApp.getChatEngine();
        for (ChatMessage message : messages) {
            if (engine != null && message instanceof ChatMessageFile) {
                ChatMessageFile file = (ChatMessageFile) message;
                // A preview is fetched once: it must exist, have a key, and be neither downloaded
                // nor pending, since every finished download triggers refresh again.
                if (file.hasPreview() && file.getKey() != null && !file.isPreviewDownloaded() && !file.isPreviewDownloadPending()) {
                    // The true flag asks for the preview, not the full file.
                    mDownloader.download(engine.getFileTransferRestPath(), file, true, mEngineListener);
                }
            }
        }
    }

    private void refreshAsync() {
        Activity activity = getActivity();
        if (activity != null) {
            // A detached fragment has no activity, so the redraw is skipped.
            activity.runOnUiThread(this::refresh);
        }
    }

    private void updateStatus(ChatEngine.ChatStatus status) {
        // COMPOSING wins; any other status shows the group role or the peer's online state from
        // Data, not the passed value.
        if (status == ChatEngine.ChatStatus.COMPOSING) {
            mStatusText.setText(R.string.chat_composing);
        } else if (mChat.isGroupChat()) {
            mStatusText.setText(mChat.getMucChat().getChatRoom().getLocalizedRole(UserInfo.getJabberId()));
        } else {
            mStatusText.setText(Data.getChatPeers().isOnline(mJabberId) ? R.string.chat_online : R.string.chat_offline);
        }
    }

    private void sendText() {
        // Blank input is ignored; clearing the field also makes the watcher send active.
        final String text = mInput.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        mInput.setText("");
        new Thread(() -> {
            // A failed send is only logged; the redraw shows whatever the chat holds.
            if (!mSession.sendMessage(text)) {
                ClientLog.e(LOG_TAG, "sendText: message not sent");
            }
            refreshAsync();
        }).start();
    }

    /**
     * Shows the file as a local message until the service's file notice with the same key
     * replaces it.
     */
    private void sendFile(File file, String name) {
        ChatEngine engine = MobileClientApp.getChatEngine();
        // Without an engine or the file on disk nothing is added and a toast appears.
        if (engine == null || !file.exists()) {
            Utilities.showToast(R.string.im_not_connected);
            return;
        }
        String contentType = URLConnection.guessContentTypeFromName(name);
        // A random id stands for the message until the upload returns its key.
        final ChatMessageFile message = new ChatMessageFile(UUID.randomUUID().toString(), UserInfo.getJabberId(), mJabberId,
                name, contentType, file.length(), null, mChat.isGroupChat());
        // LOCAL with uploadPending marks the message as on its way until the upload callback
        // arrives.
        message.setState(ChatMessage.State.LOCAL);
        message.setFile(file);
        message.setUploadPending(true);
        mChat.addMessage(message);

        ChatEngineListener listener = new ChatEngineListener() {
            @Override
            public void onUploadFinished(String key) {
                message.setUploadPending(false);
                // A null key marks the message SEND_FAILED, which the adapter prefixes; a key lets
                // others download it.
                if (key == null) {
                    message.setState(ChatMessage.State.SEND_FAILED);
                } else {
                    message.setKey(key);
                }
                refreshAsync();
            }
        };
        // The upload call is chosen by the message's media type.
        if (message.isImage()) {
            engine.sendImageAsync(mJabberId, file, name, null, listener);
        } else if (message.isVideo()) {
            engine.sendVideoAsync(mJabberId, file, name, null, listener);
        } else {
            engine.sendFileAsync(mJabberId, file, name, null, listener);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other requests, a cancelled picker or an empty result are ignored.
        if (requestCode != REQUEST_ATTACHMENT || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        final Uri uri = data.getData();
        // The name is what follows the last '/' of the last path segment, or "file" when there is
        // none.
        String segment = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "file";
        final String name = segment.substring(segment.lastIndexOf('/') + 1);
        // A random prefix keeps two picks with the same name from overwriting each other.
        final File file = mFileCache.createLocalFile(UUID.randomUUID() + "_" + name);
        new Thread(() -> {
            // The copy runs off the UI thread and both streams are closed; after an error nothing
            // is sent.
            try (InputStream in = requireContext().getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } catch (Exception e) {
                ClientLog.e(LOG_TAG, "attachment copy exception " + e.getMessage());
                return;
            }
            Activity activity = getActivity();
            if (activity != null) {
                // sendFile changes the chat and may show a toast, so it goes back to the UI
                // thread.
                activity.runOnUiThread(() -> sendFile(file, name));
            }
        }).start();
    }

    /**
     * Downloads the file on the first tap; a downloaded image is then shown in full in its row.
     */
    private void openFile(ChatMessageFile message) {
        ChatEngine engine = MobileClientApp.getChatEngine();
        // A downloaded image is already shown in its row; other downloaded files show their path.
        if (message.isFileDownloaded()) {
            if (!message.isImage()) {
                Utilities.showToast(message.getFile().getAbsolutePath());
            }
        } else if (engine != null && message.getKey() != null && !message.isDownloadPending()) {
            mDownloader.download(engine.getFileTransferRestPath(), message, false, mEngineListener);
        }
    }

    private void toggleActionList() {
        if (mActionList.getVisibility() == View.VISIBLE) {
            mActionList.setVisibility(View.GONE);
        } else {
            // A fresh ChatActionList fills the list each time it is opened.
            new ChatActionList(mActionList, mChat, mFileCache, getActivity(), getActivity(), this);
            mActionList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * No contact screen exists, so the contact's numbers are offered for a call.
     */
    @Override
    public void onContactDetailsSelected(Bundle extras) {
        Contact contact = Data.getAddressBook().getContactByBookId(extras.getString("bookId"));
        if (contact == null) {
            Utilities.showToast(R.string.contact_unknown);
            return;
        }
        final List<String> numbers = new ArrayList<>();
        for (PhoneNumber number : contact.getPhoneNumbers()) {
            numbers.add(number.getNumber());
        }
        // Picking a number dials it through the dialer module in the current call mode, without
        // video.
        new AlertDialog.Builder(requireContext(), AppUtility.getDialogTheme())
                .setTitle(contact.getFullName())
                .setItems(numbers.toArray(new String[0]), (dialog, which) ->
                        ModuleManager.getModuleManager().getDialerInterface().placeCall(numbers.get(which), false))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void onChatTerminated() {
        Activity activity = getActivity();
        // In a HelperActivity the whole activity closes; elsewhere the fragment removes itself if
        // attached.
        if (activity instanceof HelperActivity) {
            activity.finish();
        } else if (isAdded()) {
            getParentFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    @Override
    public void onChatActionClose() {
        mActionList.setVisibility(View.GONE);
    }

    @Override
    public void onScreenSharingSelected() {
        // Selecting screen sharing only writes a log entry.
        ClientLog.i(LOG_TAG, "screen sharing selected for " + mJabberId);
    }

    private class LocalChatEngineListener extends ChatEngineListener {
        @Override
        public void onMessageReceived(ChatMessage message) {
            refreshAsync();
        }

        @Override
        public void onFileTransferNotification(ChatMessageFile message) {
            refreshAsync();
        }

        @Override
        public void onDownloadFinished(ChatMessageFile message, boolean success) {
            refreshAsync();
        }

        @Override
        public void onChatStatusChanged(final String jabberId, final ChatEngine.ChatStatus status) {
            Activity activity = getActivity();
            // Status changes for other chats are dropped; the rest go to the UI thread.
            if (activity != null && mJabberId.equals(jabberId)) {
                activity.runOnUiThread(() -> updateStatus(status));
            }
        }
    }

    /**
     * Own messages on the right, received ones on the left, status notices centred; images show
     * their picture once downloaded.
     */
    private class MessageAdapter extends ArrayAdapter<ChatMessage> {
        MessageAdapter() {
            super(requireContext(), R.layout.chat_message_item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so every part of the row is set again below.
            View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.chat_message_item, parent, false);
            ChatMessage message = getItem(position);
            // Status notices are centred, received messages start-aligned, own messages
            // end-aligned.
            boolean isStatus = message.getType() == ChatMessage.Type.GROUP_STATUS || message.isSubscripeStatus();
            ((LinearLayout) view).setGravity(isStatus ? Gravity.CENTER_HORIZONTAL : message.isReceived() ? Gravity.START : Gravity.END);

            TextView sender = view.findViewById(R.id.message_sender);
            // Only received, non-status messages in a group show a sender: the contact's name, or
            // the raw jabber id when unknown.
            boolean showSender = mChat.isGroupChat() && message.isReceived() && !isStatus;
            if (showSender) {
                Contact contact = Data.getAddressBook().getContactByJabberId(message.getFromJabberId());
                sender.setText(contact != null ? contact.getFullName() : message.getFromJabberId());
            }
            sender.setVisibility(showSender ? View.VISIBLE : View.GONE);

            ImageView image = view.findViewById(R.id.message_image);
            // Hidden first because rows are recycled; a downloaded full image takes precedence
            // over a preview.
            image.setVisibility(View.GONE);
            if (message instanceof ChatMessageFile) {
                ChatMessageFile file = (ChatMessageFile) message;
                if (file.isImage() && file.isFileDownloaded()) {
                    image.setImageBitmap(file.getBitmap(mFileCache));
                    image.setVisibility(View.VISIBLE);
                } else if (file.isPreviewDownloaded()) {
                    image.setImageBitmap(file.getPreviewBitmap(mFileCache));
                    image.setVisibility(View.VISIBLE);
                }
            }
            ((TextView) view.findViewById(R.id.message_text)).setText(message.getBody());

            String time = DateUtils.formatDateTime(getContext(), message.getTimestamp(), DateUtils.FORMAT_SHOW_TIME);
            // Failed sends get a prefix before their time.
            if (message.isSendFailed()) {
                time = getString(R.string.chat_send_failed) + " " + time;
            }
            ((TextView) view.findViewById(R.id.message_time)).setText(time);
            return view;
        }
    }
}
