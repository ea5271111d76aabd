/*
 * RecyclerView adapter that shows address-book matches as name and number rows, with the part
 * matching the current filter in bold. An optional call button on each row places the call
 * directly. The owner replaces the filter and the list with setFilter and setListItems and must
 * then notify the adapter itself.
 */
package quatezo.android.dialer;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import quatezo.android.app.ModuleManager;
import quatezo.android.app.necxtcom.R;
import quatezo.android.datamodel.AddressBookMatch;

/**
 * Address book matches for a typed number or name. The clicked row's tag is the number view,
 * whose own tag is the number.
 */
public class DialerMatchListViewAdapter extends RecyclerView.Adapter<DialerMatchListViewAdapter.ViewHolder> {

    /**
     * Fixed for the adapter's lifetime, this shows or hides the call button on every row.
     */
    private final boolean mHasCallButton;
    private List<AddressBookMatch> mMatches;
    private String mFilter = "";
    private View.OnClickListener mItemOnClickListener;

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView number;
        final View callButton;

        ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.matchName);
            number = view.findViewById(R.id.matchNumber);
            callButton = view.findViewById(R.id.matchCallButton);
            // The row's tag is set once per holder to its number TextView, and onBindViewHolder
            // then tags that view with the bound number.
            view.setTag(number);
        }
    }

    public DialerMatchListViewAdapter(boolean hasCallButton, List<AddressBookMatch> matches) {
        mHasCallButton = hasCallButton;
        mMatches = matches;
    }

    public void setItemOnClickListener(View.OnClickListener listener) {
        mItemOnClickListener = listener;
    }

    public void setFilter(String filter) {
        // null becomes an empty string, so highlight can call methods on mFilter without a check.
        mFilter = filter == null ? "" : filter;
    }

    /**
     * The new list is not shown until the caller notifies the adapter.
     */
    public void setListItems(List<AddressBookMatch> matches) {
        mMatches = matches;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.dialer_match_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AddressBookMatch match = mMatches.get(position);
        final String number = match.getNumber();
        holder.name.setText(highlight(match.getContact().getFullName()));
        holder.number.setText(highlight(number));
        holder.number.setTag(number);
        // One shared listener serves every row, and it tells rows apart only through the row's tag
        // chain.
        holder.itemView.setOnClickListener(mItemOnClickListener);
        holder.callButton.setVisibility(mHasCallButton ? View.VISIBLE : View.GONE);
        holder.callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The call uses the bound number directly and leaves the dialer's number field
                // untouched.
                ModuleManager.getModuleManager().getDialerInterface().placeCall(number, false);
            }
        });
    }

    // the part matching the filter in bold
    private CharSequence highlight(String text) {
        // Finds the first case-insensitive occurrence, and an empty filter or no match returns the
        // plain text. For example, filter "an" in "Hannah" gives start 1, so characters 1 to 3,
        // "an", become bold.
        int start = mFilter.isEmpty() ? -1 : text.toLowerCase().indexOf(mFilter.toLowerCase());
        if (start < 0)
            return text;
        SpannableString span = new SpannableString(text);
        span.setSpan(new StyleSpan(Typeface.BOLD), start, start + mFilter.length(), 0);
        return span;
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return mMatches == null ? 0 : mMatches.size();
    }
}
