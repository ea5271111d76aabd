package quatezo.android.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import quatezo.android.app.necxtcom.R;

/**
 * Base of the list fragments: inflates the layout given to init(), whose list is
 * R.id.contactRecyclerView, and lets the subclass set up its adapter on it.
 */
public abstract class RecyclerViewFragment extends Fragment {

    /** container where the subclass opens details */
    protected int mDetailsFragmentId;

    private int mLayoutRes;
    private boolean mAnimation = false;
    private RecyclerView mRecyclerView;
    private List<?> mModels;

    /** to be called by the subclass' constructor */
    protected void init(int layoutRes) {
        mLayoutRes = layoutRes;
    }

    /** animate item changes; set before the view is created */
    protected void setAnimation(boolean animation) {
        mAnimation = animation;
    }

    /** creates the adapter (setModels, setAdapter); called from onCreateView */
    public abstract void setupModelAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(mLayoutRes, container, false);
        mRecyclerView = view.findViewById(R.id.contactRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setItemAnimator(mAnimation ? new DefaultItemAnimator() : null);
        setupModelAdapter();
        return view;
    }

    /** the list shown by the adapter */
    protected void setModels(List<?> models) {
        mModels = models;
    }

    /** new content of the list shown by the adapter: copied into the list given to setModels */
    @SuppressWarnings("unchecked")
    protected void updateModels(List<?> models) {
        if (mModels == null) {
            mModels = models;
        } else if (mModels != models) {
            List<Object> shown = (List<Object>) mModels;
            shown.clear();
            shown.addAll(models);
        }
    }

    protected void setAdapter(RecyclerView.Adapter<?> adapter) {
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(adapter);
        }
    }

    /** an adapter whose items the user can reorder by long-press and drag */
    protected void setSortableAdapter(final RecyclerView.Adapter<?> adapter) {
        setAdapter(adapter);
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
                int fromPos = from.getAdapterPosition();
                int toPos = to.getAdapterPosition();
                Collections.swap(mModels, fromPos, toPos);
                adapter.notifyItemMoved(fromPos, toPos);
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }
        }).attachToRecyclerView(mRecyclerView);
    }
}
