/*
 * Represents a contact-invitation notice whose text is a localized sent or received message chosen
 * by its SUBSCRIBE type; only received invitations can count as unread.
 */
package quatezo.android.datamodel;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.necxtcom.R;

public class ChatMessageSubscriptionStatus extends ChatMessage
{
    private final static String LOG_TAG = ChatMessageSubscriptionStatus.class.getSimpleName();


    /**
     * Package-private. The type should be SUBSCRIBE_SENT or SUBSCRIBE_RECEIVED, since getBody logs
     * and returns an empty string for any other.
     */
    ChatMessageSubscriptionStatus(String id, String fromJabberId, String toJabberId, Type type)
    {
        super(id, fromJabberId, toJabberId);
        setType(type);
    }

    /**
     * getBody
     *
     * @return String of resource string
     */
    @Override
    public String getBody()
    {
        int rid;
        switch (getType())
        {
            case SUBSCRIBE_RECEIVED:
                rid = R.string.chat_message_invite_received;
                break;
            case SUBSCRIBE_SENT:
                rid = R.string.chat_message_invite_sent;
                break;
            default:
                ClientLog.e(LOG_TAG, "getBody: unknown type " + getType());
                return "";
        }
        return MobileClientApp.getInstance().getString(rid);
    }


    /**
     * canBeUnread
     *
     * @return true only if a SUBSCRIBE Received
     */
    @Override
    public boolean canBeUnread()
    {
        // Depends on type alone, unlike the base rule, which also requires the RECEIVED state.
        return getType() == Type.SUBSCRIBE_RECEIVED;
    }
}
