/*
 * Feeds a list of FloatItemData rows, each an icon and a title, from items appended through
 * addItem or addItems. getView reuses each row through a holder kept in the view tag and picks the
 * icon by the item's key. Two known keys use bundled drawables, and any other key loads the item's
 * icon URL through Picasso with a bundled fallback. Selection is fixed to false here, so every row
 * is drawn in its normal, unselected style.
 */
package com.solrotra.sdk.oversea.na.module.floatwindow.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrotra.sdk.oversea.na.core.CoreSdkManager;
import com.solrotra.sdk.oversea.na.framework.utils.ResourcesUtils;
import com.solrotra.sdk.oversea.na.module.floatwindow.entity.FloatItemData;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collection;

public class MoreItemAdapter extends BaseAdapter {

    private ArrayList<FloatItemData> items = new ArrayList<>();
    private Context context;
    private boolean darkTheme = false;

    public MoreItemAdapter(Context context) {
        this.context = context;
        this.darkTheme = (CoreSdkManager.getInstance().sdkInfo != null && "1".equals(CoreSdkManager.getInstance().sdkInfo.theme));
    }

    /**
     * A null item is ignored. With refresh false, the caller must call notifyDataSetChanged itself
     * before the list shows the new rows.
     */
    public void addItem(FloatItemData item, boolean refresh) {
        if (item == null) return;
        items.add(item);
        if (refresh) notifyDataSetChanged();
    }

    /**
     * A null or empty collection returns early without notifying, even when refresh is true.
     */
    public void addItems(Collection<FloatItemData> collectItems, boolean refresh) {
        if (collectItems == null || collectItems.isEmpty()) return;
        items.addAll(collectItems);
        if (refresh) notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemData(position);
    }

    @Override
    public long getItemId(int position) {
        // Items are only appended in this class, so a position keeps naming the same item and
        // serves as its id.
        return position;
    }

    public FloatItemData getItemData(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        MoreItemHolder holder = null;
        if (view == null) {
            view = View.inflate(context, ResourcesUtils.getLayoutID("rastar_sdk_float_fragment_more_item_view", context), null);
            holder = new MoreItemHolder();
            holder.icon = view.findViewById(ResourcesUtils.getID("rs_fw_iv_more_item_icon", context));
            holder.title = view.findViewById(ResourcesUtils.getID("rs_fw_tv_more_item_title", context));
            view.setTag(holder);
        }else{
            holder = (MoreItemHolder) view.getTag();
        }
        FloatItemData item = getItemData(position);
        // Rows here have no selected state, so the normal color rastar_sdk_color_999999 and the _l
        // drawables are always applied.
        boolean isSelected = false;
        applyTextColor(holder.title, isSelected, "rastar_sdk_color_999999", darkTheme ? "rastar_sdk_color_white" : "rastar_sdk_color_FE5848");
        // The constant is on the left of equals, so an item whose key is null falls through to the
        // URL branch instead of throwing.
        if("kefu_display".equals(item.getKey())) {
            setIconResource(isSelected, "rastar_sdk_float_side_service_icon_l", darkTheme ? "rastar_sdk_float_side_service_icon_p" : "rastar_sdk_float_side_service_icon_pl", holder.icon);
        }else if("gift_display".equals(item.getKey())) {
            setIconResource(isSelected, "rastar_sdk_float_side_package_icon_l",darkTheme ? "rastar_sdk_float_side_package_icon_p" : "rastar_sdk_float_side_package_icon_pl" ,holder.icon);
        }else{
            // For example, an item with any other key shows the office _l drawable while its icon
            // URL loads, and keeps that drawable if the load fails.
            loadIcon(isSelected, item.getIconUrl(), item.getSelectedIconUrl(), "rastar_sdk_float_side_office_icon_l",  darkTheme ? "rastar_sdk_float_side_office_icon_p" : "rastar_sdk_float_side_office_icon_pl", holder.icon);
        }
        holder.title.setText(item.getTitle());
        return view;
    }

    private void setIconResource(boolean isSelected, String normalResName, String selectedResName, ImageView view) {
        // A load still pending for the row's earlier item would replace this icon.
        Picasso.get().cancelRequest(view);
        view.setImageResource(ResourcesUtils.getDrawableID(isSelected ? selectedResName : normalResName, context));
    }

    private void loadIcon(boolean isSelected, String normalUrl, String selectedUrl, String normalResName, String selectedResName, ImageView view) {
        // Placeholder and error share one drawable, chosen by the same selection state as the URL.
        Picasso.get().load(isSelected ? selectedUrl : normalUrl).placeholder(ResourcesUtils.getDrawableID(isSelected ? selectedResName : normalResName, context)).error(ResourcesUtils.getDrawableID(isSelected ? selectedResName : normalResName, context)).into(view);
    }

    private void applyTextColor(TextView textView, boolean isSelected, String normalColor, String selectedColor) {
        textView.setTextColor(ResourcesUtils.getColor(isSelected ? selectedColor : normalColor, context));
    }

    /**
     * Caches the two child views, so a reused row needs no findViewById lookups.
     */
    static private class MoreItemHolder{
        TextView title;
        ImageView icon;
    }

}
