/*
 * Models a group chat: its jid, name, creation date, optional password and meeting id, plus a map
 * from member jid to Role. Membership is changed in memory through addMember, removeMember and
 * setMyRole, and is read through the list, count and role methods. write saves a room row and one
 * member row per map entry, and delete removes the same rows. The server-room flag lives only in
 * memory and is not part of the room entity.
 */
package quatezo.android.datamodel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import quatezo.android.app.MobileClientApp;
import quatezo.android.app.UserInfo;
import quatezo.android.app.necxtcom.R;
import quatezo.android.datamodel.dao.chat.ChatDatabase;
import quatezo.android.datamodel.dao.chat.ChatRoomEntity;
import quatezo.android.datamodel.dao.chat.ChatRoomMemberEntity;

public class ChatRoom
{
    private String mJabberId; // id of the chat (@conference)
    private String mName;
    private Date mCreated;
    private boolean mServerRoom;

    private String mPassword;
    private String mMeetingId;
    /**
     * One Role per member jid; entries can have OUTCAST, LEFT or NONE roles, so readers filter by
     * role where they need active members.
     */
    private HashMap<String, Role> mMembers;

    public static enum Role
    {
        OWNER, ADMIN, MEMBER, OUTCAST, LEFT, NONE;

        /**
         * Case-insensitive name match; unknown names map to NONE.
         */
        public static Role fromString(String name)
        {
            for (Role m : Role.values())
            {
                if (name.equalsIgnoreCase(m.toString()))
                {
                    return m;
                }
            }
            return Role.NONE;
        }
    }



    /**
     * constructor of a new chat (ownered by me)
     * @param jabberId group jabberId
     * @param name group name
     */
    public ChatRoom(String jabberId, String name)
    {
        // Uses the current time as the creation date, with no password or meeting id.
        init(jabberId, name, new Date(), null, null);
    }

    public ChatRoom(String jabberId, String name, Date created, String password, String meetingId)
    {
        init(jabberId, name, created, password, meetingId);
    }

    private void init(String jabberId, String name, Date created, String password, String meetingId)
    {
        mJabberId = jabberId;
        mName = name;
        mCreated=created;
        mServerRoom = false; // No server group by default
        mPassword = password;
        mMeetingId = meetingId;
        mMembers = new HashMap<String, Role>();
    }

    public void addMember(String jabberId, Role role)
    {
        // Replaces the role when the jid is already present, so adding a jid twice keeps only the
        // last role.
        mMembers.put(jabberId, role);
    }

    public void removeMember(String jabberId)
    {
        // Removing a jid that is not in the map does nothing.
        if (mMembers.containsKey(jabberId))
        {
            mMembers.remove(jabberId);
        }
    }

    public void removeMembers(List<String> jabberIds)
    {
        for (String jabberId : jabberIds)
        {
            removeMember(jabberId);
        }
    }

    public String getJabberId()
    {
        return mJabberId;
    }

    public String getName()
    {
        return mName;
    }

    public void setName(String name)
    {
        mName=name;
    }

    /**
     * setServerRoom
     * set server room
     */
    public void setServerRoom()
    {
        mServerRoom=true;
    }

    /**
     * isServerRoom
     * @return mServerRoom
     */
    public boolean isServerRoom()
    {
        return mServerRoom;
    }

    public Date getCreated()
    {
        return mCreated;
    }

    /**
     * setPassword
     * @param password
     */
    public void setPassword(String password)
    {
        mPassword=password;
    }

    /**
     * getPassword
     * @return password or null
     */
    public String getPassword()
    {
        return mPassword;
    }

    public void setMeetingId(String meetingId)
    {
        mMeetingId = meetingId;
    }

    /**
     * getMeetingId
     * @return meeting id or null
     */
    public String getMeetingId()
    {
        return mMeetingId;
    }


    /**
     * getMembers
     * @return  ArrayList of jabber ids of members (without outcast, left or none roles)
     */
    public ArrayList<String> getMembersJabberIdList()
    {
        // Follows HashMap iteration order, so the list order is unspecified; members A=OWNER,
        // B=LEFT, C=MEMBER give A and C in some order.
        ArrayList<String> list = new ArrayList<String>();
        for (String username : mMembers.keySet())
        {
            Role role = mMembers.get(username);
            if (role != Role.OUTCAST
                    && role != Role.LEFT
                    && role != Role.NONE)
            {
                list.add(username);
            }
        }
        return list;
    }

    /**
     * getMembersCount
     * @return count of members
     */
    public int getMembersCount()
    {
        // Counts every map entry, including OUTCAST, LEFT and NONE roles, so it can exceed the
        // size of getMembersJabberIdList.
        return mMembers.size();
    }

    /**
     * getOwersCount
     * @return count of members with role owner
     */
    public int getOwnersCount()
    {
        int count = 0;
        // Scans only the filtered list, which still holds every OWNER, since OWNER is not among
        // the excluded roles.
        ArrayList<String> list = getMembersJabberIdList();
        for (String jabberId : list)
        {
            if (getRole(jabberId) == Role.OWNER)
            {
                ++count;
            }
        }
        return count;
    }

    public Role getRole(String member)
    {
        // Unknown jids report NONE rather than null.
        Role role = Role.NONE;
        if (mMembers.containsKey(member))
        {
            role = mMembers.get(member);
        }
        return role;
    }

    public String getLocalizedRole(String member)
    {
        int msgId;
        // Unknown jids and a NONE role both map to the localized no-member label.
        if (mMembers.containsKey(member))
        {
            switch (mMembers.get(member))
            {
                case ADMIN:
                    msgId = R.string.chat_role_own_admin;
                    break;
                case MEMBER:
                    msgId = R.string.chat_role_own_member;
                    break;
                case OWNER:
                    msgId = R.string.chat_role_own_owner;
                    break;
                case OUTCAST:
                    msgId = R.string.chat_role_own_outcast;
                    break;
                case LEFT:
                    msgId = R.string.chat_role_own_left;
                    break;
                default:
                    msgId = R.string.chat_role_own_no_member;
            }
        }
        else
        {
            msgId = R.string.chat_role_own_no_member;
        }
        return MobileClientApp.getInstance().getString(msgId);
    }

    public void setMyRole(Role role)
    {
        // Only updates an existing entry for the signed-in user; if the user is not in the map,
        // nothing is added.
        if (mMembers.containsKey(UserInfo.getJabberId()))
        {
            mMembers.put(UserInfo.getJabberId(), role);
        }
    }

    public void write()
    {
        ChatDatabase chatDatabase=Data.getChatDatabase();

        // The room row goes in first, then every member in one batch insert, including those with
        // OUTCAST, LEFT or NONE roles.
        ChatRoomEntity chatRoomEntity = new ChatRoomEntity(mJabberId, mName, mCreated, mPassword, mMeetingId);
        chatDatabase.chatRoomDao().insert(chatRoomEntity);

        List<ChatRoomMemberEntity> list = new ArrayList<>();
        for(String memberJabberId : mMembers.keySet())
        {
            ChatRoomMemberEntity member = new ChatRoomMemberEntity(mJabberId, memberJabberId, getRole(memberJabberId));
            list.add(member);
        }
        chatDatabase.chatRoomMemberDao().insertAll(list);
    }

    public void delete()
    {
        ChatDatabase chatDatabase=Data.getChatDatabase();

        // Rebuilds the same entities as write so the DAO deletes the matching room and member
        // rows; members already removed from the map are not included.
        ChatRoomEntity chatRoomEntity = new ChatRoomEntity(mJabberId, mName, mCreated, mPassword, mMeetingId);
        chatDatabase.chatRoomDao().delete(chatRoomEntity);

        List<ChatRoomMemberEntity> list = new ArrayList<>();
        for(String memberJabberId : mMembers.keySet())
        {
            ChatRoomMemberEntity member = new ChatRoomMemberEntity(mJabberId, memberJabberId, getRole(memberJabberId));
            list.add(member);
        }
        chatDatabase.chatRoomMemberDao().deleteList(list);
    }
}
