/*
 * ListView adapter over a list of ListItem entries. It reuses rows by keeping an ItemViewHolder in
 * each row's tag. With showCount it shows "name  +count". Otherwise it applies the adapter's
 * colours and shows an entry with id 0 as a grey row with no icon. items and inflater must be set
 * before the list asks for rows.
 */
package app.listing;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltevex.R;

import java.util.List;

public final class ItemAdapter extends BaseAdapter {

    public boolean showCount;

    public int textColor;

    public int backgroundColor;

    public LayoutInflater inflater;

    /**
     * Raw list; each element must be a ListItem, because getItemId and getView cast to it.
     */
    public List items;

    public ItemAdapter() {
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return ((ListItem) items.get(position)).id;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

        ItemViewHolder holder;
        // A new row is inflated and its views are looked up once; a recycled row gets them from
        // its tag.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.device_item, parent, false);
            holder = new ItemViewHolder();

            holder.container = convertView.findViewById(R.id.item_container);
            holder.iconView = convertView.findViewById(R.id.item_icon);
            holder.nameView = convertView.findViewById(R.id.item_text);

            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }

        ListItem item = (ListItem) items.get(position);

        // The icon is set in both modes; the id-0 case below clears it again.
        holder.iconView.setImageResource(item.iconRes);

        if (showCount) {
            // For example, name "Hall" and count 3 show as "Hall  +3".
            holder.nameView.setText(String.format("%s  +%d", item.name, item.count));
        } else {
            holder.container.setBackgroundColor(backgroundColor);
            if (item.id == 0) {

                // INVISIBLE, unlike GONE, keeps the icon's space, so the text stays aligned with
                // the other rows.
                holder.iconView.setVisibility(ViewGroup.INVISIBLE);
                holder.iconView.setImageResource(0);

                holder.nameView.setTextColor(Color.GRAY);

            } else {
                holder.iconView.setVisibility(ViewGroup.VISIBLE);
                holder.nameView.setTextColor(textColor);
            }
            holder.nameView.setText(item.name);
        }

        return convertView;
    }
}
