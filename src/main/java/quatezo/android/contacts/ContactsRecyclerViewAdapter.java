/*
 * Binds each Contact to a contacts_item row. A row click uses the listener set from outside if
 * there is one. Otherwise it opens a popup of numbers and chat through the given fragment while
 * that fragment is attached, and failing that it calls the default number. The adapter works on
 * the caller's list in place. showContactActions builds the popup, and QueryPresenceAsyncTask
 * sends presence queries from AsyncTask's worker thread.
 */
package quatezo.android.contacts;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.necxtcom.R;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.PhoneNumber;
import quatezo.android.service.PalServiceListener;

/**
 * Rows of contacts with picture, name and presence. The row view's tag is its picture view, whose
 * tag is the contact, so a click listener finds the contact from the clicked row.
 */
public class ContactsRecyclerViewAdapter extends RecyclerView.Adapter<ContactsRecyclerViewAdapter.ViewHolder> {

    private static final String LOG_TAG = "ContactsRecyclerViewAdapter";

    private final Activity mActivity;
    /**
     * This is the caller's own list, so setListItems changes it as well, which ContactsFragment
     * relies on.
     */
    private final List<Contact> mItems;
    private final GenericListViewOptions mOptions;
    /** the fragment showing the list, whose child fragment manager opens chats; may be null */
    private final Fragment mFragment;
    private View.OnClickListener mItemOnClickListener;

    public ContactsRecyclerViewAdapter(Activity activity, List<Contact> items, GenericListViewOptions options, Fragment fragment) {
        mActivity = activity;
        mItems = items;
        mOptions = options;
        mFragment = fragment;
    }

    /** replaces the click on a row, which otherwise offers the numbers and chat of the contact */
    public void setItemOnClickListener(View.OnClickListener listener) {
        mItemOnClickListener = listener;
    }

    public void setListItems(List<Contact> items) {
        // If the same list is passed, clearing it would empty it before it is copied, so it is
        // only redrawn.
        if (items != mItems) {
            mItems.clear();
            // A null list leaves the rows empty.
            if (items != null) {
                mItems.addAll(items);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contacts_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Contact contact = mItems.get(position);
        holder.contactImage.setTag(contact);
        holder.itemView.setTag(holder.contactImage);

        Bitmap bitmap = contact.getImageBitmap();
        if (bitmap != null) {
            holder.contactImage.setImageBitmap(bitmap);
        } else {
            // The placeholder is set explicitly because a recycled view would otherwise keep the
            // previous contact's picture.
            holder.contactImage.setImageResource(R.drawable.user_profile_image);
        }
        holder.fullName.setText(Html.fromHtml(contact.getFullNameHTML()));
        ContactsUtility.updatePresenceViews(contact.userId, true, true, holder.presenceText, null,
                holder.presenceColor, holder.presenceLayout, holder.callStateImage);

        holder.favoriteImage.setVisibility(mOptions.showFavoritesImage && contact.isFavorite() ? View.VISIBLE : View.GONE);
        holder.localImage.setVisibility(mOptions.showLocalImage && contact.isLocal() ? View.VISIBLE : View.GONE);
        holder.callButton.setVisibility(mOptions.hasCallButton ? View.VISIBLE : View.GONE);
        // The click listeners are set on every bind, so a recycled view acts on the contact now
        // shown and not the earlier one.
        holder.callButton.setOnClickListener(v -> call(contact.getDefaultNumber()));

        holder.itemView.setOnClickListener(v -> {
            if (mItemOnClickListener != null) {
                mItemOnClickListener.onClick(v);
            } else if (mFragment != null && mFragment.isAdded()) {
                showContactActions(mActivity, contact, mFragment.getChildFragmentManager());
            } else {
                call(contact.getDefaultNumber());
            }
        });
    }

    private static void call(String number) {
        ClientLog.i(LOG_TAG, "call " + number);
        // An empty number is logged, and no call is placed.
        if (!number.isEmpty()) {
            ModuleManager.getModuleManager().getDialerInterface().placeCall(number, false);
        }
    }

    /** a popup offering the contact's numbers to call and, if possible, a chat */
    static void showContactActions(Activity activity, final Contact contact, final FragmentManager fragmentManager) {
        final List<PhoneNumber> numbers = contact.getPhoneNumbers();
        final boolean canChat = contact.canChat();
        // There is one item per number, plus one for chat. For example, two numbers and chat give
        // three items: which 0 and 1 call, and which 2 opens the chat.
        String[] items = new String[numbers.size() + (canChat ? 1 : 0)];
        for (int i = 0; i < numbers.size(); i++) {
            items[i] = numbers.get(i).getLanguageString() + ": " + numbers.get(i).getNumber();
        }
        if (canChat) {
            items[numbers.size()] = activity.getString(R.string.chat);
        }
        new AlertDialog.Builder(activity)
                .setTitle(contact.getFullName())
                .setItems(items, (dialog, which) -> {
                    if (which < numbers.size()) {
                        call(numbers.get(which).getNumber());
                    } else {
                        MobileClientApp.openChat(contact, fragmentManager);
                    }
                })
                .show();
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * The views are looked up once per row view and reused on each bind.
         */
        final ImageView contactImage;
        final TextView fullName;
        final View presenceLayout;
        final View presenceColor;
        final TextView presenceText;
        final ImageView callStateImage;
        final ImageView favoriteImage;
        final ImageView localImage;
        final View callButton;

        ViewHolder(View view) {
            super(view);
            contactImage = view.findViewById(R.id.contactListImage);
            fullName = view.findViewById(R.id.fullName);
            presenceLayout = view.findViewById(R.id.presenceLayout);
            presenceColor = view.findViewById(R.id.presenceColor);
            presenceText = view.findViewById(R.id.presenceText);
            callStateImage = view.findViewById(R.id.callStateImage);
            favoriteImage = view.findViewById(R.id.favoriteImage);
            localImage = view.findViewById(R.id.local_contact_image);
            callButton = view.findViewById(R.id.callButton);
        }
    }

    /**
     * Asks the PBX for the presence of the users; the answer updates Data, whose listeners redraw.
     */
    public static class QueryPresenceAsyncTask extends AsyncTask<Void, Void, Void> {

        private final List<String> mUserIds;

        public QueryPresenceAsyncTask(List<String> userIds) {
            mUserIds = userIds;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // With no service, nothing is sent. The bare PalServiceListener means this task does
            // nothing of its own with the reply.
            if (MobileClientApp.sPalService != null) {
                MobileClientApp.sPalService.palQueryUsersPresence(mUserIds, new PalServiceListener());
            }
            return null;
        }
    }
}
