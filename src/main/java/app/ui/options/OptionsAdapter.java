/*
 * List adapter over four fixed option rows built from string and drawable resources. getView
 * reuses rows through ItemViewHolder and styles row 0 as a grey entry with no icons, while the
 * other rows show their icon, a check icon and textColor.
 */
package app.ui.options;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.raltevex.mainapp.R;

import java.util.ArrayList;

public final class OptionsAdapter extends BaseAdapter {

    /**
     * Raw list that holds only ListItem objects, which getView casts back; the position also
     * serves as the item id.
     */
    public final ArrayList items = new ArrayList();
    public final LayoutInflater inflater;
    public int textColor = Color.BLACK;

    public OptionsAdapter(FragmentActivity activity) {
        // Row 0 gets icon resource 0, which matches its icon-less styling in getView.
        items.add(new ListItem(activity.getString(R.string.virtual_ptt), 0));
        items.add(new ListItem(activity.getString(R.string.auto_extended), R.drawable.ic_auto_measure_active));
        items.add(new ListItem(activity.getString(R.string.auto_normal), R.drawable.ic_auto_measure_normal_active));
        items.add(new ListItem(activity.getString(R.string.manual_mode), R.drawable.ic_manual_measure_active));

        inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String label;

        ItemViewHolder holder;
        // A fresh row is inflated and its views are cached in a holder stored as the tag; a
        // recycled row reuses that holder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_icon_text, parent, false);
            holder = new ItemViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.item_app_icon);
            holder.checkIcon = (ImageView) convertView.findViewById(R.id.item_check_icon);
            // The check image is set only at inflation, because it is the same for every row.
            holder.checkIcon.setImageResource(R.drawable.abc_ic_go_search_api_mtrl_alpha);
            holder.titleView = (TextView) convertView.findViewById(R.id.item_app_title);
            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }

        final ListItem item = (ListItem) items.get(position);
        holder.icon.setImageResource(item.iconRes);

        // Both branches set visibility and colour because a recycled view may last have shown the
        // other kind of row; without the else branch, row 0's hidden icons would carry over to
        // other rows.
        if (position == 0) {
            holder.checkIcon.setVisibility(View.GONE);
            holder.icon.setVisibility(View.GONE);
            holder.icon.setImageResource(0);
            holder.titleView.setTextColor(Color.GRAY);
        } else {
            holder.checkIcon.setVisibility(View.VISIBLE);
            holder.icon.setVisibility(View.VISIBLE);
            // textColor is read at bind time, so rows bound after it changes use the new colour.
            holder.titleView.setTextColor(textColor);
        }

        label = item.label;

        holder.titleView.setText(label);

        return convertView;
    }
}
