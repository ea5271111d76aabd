/*
 * Binds each Meeting to a row inflated from meeting_item. The row shows the name, a start-to-end
 * range only when the meeting is scheduled, and a pinned mark only when it is pinned. Positions
 * index straight into the held list. Every row's holder reports taps and long presses by adapter
 * position to the one ClickListener given at construction, so a reported position names the right
 * meeting only while the caller's list and the held list agree.
 */
package quatezo.android.meetings;

import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import quatezo.android.app.necxtcom.R;
import quatezo.android.datamodel.Meeting;

/**
 * Rows of meetings: name, time span (scheduled ones) and a pinned mark. Keeps the list it is given,
 * so its owner may index into the same list.
 */
public class MeetingsRecyclerViewAdapter extends RecyclerView.Adapter<MeetingsRecyclerViewAdapter.ItemViewHolder> {

    private List<Meeting> mItems;
    private final ItemViewHolder.ClickListener mClickListener;

    public MeetingsRecyclerViewAdapter(List<Meeting> items, ItemViewHolder.ClickListener clickListener) {
        mItems = items;
        mClickListener = clickListener;
    }

    /**
     * Swaps the held list and redraws every row. A list changed in place shows nothing new until
     * some notify call is made.
     */
    public void setListItems(List<Meeting> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.meeting_item, parent, false);
        return new ItemViewHolder(view, mClickListener);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        Meeting meeting = mItems.get(position);
        holder.name.setText(meeting.getName());
        // Both branches set visibility because holders are recycled: a row bound earlier to an
        // unscheduled meeting still has its time view GONE.
        if (meeting.isScheduled()) {
            holder.time.setText(DateUtils.formatDateRange(holder.itemView.getContext(), meeting.getStartTime(),
                    meeting.getEndTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
            holder.time.setVisibility(View.VISIBLE);
        } else {
            holder.time.setVisibility(View.GONE);
        }
        holder.pinned.setVisibility(meeting.isPinned() ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public interface ClickListener {
            void onItemClicked(int position);
            boolean onItemLongClicked(int position);
        }

        final TextView name;
        final TextView time;
        final View pinned;
        private final ClickListener mListener;

        ItemViewHolder(View view, ClickListener listener) {
            super(view);
            mListener = listener;
            name = view.findViewById(R.id.meetingName);
            time = view.findViewById(R.id.meetingTime);
            pinned = view.findViewById(R.id.pinnedImage);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // getAbsoluteAdapterPosition is RecyclerView.NO_POSITION (-1) while the holder is
                // not bound to a position, and that value is passed on unchanged.
                mListener.onItemClicked(getAbsoluteAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // With no listener, returning false leaves the long press unconsumed.
            return mListener != null && mListener.onItemLongClicked(getAbsoluteAdapterPosition());
        }
    }
}
