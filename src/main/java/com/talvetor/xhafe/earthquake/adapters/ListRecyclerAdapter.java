/*
 * Turns the earthquake list held in MainActivity's static mList into rows, together with status
 * rows (loader, no internet, no search results, search header) and a last-update footer.
 * getItemCount and the isPosition predicates work out the row layout from the list size and the
 * static flags IS_SEARCH_ACTIVE, IS_LOADING and IS_NETWORK_AVAILABLE. getItemViewType maps each
 * position to a type, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills
 * it in. While a search is active, a header row takes position 0, so binding, click and long click
 * all subtract one to reach the list index. Callers change mList or the flags, then call refresh
 * or removedItems to rebind every row.
 */
package com.talvetor.xhafe.earthquake.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvetor.xhafe.earthquake.R;
import com.talvetor.xhafe.earthquake.activities.DetailActivity;
import com.talvetor.xhafe.earthquake.fragments.ListFragment.OnElementLongTapListener;
import com.talvetor.xhafe.earthquake.fragments.ListFragment.OnEventClick;
import com.github.curioustechizen.ago.RelativeTimeTextView;

import static com.talvetor.xhafe.earthquake.activities.MainActivity.ELAPSEDTIME;
import static com.talvetor.xhafe.earthquake.activities.MainActivity.EVIDENCE_MATCH;
import static com.talvetor.xhafe.earthquake.activities.MainActivity.HIGHTLIGHT_ENABLED;
import static com.talvetor.xhafe.earthquake.activities.MainActivity.HIGHTLIGHT_VALUE;
import static com.talvetor.xhafe.earthquake.activities.MainActivity.INGVPROVIDER;
import static com.talvetor.xhafe.earthquake.activities.MainActivity.IS_LOADING;
import static com.talvetor.xhafe.earthquake.activities.MainActivity.IS_NETWORK_AVAILABLE;
import static com.talvetor.xhafe.earthquake.activities.MainActivity.IS_SEARCH_ACTIVE;
import static com.talvetor.xhafe.earthquake.activities.MainActivity.SEARCH_QUERY;
import static com.talvetor.xhafe.earthquake.activities.MainActivity.TIMESTAMP;
import static com.talvetor.xhafe.earthquake.activities.MainActivity.mList;

public class ListRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * Single-character markers are put around matches first and turned into HTML tags only after
     * every query word is done. This way later words cannot match text inside tags already
     * inserted, such as "font" or "color".
     */
    private final static String HTML_B_OPEN_KEY = "^";
    private final static String HTML_B_OPEN_DEF_KEY = "<b><font color=\"#00BCD4\">";
    private final static String HTML_B_CLOSE_KEY = "*";
    private final static String HTML_B_CLOSE_DEF_KEY = "</font></b>";
    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder. Each id
     * maps to one layout.
     */
    private final static int TYPE_EMPTY = 0;
    private final static int TYPE_EMPTY_SEARCH = 1;
    private final static int TYPE_HEADER_SEARCH = 2;
    private final static int TYPE_ITEM = 3;
    private final static int TYPE_FOOTER = 4;
    private final static int TYPE_NO_INTERNET = 5;
    private Context context;
    private OnElementLongTapListener onElementLongTapListener;
    private OnEventClick onEventClick;

    public ListRecyclerAdapter(Context context,OnElementLongTapListener onElementLongTapListener,OnEventClick onEventClick) {
        this.context = context;
        this.onElementLongTapListener = onElementLongTapListener;
        this.onEventClick = onEventClick;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // The empty row has a view type per layout, so a reused holder follows the network flag.
        if(viewType == TYPE_NO_INTERNET) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_row_enable_internet, parent, false);
            viewHolder = new EmptyViewHolder(view);
        } else if(viewType == TYPE_EMPTY) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_row_loader, parent, false);
            viewHolder = new EmptyViewHolder(view);
        } else if(viewType == TYPE_HEADER_SEARCH) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_row_header_search, parent, false);
            viewHolder = new HeaderSearchViewHolder(view);
        } else if(viewType == TYPE_EMPTY_SEARCH) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_row_no_results_search, parent, false);
            viewHolder = new EmptyViewHolder(view);
        } else if(viewType == TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_row_footer, parent, false);
            viewHolder = new FooterViewHolder(view);
        }
        else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_row, parent, false);
            viewHolder = new ItemViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if ( holder instanceof HeaderSearchViewHolder && mList != null ) {
            // The header text is a string resource followed by the number of events, e.g. the
            // resource plus "12" for 12 matches.
            String headerString = context.getString(R.string.elements_search_header) + mList.size();
            ((HeaderSearchViewHolder) holder).textView.setText(headerString);
        }
        else if( holder instanceof FooterViewHolder ) {
            ((FooterViewHolder) holder).textView.setText(TIMESTAMP);
        }
        else if( holder instanceof ItemViewHolder && mList != null ) {
            // Setting magnitude, place and ipocenter
            if ( IS_SEARCH_ACTIVE )
                position = holder.getAdapterPosition() - 1;
            // While searching, position was already shifted down by one past the header. Any
            // failure while reading the event or setting views is printed and swallowed, and the
            // row keeps whatever it showed before.
            try{
                String magTemp = mList.get(position).mag_string;
                String placeTemp = mList.get(position).place;
                String ipocTemp = mList.get(position).ipo;

                // The typeface is reset to NORMAL in the else branch because holders are reused.
                // Without the reset, a bold weak event could carry over from an earlier strong
                // one.
                if (mList.get(position).mag >= HIGHTLIGHT_VALUE && HIGHTLIGHT_ENABLED)
                    ((ItemViewHolder) holder).mag.setTypeface(null, Typeface.BOLD);
                else
                    ((ItemViewHolder) holder).mag.setTypeface(null, Typeface.NORMAL);

                // This is kept apart from the event's timeString so that highlighting edits only a
                // local copy.
                String timeStamp = mList.get(position).timeString;

                // Searching match with query
                if ( !SEARCH_QUERY.equals("") && EVIDENCE_MATCH){
                    // PLACE
                    String[] queryWords = SEARCH_QUERY.split(" ");
                    // Each word is marked in three spellings: as typed, all upper case, and with
                    // its first letter capitalized. Example: the query "rom" on the place "ROMA"
                    // matches only the upper-case form, giving "^ROM*A", which later becomes the
                    // cyan bold tags around "ROM".
                    for (String queryWord : queryWords) {
                        // A failure on one word is ignored so the remaining words are still
                        // marked.
                        try {
                            placeTemp = placeTemp.replace(queryWord,HTML_B_OPEN_KEY +queryWord+ HTML_B_CLOSE_KEY);
                            placeTemp = placeTemp.replace(queryWord.toUpperCase(),HTML_B_OPEN_KEY +queryWord.toUpperCase()+HTML_B_CLOSE_KEY);
                            placeTemp = placeTemp.replace(queryWord.substring(0,1).toUpperCase()+queryWord.substring(1),
                                    HTML_B_OPEN_KEY +queryWord.substring(0,1).toUpperCase()+queryWord.substring(1)+HTML_B_CLOSE_KEY);
                        }
                        catch (Exception err){
                        }
                    }

                    // PLACE
                    placeTemp = placeTemp.replace(HTML_B_OPEN_KEY,HTML_B_OPEN_DEF_KEY).replace(HTML_B_CLOSE_KEY,HTML_B_CLOSE_DEF_KEY);

                    // MAG
                    for (String queryWord : queryWords) {

                        try {
                            // This is the same three-spelling marking as for the place, applied to
                            // the magnitude text.
                            magTemp = magTemp.replace(queryWord,HTML_B_OPEN_KEY +queryWord+ HTML_B_CLOSE_KEY);
                            magTemp = magTemp.replace(queryWord.toUpperCase(),HTML_B_OPEN_KEY +queryWord.toUpperCase()+ HTML_B_CLOSE_KEY);
                            magTemp = magTemp.replace(queryWord.substring(0,1).toUpperCase()+queryWord.substring(1),
                                    HTML_B_OPEN_KEY +queryWord.substring(0,1).toUpperCase()+queryWord.substring(1)+HTML_B_CLOSE_KEY);
                        }
                        catch (Exception err){
                        }
                    }

                    // Markers become tags only after all words are processed, which keeps the rule
                    // given at the marker constants.
                    magTemp = magTemp.replace(HTML_B_OPEN_KEY,HTML_B_OPEN_DEF_KEY).replace(HTML_B_CLOSE_KEY,HTML_B_CLOSE_DEF_KEY);

                    // IPOCENTER
                    for (String queryWord : queryWords) {

                        try {
                            // This is the same marking again, applied to the hypocentre text.
                            ipocTemp = ipocTemp.replace(queryWord, HTML_B_OPEN_KEY + queryWord + HTML_B_CLOSE_KEY);
                            ipocTemp = ipocTemp.replace(queryWord.toUpperCase(), HTML_B_OPEN_KEY + queryWord.toUpperCase() + HTML_B_CLOSE_KEY);
                            ipocTemp = ipocTemp.replace(queryWord.substring(0, 1).toUpperCase() + queryWord.substring(1),
                                    HTML_B_OPEN_KEY + queryWord.substring(0, 1).toUpperCase() + queryWord.substring(1) + HTML_B_CLOSE_KEY);
                        } catch (Exception err) {
                        }
                    }
                    ipocTemp = ipocTemp.replace(HTML_B_OPEN_KEY, HTML_B_OPEN_DEF_KEY).replace(HTML_B_CLOSE_KEY, HTML_B_CLOSE_DEF_KEY);

                    // In elapsed-time mode the relative-time view replaces the date and receives
                    // the raw milliseconds, so the date highlighting below is not applied.
                    if (ELAPSEDTIME) {
                        ((ItemViewHolder) holder).date.setVisibility(View.GONE);
                        ((ItemViewHolder) holder).prettyTime.setVisibility(View.VISIBLE);
                        ((ItemViewHolder) holder).prettyTime.setReferenceTime(mList.get(position).timeMills);
                    } else {
                        // DATE
                        for (String queryWord : queryWords) {
                            try {
                                timeStamp = timeStamp.replace(queryWord, HTML_B_OPEN_KEY + queryWord + HTML_B_CLOSE_KEY);
                                timeStamp = timeStamp.replace(queryWord.toUpperCase(), HTML_B_OPEN_KEY + queryWord.toUpperCase() + HTML_B_CLOSE_KEY);
                                timeStamp = timeStamp.replace(queryWord.substring(0, 1).toUpperCase() + queryWord.substring(1),
                                        HTML_B_OPEN_KEY + queryWord.substring(0, 1).toUpperCase() + queryWord.substring(1) + HTML_B_CLOSE_KEY);
                            } catch (Exception err) {
                            }
                        }
                        timeStamp = timeStamp.replace(HTML_B_OPEN_KEY,HTML_B_OPEN_DEF_KEY).replace(HTML_B_CLOSE_KEY,HTML_B_CLOSE_DEF_KEY);

                        ((ItemViewHolder) holder).prettyTime.setVisibility(View.GONE);
                        ((ItemViewHolder) holder).date.setVisibility(View.VISIBLE);
                        // The two-argument Html.fromHtml exists only from API 24 (N), so older
                        // devices use the single-argument form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            ((ItemViewHolder) holder).date.setText(Html.fromHtml(timeStamp, Html.FROM_HTML_MODE_LEGACY));
                        else
                            ((ItemViewHolder) holder).date.setText(Html.fromHtml(timeStamp));
                    }

                    // Apply
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        ((ItemViewHolder) holder).place.setText(Html.fromHtml(placeTemp, Html.FROM_HTML_MODE_LEGACY));
                        ((ItemViewHolder) holder).mag.setText(Html.fromHtml(magTemp, Html.FROM_HTML_MODE_LEGACY));
                        ((ItemViewHolder) holder).ipo.setText(Html.fromHtml(ipocTemp, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        ((ItemViewHolder) holder).place.setText(Html.fromHtml(placeTemp));
                        ((ItemViewHolder) holder).mag.setText(Html.fromHtml(magTemp));
                        ((ItemViewHolder) holder).ipo.setText(Html.fromHtml(ipocTemp));
                    }
                }
                else{
                    ((ItemViewHolder) holder).mag.setText(magTemp);
                    ((ItemViewHolder) holder).place.setText(placeTemp);
                    ((ItemViewHolder) holder).ipo.setText(ipocTemp);
                    // With no query, or with match highlighting turned off, the fields are set as
                    // plain text without HTML parsing.
                    if (ELAPSEDTIME) {
                        ((ItemViewHolder) holder).date.setVisibility(View.GONE);
                        ((ItemViewHolder) holder).prettyTime.setVisibility(View.VISIBLE);
                        ((ItemViewHolder) holder).prettyTime.setReferenceTime(mList.get(position).timeMills);
                    } else {
                        ((ItemViewHolder) holder).prettyTime.setVisibility(View.GONE);
                        ((ItemViewHolder) holder).date.setVisibility(View.VISIBLE);
                        ((ItemViewHolder) holder).date.setText(mList.get(position).timeString);
                    }
                }
            }
            catch (Exception err){
                err.printStackTrace();
            }
        }
    }

    /**
     * The checks run in order, and they decide what position 0 shows. With an empty list:
     * searching and not loading gives the no-results row, and not searching with no network gives
     * the no-internet row. In every other empty case it gives the loader.
     */
    @Override
    public int getItemViewType(int position){
        if(isPositionHeaderSearch(position))
            return TYPE_HEADER_SEARCH;
        if(isPositionNoElementsSearch(position))
            return TYPE_EMPTY_SEARCH;
        if(isPositionHeader(position))
            return !IS_NETWORK_AVAILABLE && !IS_SEARCH_ACTIVE ? TYPE_NO_INTERNET : TYPE_EMPTY;
        if(isPositionFooter(position))
            return TYPE_FOOTER;
        return TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // Example with 10 events: searching and not loading gives 12 rows (header 0, events 1 to
        // 10, footer 11). Not searching gives 11 rows (events 0 to 9, footer 10). A null list
        // gives the single footer row.
        if ( mList != null && IS_SEARCH_ACTIVE && !IS_LOADING )
            return mList.size() + 2;
        else if ( mList != null )
            return mList.size() + 1;
        else
            return 1;
    }

    private boolean isPositionHeader(int position) {
        // This empty-list row shows the loader or the no-internet notice, and it applies only when
        // not searching or when a search is still loading.
        return mList != null && mList.size() == 0 && position == 0 && ( !IS_SEARCH_ACTIVE || IS_LOADING );
    }

    private boolean isPositionHeaderSearch(int position) {
        // Unlike the no-results check, this does not look at IS_LOADING.
        return mList != null && mList.size() > 0 && position == 0 && IS_SEARCH_ACTIVE;
    }

    private boolean isPositionNoElementsSearch(int position) {
        return mList != null  && mList.size() == 0 && position == 0 && IS_SEARCH_ACTIVE && !IS_LOADING;
    }

    private boolean isPositionFooter(int position) {
        // A null list makes every position a footer, which matches the single row counted in
        // getItemCount.
        return mList == null || ( (IS_SEARCH_ACTIVE && position == mList.size() + 1) || (!IS_SEARCH_ACTIVE && position == mList.size()) );
    }

    /**
     * Does a full rebind, since the adapter cannot tell which rows changed in the shared list or
     * flags.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    public void removedItems() {
        notifyDataSetChanged();
    }

    private class HeaderSearchViewHolder extends RecyclerView.ViewHolder {
        private final TextView textView;
        HeaderSearchViewHolder(View view) {
            super(view);
            textView = view.findViewById(R.id.headerSearch);
        }
    }

    private class FooterViewHolder extends RecyclerView.ViewHolder {
        private final TextView textView;
        FooterViewHolder(View view) {
            super(view);
            textView = view.findViewById(R.id.lastupdateinfo);
        }
    }

    private class EmptyViewHolder extends RecyclerView.ViewHolder{
        EmptyViewHolder(View v) {super(v);}
    }

    /**
     * The holder registers itself as the click and long-click listener of the row's root view.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private final View mView;
        private final TextView mag;
        private final TextView place;
        private final TextView date;
        private final TextView ipo;
        private final RelativeTimeTextView prettyTime;
        ItemViewHolder(View view) {
            super(view);
            mView = view;
            mag = view.findViewById(R.id.mag);
            ipo = view.findViewById(R.id.ipocenter);
            place = view.findViewById(R.id.place);
            date = view.findViewById(R.id.timestamp);
            prettyTime = view.findViewById(R.id.timepretty);
            mView.setOnClickListener(this);
            mView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The callback runs before the position is checked, so it fires even when no detail
            // screen opens.
            onEventClick.onClicked();
            int position;
            if ( IS_SEARCH_ACTIVE )
                position = getAdapterPosition() - 1;
            else
                position = getAdapterPosition();

            // The range check drops taps that do not land on an event, such as a stale position
            // during layout, where getAdapterPosition returns -1.
            if ( position >= 0 && position < mList.size() ) {
                Bundle data = new Bundle();
                Intent intent = new Intent(context, DetailActivity.class);
                // The event is passed as a Parcelable under a key built from the package name plus
                // a string resource, alongside the provider flag.
                data.putParcelable(context.getPackageName() + context.getString(R.string.intent_earthquake), mList.get(position));
                data.putBoolean(context.getPackageName() + context.getString(R.string.intent_ingv), INGVPROVIDER);
                intent.putExtras(data);
                context.startActivity(intent);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            int position;
            if (IS_SEARCH_ACTIVE)
                position = getAdapterPosition() - 1;
            else
                position = getAdapterPosition();
            // Only long presses that map to a real event index reach the listener, using the same
            // header shift as onClick.
            if (position >= 0 && position < mList.size())
                onElementLongTapListener.onElementLongTapInteraction(position);

            // Returning true consumes the long press, so no click follows it, even when the
            // position was out of range.
            return true;
        }
    }
}
