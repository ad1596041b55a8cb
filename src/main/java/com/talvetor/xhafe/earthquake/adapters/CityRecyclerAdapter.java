/*
 * Shows a fixed array of City entries as rows in a RecyclerView, each row showing the city's
 * distance, name and direction. The array is handed in once through the constructor and is read on
 * every bind. A null array yields an empty list, and every row uses the single layout
 * layout_row_city held in a GenericViewHolder.
 */
package com.talvetor.xhafe.earthquake.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvetor.xhafe.earthquake.R;
import com.talvetor.xhafe.earthquake.objects.City;

public class CityRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private City[] mValues;

    public CityRecyclerAdapter(City[] items) {
        mValues = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_row_city, parent, false);
        return new GenericViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The row index comes from the holder's adapter position rather than the position
        // argument.
        int positionInternal = holder.getAdapterPosition();
        // Binding is skipped when there is no array or when the layout is missing any of the three
        // views, since findViewById returns null for an id it does not find.
        if ( mValues != null && ((GenericViewHolder) holder).distance != null && ((GenericViewHolder) holder).name != null && ((GenericViewHolder) holder).direction != null ) {
            ((GenericViewHolder) holder).distance.setText(mValues[positionInternal].distance);
            ((GenericViewHolder) holder).name.setText(mValues[positionInternal].name);
            ((GenericViewHolder) holder).direction.setText(mValues[positionInternal].direction);
        }
    }

    @Override
    public int getItemCount() {
        return mValues != null ? mValues.length : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Only one view type exists, so every holder is a GenericViewHolder, which the casts in
        // onBindViewHolder rely on.
        return 0;
    }

    /**
     * Looks up the three TextViews once when the row is created, so binding only sets their text.
     */
    private class GenericViewHolder extends RecyclerView.ViewHolder {

        final View mView;
        final TextView distance;
        public final TextView name;
        final TextView direction;

        GenericViewHolder(View view) {
            super(view);
            mView = view;
            distance = view.findViewById(R.id.distance);
            name = view.findViewById(R.id.name);
            direction = view.findViewById(R.id.direction);
        }
    }
}
