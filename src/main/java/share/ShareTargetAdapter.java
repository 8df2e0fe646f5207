/*
 * Shows share targets in a compact layout, with a second layout for drop-down rows, both bound by
 * the same bindView. Icons are loaded on first display and cached on the target; a target with no
 * icon and nothing to load one from shows its label alone. getItem and getItemId return the
 * position rather than a target.
 */
package share;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gmail.anolivetree.R;

import java.util.List;

public class ShareTargetAdapter extends BaseAdapter {
    protected final LayoutInflater layoutInflater;
    protected List<ShareTarget> items;
    private final Context context;

    public ShareTargetAdapter(Context context, List<ShareTarget> items) {
        this.context = context;
        this.layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    private void bindView(View view, ShareTarget target, int index) {
        TextView label = (TextView)view.findViewById(R.id.text);
        ImageView icon = (ImageView)view.findViewById(R.id.image);

        label.setText(target.label);
        // Visibility is reset on every bind because a recycled view may have had its icon hidden.
        icon.setVisibility(View.VISIBLE);
        if (target.icon == null) {
            // A target with no icon shows only its label, unless its package name and resolve
            // info give one.
            if (!TextUtils.isEmpty(target.packageName) && target.resolveInfo != null) {
                // The loaded icon is kept on the target so later binds reuse it.
                target.icon = target.resolveInfo.loadIcon(context.getPackageManager());
            } else {
                icon.setVisibility(View.GONE);
            }
        }
        icon.setImageDrawable(target.icon);
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public View getDropDownView(int i, View view, ViewGroup viewGroup) {
        if (view == null)
            view = layoutInflater.inflate(R.layout.activity_item_small_dropdown, viewGroup, false);
        final ShareTarget target = items.get(i);
        bindView(view, target, i);
        return view;
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null)
            view = layoutInflater.inflate(R.layout.activity_item_small, viewGroup, false);
        final ShareTarget target = items.get(i);
        bindView(view, target, i);
        return view;
    }
}
