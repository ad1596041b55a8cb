/*
 * Shows the earthquake list in a RecyclerView inside a pull-to-refresh layout. The host activity
 * must implement the three nested interfaces. Refresh gestures, long taps and item clicks all go
 * to the host, which in turn calls refresh, reportRemovedItem, scrollTop or setPadding to update
 * the list. The instance is retained across configuration changes, so its fields survive while its
 * view is rebuilt.
 */
package com.talvetor.xhafe.earthquake.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talvetor.xhafe.earthquake.R;
import com.talvetor.xhafe.earthquake.adapters.ListRecyclerAdapter;

public class ListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener
{
    private SwipeRefreshLayout mSwipeLayout;
    private ListRecyclerAdapter mAdapter;
    private OnRefreshListener onRefreshListener;
    private OnElementLongTapListener onElementLongTapListener;
    private OnEventClick onEventClick;
    private Context context;
    private RecyclerView recyclerView;
    private int bottomPadding = 0;
    private View view;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps bottomPadding and the listener fields across recreation.
        // onCreateView then reapplies them to the new view.
        setRetainInstance(true);
    }

    /**
     * Captures the host as all three listeners before onCreateView uses them. The checks run in
     * order, and the first interface that is missing throws.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        this.context = context;
        if (context instanceof OnEventClick)
        {
            onEventClick = (OnEventClick) context;
        }
        else {throw new RuntimeException(context.toString()+ " must implement OnEventClick");}
        if (context instanceof OnRefreshListener)
        {
            onRefreshListener = (OnRefreshListener) context;
        }
        else {throw new RuntimeException(context.toString()+ " must implement OnRefreshListener");}
        if (context instanceof OnElementLongTapListener)
        {
            onElementLongTapListener = (OnElementLongTapListener) context;
        }
        else {throw new RuntimeException(context.toString()+ " must implement OnElementLongTapListener");}
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Clears the host references so the retained fragment holds no detached activity. onAttach
        // sets them again.
        onRefreshListener = null;
        onElementLongTapListener = null;
        onEventClick = null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fragment_list, container, false);
        mSwipeLayout = view.findViewById(R.id.swipeLayout);
        mSwipeLayout.setColorSchemeColors(ContextCompat.getColor(context, R.color.colorAccent));
        mSwipeLayout.setOnRefreshListener(this);
        recyclerView = view.findViewById(R.id.list);
        final LinearLayoutManager manager = new LinearLayoutManager(view.getContext());
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(manager);
        // The adapter gets the listeners captured in onAttach, which the fragment lifecycle runs
        // before this method.
        mAdapter = new ListRecyclerAdapter(getContext(), onElementLongTapListener, onEventClick);
        recyclerView.setAdapter(mAdapter);
        // Reapplies the last padding that setPadding stored, which matters after the view has been
        // recreated.
        view.setPadding(0, 0, 0, bottomPadding);
        return view;
    }

    @Override
    public void onRefresh()
    {
        // Passes the swipe layout itself to the host.
        onRefreshListener.onRefreshInteraction(mSwipeLayout);
    }

    public void refresh()
    {
        // Does nothing until onCreateView has built the adapter.
        if(mAdapter!=null) mAdapter.refresh();
    }
    
    public void reportRemovedItem()
    {
        if(mAdapter!=null) mAdapter.removedItems();
    }

    public void scrollTop()
    {
        if(recyclerView!=null) recyclerView.smoothScrollToPosition(0);
    }

    /**
     * The value is stored only while a view exists. A call made before onCreateView is dropped and
     * not applied later.
     */
    public void setPadding(int bottomPadding)
    {
        if(view!=null)
        {
            view.setPadding(0, 0, 0, bottomPadding);
            this.bottomPadding = bottomPadding;
        }
    }

    /**
     * The host receives the swipe layout when the user pulls to refresh.
     */
    public interface OnRefreshListener{void onRefreshInteraction(SwipeRefreshLayout view);}

    /**
     * The host receives the adapter position of the item that was long-pressed.
     */
    public interface OnElementLongTapListener{void onElementLongTapInteraction(int pos);}

    public interface OnEventClick{void onClicked();}
}
