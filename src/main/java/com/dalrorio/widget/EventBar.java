/*
 * Shows the most urgent of a set of events as a single scrolling line of text, with a background
 * color that reflects the event's level. It also keeps the full set of events for a list fragment
 * and an optional flight recorder. addEvent keeps the events list sorted by compareWith, and
 * removals keep that order, so index 0 is the event the bar displays. Each change is also written
 * to the recorder and tells an attached ListFragment to refresh its adapter. The ListFragment
 * receives the list through its arguments Bundle and shows each event with its time of day and a
 * text color from the same level table.
 */
package com.dalrorio.widget;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrorio.efly.R;
import com.dalrorio.device.FlightRecorder;

import java.sql.Time;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * EventBar is used to display events.
 */

public class EventBar extends CustomFontTextView
{
    /**
     * Per-level colors, indexed directly by EventItem.level for the bar background and the list
     * text color. Levels 0 and 1 share one color, and levels 3 and 4 share another, so a level of
     * 5 or more has no entry.
     */
    private static int[] LEVEL_COLORS = new int[] {
            Color.argb(0xff, 0x15, 0x7e, 0xfb),
            Color.argb(0xff, 0x15, 0x7e, 0xfb),
            Color.argb(0xff, 0xff, 0x9c, 0x0),
            Color.argb(0xff, 0xff, 0x00, 0x0),
            Color.argb(0xff, 0xff, 0x00, 0x0),
    };

    /**
     * EventItem represents an event, with text and level(from 0~4,
     * 0 is lowest, 4 is highest).
     * <p/>
     * Note: The value of level must less than array length of LEVEL_COLORS.
     */
    public static class EventItem implements Parcelable, Comparable<EventItem>
    {
        /**
         * Only text and level take part in equals, so two events with the same text and level
         * count as the same event even when created at different times.
         */
        String text;
        int level;
        /**
         * Wall-clock creation time in milliseconds; it only orders events of equal level and is
         * shown in the list.
         */
        long timestamp;

        /**
         * Reads fields in the same order writeToParcel writes them (text, level, timestamp);
         * changing one side without the other scrambles unparceled events.
         */
        protected EventItem(Parcel in) {
            text = in.readString();
            level = in.readInt();
            timestamp = in.readLong();
        }

        public EventItem(String text, int level) {
            this.text = text;
            this.level = level;
            timestamp = System.currentTimeMillis();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(text);
            dest.writeInt(level);
            dest.writeLong(timestamp);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof EventItem) {
                EventItem item = (EventItem) o;
                return text.equals(item.text) && level == item.level;
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            return "EventItem{" +
                    "text='" + text + '\'' +
                    ", level=" + level +
                    '}';
        }

        /**
         * Needed by the Parcelable contract so events can be stored in a Bundle, as
         * ListFragment.newInstance does.
         */
        public static final Creator<EventItem> CREATOR = new Creator<EventItem>()
        {
            @Override
            public EventItem createFromParcel(Parcel in) {
                return new EventItem(in);
            }

            @Override
            public EventItem[] newArray(int size) {
                return new EventItem[size];
            }
        };

        @Override
        public int compareTo(EventItem another) {
            return compareWith(another);
        }

        /**
         * Orders higher levels first and, within a level, newer timestamps first, so
         * Collections.sort puts the most urgent and most recent event at index 0. Example: a level
         * 3 event sorts before a level 2 one regardless of time, while two level 2 events created
         * at 1000 and 2000 ms sort as 2000 then 1000. Returns 0 only when level and timestamp both
         * match.
         */
        public int compareWith(EventItem another) {
            if (level > another.level) {
                return -1;
            } else if (level < another.level) {
                return 1;
            } else { // same level
                if (timestamp > another.timestamp) {
                    return -1;
                } else if (timestamp < another.timestamp) {
                    return 1;
                } else {
                    return 0;
                }
            }
        }
    }

    public EventBar(Context context) {
        super(context);
        init();
    }

    public EventBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EventBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Optional sink for event log lines; set once through setFlightRecord and dropped by
     * endFlightRecord.
     */
    private FlightRecorder flightRecord;

    /**
     * Kept sorted by compareWith so its head is the displayed event; getEvents returns this list
     * itself.
     */
    private ArrayList<EventItem> events = new ArrayList<EventItem>();

    private void logEvent(EventItem event, String extra)
    {
        // isInEditMode is true in the layout editor preview, and logging is skipped there.
        if (isInEditMode()) return;
        if (flightRecord != null) {
            String log = event.text + "    " + extra;
            flightRecord.log("events", log);
        }
    }

    /**
     * Linear search by equals (text and level); when remove is true only the first match is
     * removed. Returns whether a match was found.
     */
    private boolean checkEvent(EventItem event, boolean remove)
    {
        boolean exists = false;
        int index = 0;
        for (int i = 0; i < events.size(); i++) {
            if (events.get(i).equals(event)) {
                index = i;
                exists = true;
                break;
            }
        }
        if (remove && exists) events.remove(index);
        return exists;
    }

    private void showEvent(EventItem event)
    {
        setText(event.text);
        // A level at or beyond the table length keeps the previous background instead of throwing;
        // the text is still shown.
        if (event.level >= LEVEL_COLORS.length) {
            Log.e("EventBar", "invalid level:" + event.level);
        } else {
            setBackgroundColor(LEVEL_COLORS[event.level]);
        }
    }

    /**
     * Init widget attributes.
     */
    private void init()
    {
        setBackgroundColor(Color.GRAY);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        // A TextView marquee only scrolls while the view is selected, so selection is set up
        // front.
        setSelected(true);
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // -1 repeats the marquee indefinitely.
        setMarqueeRepeatLimit(-1);
        setMarqueeSpeed(250);
    }

    private void resetDisplay()
    {
        setText("");
        setBackgroundColor(Color.GRAY);
    }

    /**
     * Drops the recorder so that a later setFlightRecord call can attach a different one.
     */
    public void endFlightRecord()
    {
        if (isInEditMode()) return;
        flightRecord = null;
    }

    /**
     * Add a new event.
     * @param event new event.
     */
    public void addEvent(EventItem event)
    {
        // Duplicates (same text and level) are ignored and not logged, so raising an active event
        // again does not change its timestamp or position.
        boolean exists = checkEvent(event, false);
        if (exists) {
            Log.w("EventBar", "already exists:" + event.toString());
            return;
        } else {
            logEvent(event, "added");
        }
        // With an empty list there is nothing to compare against, so the new event becomes the
        // head directly.
        if (events.size() == 0) {
            events.add(event);
            showEvent(event);
        } else {
            // The old head is captured before sorting so the bar is only redrawn when the new
            // event outranks it. Example: with a level 2 head, adding level 3 sorts it to index 0
            // and it is shown, while adding level 1 leaves the head and the display unchanged.
            EventItem oldFirst = events.get(0);
            events.add(event);
            Collections.sort(events);
            EventItem newFirst = events.get(0);
            if (!oldFirst.equals(newFirst)) {
                showEvent(events.get(0));
            }
        }
        // Keeps an attached list in step with the events; notifyDataChanged reads the ListView the
        // fragment creates in onCreateView.
        if (listFragment != null) listFragment.notifyDataChanged();
    }

    /**
     * Clear all events.
     */
    public void clearEvents()
    {
        resetDisplay();
        events.clear();
        if (listFragment != null) listFragment.notifyDataChanged();
    }

    /**
     * Remove an event.
     * @param event event to be removed.
     */
    public void removeEvent(EventItem event)
    {
        // Matching is by text and level, so a fresh EventItem with the same values removes the
        // stored one. The removal is logged whether or not anything matched.
        boolean exists = checkEvent(event, true);
        if (!exists) {
            Log.w("EventBar", "Event:" + event.toString() + " not exists");
        }
        logEvent(event, "removed");
        // Removing the head promotes the next event; the list stays sorted, so index 0 is still
        // the most urgent.
        if (events.size() == 0) {
            resetDisplay();
        } else {
            showEvent(events.get(0));
        }
        if (listFragment != null) listFragment.notifyDataChanged();
    }

    /**
     * Set by createListFragment and cleared by releaseListFragment; while set, every change to
     * events calls its notifyDataChanged.
     */
    private ListFragment listFragment;

    /**
     * Create a list fragment to display event list.
     * @return list fragment contains a ListView to display event list.
     */
    public ListFragment createListFragment()
    {
        // Each call replaces the tracked fragment, so only the latest one is notified of changes.
        listFragment = ListFragment.newInstance(events);
        return listFragment;
    }

    /**
     * Detach a list fragment.
     */
    public void releaseListFragment()
    {
        listFragment = null;
    }

    public ArrayList<EventItem> getEvents() {
        return events;
    }

    /**
     * Attach a flight recorder once and log all current events to it.
     */
    public void setFlightRecord(FlightRecorder flightRecord)
    {
        if (isInEditMode()) return;
        // Only the first recorder is accepted, and later calls are ignored until
        // endFlightRecord. Events already present are logged with an empty suffix so the
        // recorder starts with the current state.
        if (this.flightRecord == null) {
            this.flightRecord = flightRecord;
            for (EventItem event : events) {
                logEvent(event, "");
            }
        }
    }

    /**
     * EventBar ListFragment to display events.
     */
    public static class ListFragment extends Fragment
    {
        private ListView listView;

        public ListFragment() {
        }

        /**
         * Passes the events through the fragment arguments under the key "list", which
         * onCreateView reads back.
         */
        public static ListFragment newInstance(ArrayList<EventItem> events)
        {
            ListFragment fragment = new ListFragment();
            Bundle args = new Bundle();
            args.putParcelableArrayList("list", events);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Before onCreateView there is no list yet, and it shows the events when it is made; only
         * a BaseAdapter, such as the EventItemAdapter set there, can be told to refresh.
         */
        void notifyDataChanged()
        {
            if (listView == null) {
                return;
            }
            ListAdapter adapter = listView.getAdapter();
            if (adapter instanceof BaseAdapter) {
                ((BaseAdapter) adapter).notifyDataSetChanged();
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View rootView = inflater.inflate(
                    R.layout.fragment_event_list, container, false);
            listView = (ListView) rootView.findViewById(R.id.event_list);

            // Without arguments or a stored list, the ListView is left with no adapter.
            Bundle bundle = getArguments();
            if (bundle != null) {
                ArrayList<EventItem> events = bundle.getParcelableArrayList("list");
                if (events != null) {
                    EventItemAdapter adapter = new EventItemAdapter(getActivity(),
                            R.layout.event_list_item, events);
                    listView.setAdapter(adapter);
                }
            }

            return rootView;
        }

        /**
         * Binds each event to a row whose layout must provide android.R.id.text1 and
         * android.R.id.text2.
         */
        static class EventItemAdapter extends ArrayAdapter<EventItem>
        {
            private int layoutResId;
            private LayoutInflater inflater;

            EventItemAdapter(Context context, int layoutResId, List<EventItem> events)
            {
                super(context, layoutResId, events);
                this.layoutResId = layoutResId;
                inflater = (LayoutInflater) context.getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View view = convertView;
                // Reuses a recycled row when one is offered and inflates a new one otherwise.
                if (view == null) {
                    view = inflater.inflate(layoutResId, parent, false);
                }
                TextView text1 = (TextView) view.findViewById(android.R.id.text1);
                TextView text2 = (TextView) view.findViewById(android.R.id.text2);

                EventItem event = getItem(position);
                text1.setText(event.text);
                text1.setTextColor(LEVEL_COLORS[event.level]);

                // java.sql.Time prints only the time of day (hh:mm:ss) of the millisecond
                // timestamp, in the default time zone.
                Time time = new Time(event.timestamp);
                text2.setText(time.toString());

                return view;
            }
        }
    }
}
