/*
 * Represents a group notice (member added or removed, group renamed or destroyed) whose display
 * text is built on demand from a mode string and the affected member's jid, name and nickname. It
 * is saved as a base message row plus a group-status row keyed by the same id.
 */
package quatezo.android.datamodel;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.necxtcom.R;
import quatezo.android.datamodel.dao.chat.ChatDatabase;
import quatezo.android.datamodel.dao.chat.ChatGroupStatusEntity;
import quatezo.android.util.Utilities;

public class ChatMessageGroupStatus extends ChatMessage
{
    private String mJid;
    private String mMode;
    private String mName;
    private String mNickName;

    private static final String LOG_TAG = ChatMessageGroupStatus.class.getSimpleName();


    public ChatMessageGroupStatus(String id, String fromJabberId, String toJabberId, String jid, String mode, String name, String nickName)
    {
        super(id, fromJabberId, toJabberId);
        setType(Type.GROUP_STATUS);
        mJid = jid;
        mMode=mode;
        mName=name;
        mNickName=nickName;
    }

    @Override
    public String getBody()
    {
        // Modes are compared ignoring case; a rename shows the new name from mName and needs no
        // member lookup.
        if (mMode.equalsIgnoreCase("NAMECHANGED"))
        {
            return MobileClientApp.getInstance().getString(R.string.chat_message_group_renamed_to) + " " + mName;
        }
        // Display name priority: a non-empty nickname first, then the address-book contact's full
        // name for mJid, then a localized unknown-contact label.
        String displayName = MobileClientApp.getInstance().getString(R.string.contact_unknown);
        if (mNickName != null && !mNickName.isEmpty())
        {
            displayName = mNickName;
        }
        else
        {
            Contact c = Data.getAddressBook().getContactByJabberId(mJid);
            if (c != null)
            {
                displayName = c.getFullName();
            }
        }
        if (mMode.equalsIgnoreCase("ADDED"))
        {
            return displayName + " " + MobileClientApp.getInstance().getString(R.string.chat_message_group_added);
        }
        if (mMode.equalsIgnoreCase("REMOVED"))
        {
            return displayName + " " + MobileClientApp.getInstance().getString(R.string.chat_message_group_removed);
        }
        // The destruction text names no member, so the resolved display name goes unused in this
        // case.
        if (mMode.equalsIgnoreCase("DESTROYED"))
        {
            return Utilities.getString(R.string.chat_message_group_destroyed);
        }
        ClientLog.e(LOG_TAG, "getBody: unknown mode="+mMode);
        // An unrecognised mode is logged and shown as the raw mode string.
        return mMode;
    }

    public String getMode()
    {
        return mMode;
    }

    public String getJid()
    {
        return mJid;
    }

    public String getName()
    {
        return mName;
    }

    public String getNickName()
    {
        return mNickName;
    }

    @Override
    public String toString()
    {
        return "jid=" + mJid + " mode=" + mMode + " name=" + mName + " nickName=" + mNickName;
    }

    @Override
    public boolean canBeUnread()
    {
        // Returns false whatever the type or state.
        return false;
    }

    @Override
    protected void copyContent(ChatMessage message)
    {
        // Requires a ChatMessageGroupStatus source; other types throw ClassCastException.
        ChatMessageGroupStatus m = (ChatMessageGroupStatus) message;
        super.copyContent(m);

        mJid = m.getJid();
        mMode = m.getMode();
        mName = m.getName();
        mNickName = m.getNickName();
    }

    @Override
    public void write()
    {
        super.write();
        ClientLog.e(LOG_TAG, "write TODO");
        ChatDatabase chatDatabase = Data.getChatDatabase();

        // The group-status row reuses mId, linking it to the base row inserted by super.write().
        ChatGroupStatusEntity chatGroupStatusEntity = new ChatGroupStatusEntity(mId, mJid, mMode, mName, mNickName);
        chatDatabase.chatGroupStatusDao().insert(chatGroupStatusEntity);
    }
}
