/*
 * Shows the connected participants of a conference. Each row has the name with its admin role, the
 * number (only when the adapter was built to show it), a raised-hand mark, and the contact's
 * picture or a default one. The constructor installs a linear or grid layout manager on the given
 * RecyclerView. In grid mode an observer recomputes the column count from the item count and the
 * orientation after each full data change.
 */
package quatezo.android.meetings;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import quatezo.android.app.necxtcom.R;
import quatezo.android.datamodel.Conference;
import quatezo.android.datamodel.ConferenceParticipant;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.util.ChipGroupUtilities;

/**
 * The connected participants of a conference, as a list or as a grid of 1 to 3 columns that
 * follows their number and the orientation. Sets its own layout manager on the RecyclerView.
 */
public class ParticipantsRecyclerViewAdapter extends RecyclerView.Adapter<ParticipantsRecyclerViewAdapter.ViewHolder> {

    private final Conference mConference;
    private final boolean mShowPhoneNumber;

    public ParticipantsRecyclerViewAdapter(Conference conference, final RecyclerView recyclerView, boolean showPhoneNumber, boolean grid) {
        mConference = conference;
        mShowPhoneNumber = showPhoneNumber;
        if (grid) {
            final GridLayoutManager layoutManager = new GridLayoutManager(recyclerView.getContext(), 1);
            recyclerView.setLayoutManager(layoutManager);
            // Only onChanged is overridden, so columns are recomputed after notifyDataSetChanged
            // but not after range notifications such as notifyItemInserted.
            registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    layoutManager.setSpanCount(getSpanCount(recyclerView));
                }
            });
            // Set once here because the observer fires only on later changes, while getItemCount
            // may already be non-zero.
            layoutManager.setSpanCount(getSpanCount(recyclerView));
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        }
    }

    /**
     * Landscape clamps the count to 1..3: 0 gives 1, 2 gives 2, 5 gives 3. Portrait gives 1 for up
     * to 1, 2 for 2 to 4 and 3 for more, so 4 people form a 2 by 2 grid.
     */
    private int getSpanCount(RecyclerView recyclerView) {
        int count = getItemCount();
        boolean landscape = recyclerView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (landscape) {
            return Math.max(1, Math.min(3, count));
        }
        return count <= 1 ? 1 : count <= 4 ? 2 : 3;
    }

    public Conference getConference() {
        return mConference;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.participant_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Positions index the same connected list that getItemCount measures. With a null
        // conference the count is 0, so no row is bound.
        ConferenceParticipant participant = mConference.getConnectedParticipantList().get(position);
        holder.name.setText(ChipGroupUtilities.getNameWithRole(participant.getName(), participant.isAdmin()));
        holder.number.setText(participant.getNumber());
        holder.number.setVisibility(mShowPhoneNumber ? View.VISIBLE : View.GONE);
        holder.hand.setVisibility(participant.isHandRaised() ? View.VISIBLE : View.GONE);

        // A missing contact or bitmap falls back to the default picture, which also replaces any
        // bitmap left on a recycled holder.
        Contact contact = Data.getAddressBook().getContactByUserId(participant.getUserId());
        Bitmap bitmap = contact != null ? contact.getImageBitmap() : null;
        if (bitmap != null) {
            holder.image.setImageBitmap(bitmap);
        } else {
            holder.image.setImageResource(R.drawable.user_profile_image);
        }
    }

    @Override
    public int getItemCount() {
        return mConference == null ? 0 : mConference.getConnectedParticipantList().size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;
        final TextView number;
        final View hand;

        ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.participantImage);
            name = view.findViewById(R.id.participantName);
            number = view.findViewById(R.id.participantNumber);
            hand = view.findViewById(R.id.handRaised);
        }
    }
}
