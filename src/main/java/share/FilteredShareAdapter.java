/*
 * Shows share targets as rows of icon and label and lets a Filter narrow them by a typed prefix.
 * getView binds each row from items, loading an icon on first display and caching it on the
 * target; a row gets a separator when it is the last of a run of targets marked recent. The first
 * filtering copies the list into originalItems, every later filtering works from that copy, and
 * publishResults replaces items so the adapter shows only the matches. getItem and getItemId hand
 * back the position itself rather than a target.
 */
package share;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.gmail.anolivetree.R;

import java.util.ArrayList;
import java.util.List;

public class FilteredShareAdapter extends BaseAdapter implements Filterable {
    /**
     * Full list captured on the first filtering; null until then.
     */
    private ArrayList<ShareTarget> originalItems;
    private Filter filter;
    /**
     * Guards the copies of the list taken in performFiltering.
     */
    private final Object lock = new Object();
    private Context context;

    protected final LayoutInflater layoutInflater;
    protected List<ShareTarget> items;

    public FilteredShareAdapter(Context context, List<ShareTarget> items) {
        this.context = context;
        this.layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    private void bindView(View view, ShareTarget item, int position) {
        final ImageView imageView = (ImageView)view.findViewById(R.id.icon);
        final TextView textView = (TextView)view.findViewById(R.id.list_text);
        final View separator = view.findViewById(R.id.separator);

        textView.setText(item.label);
        // The icon is loaded once and kept on the target, so later binds of the same target reuse
        // it.
        if (item.icon == null)
            item.icon = item.resolveInfo.loadIcon(context.getPackageManager());
        imageView.setImageDrawable(item.icon);

        // separator
        boolean recentSeparator = false;
        // A recent row shows the separator when the next row is not recent or when it is the last
        // row; with rows recent, recent, other, only row 1 gets it.
        if (item.recent) {
            if (items.size() > (position + 1) && !items.get(position + 1).recent)
                recentSeparator = true;
            else if (items.size() - 1 == position)
                recentSeparator = true;
            else
                recentSeparator = false;
        }
        separator.setVisibility(recentSeparator ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Filter getFilter() {
        if (filter == null)
            filter = new LabelFilter();
        return filter;
    }

    @Override
    public Object getItem(int i) {
        // Returns the position as an Integer, not the target.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Recycled rows are reused; bindView sets text, icon and separator visibility on every
        // bind, so nothing from the previous row carries over.
        if (view == null)
            view = layoutInflater.inflate(R.layout.activity_item, viewGroup, false);
        final ShareTarget item = items.get(i);
        bindView(view, item, i);
        return view;
    }

    private class LabelFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // Runs on the filter's worker thread; the snapshot taken here is the base for every
            // later query, so clearing the prefix restores the full list.
            if (originalItems == null) {
                synchronized (lock) {
                    originalItems = new ArrayList<>(items);
                }
            }

            if (prefix == null || prefix.length() == 0) {
                synchronized (lock) {
                    ArrayList<ShareTarget> list = new ArrayList<>(originalItems);
                    results.values = list;
                    results.count = list.size();
                }
            } else {
                // Lowercased with the default locale; a target matches when any space-separated
                // word of its label starts with the prefix, so "ed" matches "Photo Editor" but
                // "ito" does not.
                final String prefixString = prefix.toString().toLowerCase();
                final ArrayList<ShareTarget> localItems = originalItems;
                final int count = localItems.size();
                final ArrayList<ShareTarget> newItems = new ArrayList<>(count);

                for (int i = 0; i < count; i++) {
                    final ShareTarget item = localItems.get(i);
                    final String itemLabel  = item.label.toString().toLowerCase();

                    // match the prefix against each word of the label
                    String words[] = itemLabel.split(" ");
                    for (String word : words) {
                        if (word.startsWith(prefixString)) {
                            newItems.add(item);
                            break;
                        }
                    }
                }

                results.values = newItems;
                results.count = newItems.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            //noinspection unchecked
            items = (List<ShareTarget>) results.values;
            // An empty result invalidates the data set instead of reporting a change.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
