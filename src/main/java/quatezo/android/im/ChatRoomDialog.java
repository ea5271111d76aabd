/*
 * Is set up through a chain of calls (type, then setMucChat or setChat, then setListener) before
 * show(). show() checks the target, builds an AlertDialog for the type and, on OK, runs execute on
 * a new thread. execute calls the ChatEngine, or touches only local data when deleting a 1:1 chat.
 * complete then posts the result to the main looper, where a failure toast, Data.onChatsChanged
 * and the listener run. mMucChat is shared across these steps: a create fills it with the new
 * room, and the listener receives it.
 */
package quatezo.android.im;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.necxtcom.R;
import quatezo.android.datamodel.ChatRoom;
import quatezo.android.datamodel.Chat;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.MucChat;
import quatezo.android.util.Utilities;

/**
 * Asks for a group name or a confirmation and then creates, renames, leaves or deletes the group
 * on a worker thread; the listener hears the outcome on the main thread.
 */
public class ChatRoomDialog {

    private static final String LOG_TAG = "ChatRoomDialog";

    public enum Type {
        ROOM_CREATE, ROOM_DELETE, ROOM_RENAME, ROOM_LEAVE
    }

    public interface Listener {
        void onComplete(MucChat mucChat, boolean ok);
    }

    private final Type mType;
    private final Context mContext;
    private MucChat mMucChat;
    private Chat mChat;
    private Listener mListener;

    public ChatRoomDialog(Type type, Context context) {
        mType = type;
        mContext = context;
    }

    public ChatRoomDialog setMucChat(MucChat mucChat) {
        mMucChat = mucChat;
        return this;
    }

    /** a chat of either kind: a 1:1 chat is deleted only here */
    public ChatRoomDialog setChat(Chat chat) {
        mChat = chat;
        // mMucChat takes whatever chat.getMucChat() returns; when that is null, execute deletes
        // the chat locally.
        return setMucChat(chat.getMucChat());
    }

    public ChatRoomDialog setListener(Listener listener) {
        mListener = listener;
        return this;
    }

    public void show() {
        // Every type except ROOM_CREATE needs a group chat, unless it is a delete given a chat
        // through setChat. In that failing case no dialog appears, but the listener still hears
        // false through complete.
        if (mType != Type.ROOM_CREATE && mMucChat == null && !(mType == Type.ROOM_DELETE && mChat != null)) {
            ClientLog.e(LOG_TAG, "show " + mType + " without group chat");
            complete(false);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, AppUtility.getDialogTheme());
        final EditText nameEdit = new EditText(mContext);
        // The name comes from the room name, else the contact's full name, else "" (the create
        // case).
        String name = mMucChat != null ? mMucChat.getChatRoom().getName() : mChat != null ? mChat.getContact().getFullName() : "";
        switch (mType) {
            case ROOM_CREATE:
                builder.setTitle(R.string.chat_room_create);
                break;
            case ROOM_RENAME:
                builder.setTitle(R.string.chat_action_rename_group);
                nameEdit.setText(name);
                break;
            case ROOM_DELETE:
                builder.setTitle(R.string.chat_action_group_delete).setMessage(mContext.getString(R.string.chat_room_delete_question, name));
                break;
            default:
                builder.setTitle(R.string.chat_action_leave_group).setMessage(mContext.getString(R.string.chat_room_leave_question, name));
                break;
        }
        // Only create and rename attach the text field. For delete and leave, newName reads "" and
        // is not used.
        if (mType == Type.ROOM_CREATE || mType == Type.ROOM_RENAME) {
            nameEdit.setHint(R.string.chat_room_name);
            nameEdit.setSingleLine();
            builder.setView(nameEdit);
        }
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String newName = nameEdit.getText().toString().trim();
                // A blank name such as "  " trims to "", which closes the dialog with nothing
                // done, and the listener is not called.
                if ((mType == Type.ROOM_CREATE || mType == Type.ROOM_RENAME) && newName.isEmpty()) {
                    return;
                }
                final ChatEngine engine = MobileClientApp.getChatEngine();
                // This check runs only when a group chat is set, so deleting a 1:1 chat works
                // without a connection.
                if ((engine == null || !engine.isConnected()) && mMucChat != null) {
                    Utilities.showToast(R.string.im_not_connected);
                    return;
                }
                // Engine calls run off the main thread; complete brings the result back to it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        complete(execute(engine, newName));
                    }
                }).start();
            }
        });
        builder.show();
    }

    private boolean execute(ChatEngine engine, String name) {
        ClientLog.i(LOG_TAG, "execute " + mType);
        switch (mType) {
            case ROOM_CREATE:
                // An empty id means creation failed. Otherwise the room is looked up in
                // Data.getChats(), and ok is false if it is not found there.
                String jabberId = engine.createRoom(name);
                mMucChat = jabberId.isEmpty() ? null : Data.getChats().getByRoomJabberId(jabberId);
                return mMucChat != null;
            case ROOM_RENAME:
                return engine.renameRoom(mMucChat.getJabberId(), name, null);
            case ROOM_DELETE:
                // A chat without a group chat is removed from the chat list and deleted, with no
                // server call.
                if (mMucChat == null) {
                    Data.getChats().remove(mChat);
                    mChat.delete();
                    return true;
                }
                return engine.deleteRoom(mMucChat.getJabberId());
            default:
                if (!engine.leaveRoom(mMucChat.getJabberId())) {
                    return false;
                }
                // After a successful leave, the room stays stored with role LEFT and is written
                // back.
                mMucChat.getChatRoom().setMyRole(ChatRoom.Role.LEFT);
                mMucChat.getChatRoom().write();
                return true;
        }
    }

    private void complete(final boolean ok) {
        // Posting to the main looper runs the toast, the refresh and the listener on the UI
        // thread, whether complete is called from show or from the worker.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!ok) {
                    Utilities.showToast(R.string.chat_room_failed);
                }
                Data.onChatsChanged();
                if (mListener != null) {
                    mListener.onComplete(mMucChat, ok);
                }
            }
        });
    }
}
