/*
 * Feeds a single-choice ListView with menu rows, each an icon and a title built from
 * FlowMenuItemData. Items are appended through addItem or addItems, which redraw the list only
 * when asked to. getView reuses each row through a holder kept in the view tag and styles it from
 * two inputs: whether the row is the ListView's checked position, and whether the theme read at
 * construction is dark. Types 1 to 4 take bundled drawables by name, while any other type loads
 * its icon from the URLs in its FloatItemData through Picasso. Colors and icons change only when
 * rows are redrawn.
 */
package com.solrotra.sdk.oversea.na.module.floatwindow.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solrotra.sdk.oversea.na.core.CoreSdkManager;
import com.solrotra.sdk.oversea.na.framework.utils.ResourcesUtils;
import com.solrotra.sdk.oversea.na.module.floatwindow.entity.FloatItemData;
import com.solrotra.sdk.oversea.na.module.floatwindow.entity.FlowMenuItemData;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collection;

public class MenuAdapter extends BaseAdapter {

    private ArrayList<FlowMenuItemData> items = new ArrayList<>();
    private Context context;
    private ListView listView;
    /**
     * Fixed at construction: true only when sdkInfo exists and its theme equals "1", so a later
     * theme change does not reach this adapter.
     */
    private boolean darkTheme = false;

    public MenuAdapter(Context context, ListView listView) {
        this.context = context;
        this.listView = listView;
        // getView compares each position with getCheckedItemPosition, which reports a checked row
        // only in a choice mode, so single choice mode is forced here.
        if (listView.getChoiceMode() != ListView.CHOICE_MODE_SINGLE) listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        this.darkTheme = (CoreSdkManager.getInstance().sdkInfo != null && "1".equals(CoreSdkManager.getInstance().sdkInfo.theme));
    }

    /**
     * A null item is dropped. Passing refresh false lets a caller add several items and call
     * notifyDataSetChanged once, and until then the list keeps its old count.
     */
    public void addItem(FlowMenuItemData data, boolean refresh) {
        if (data == null) return;
        items.add(data);
        if (refresh) notifyDataSetChanged();
    }

    public void addItems(Collection<FlowMenuItemData> collectItems, boolean refresh) {
        if (collectItems == null || collectItems.isEmpty()) return;
        items.addAll(collectItems);
        if (refresh) notifyDataSetChanged();
    }

    /**
     * Linear scan that returns the first matching position, or -1 when no item has this type.
     */
    public int findPositionByType(int type) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getType() == type) return i;
        }
        return -1;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getMenuItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Items are only ever appended in this class, so a position keeps naming the same item and
        // can serve as its id.
        return position;
    }

    public FlowMenuItemData getMenuItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        MenuItemHolder holder = null;
        if (view == null) {
            view = View.inflate(context, ResourcesUtils.getLayoutID("rastar_sdk_float_window_menu_item_view", context), null);
            holder = new MenuItemHolder();
            holder.icon = view.findViewById(ResourcesUtils.getID("rs_fl_iv_menu_icon", context));
            holder.title = view.findViewById(ResourcesUtils.getID("rs_fl_iv_menu_title", context));
            view.setTag(holder);
        }else{
            holder = (MenuItemHolder) view.getTag();
        }
        FlowMenuItemData data = getMenuItem(position);
        // Selection comes from the ListView, not from the item. For example, with position 2
        // checked, only row 2 gets the selected color and icon.
        boolean isSelected = (listView.getCheckedItemPosition() == position);
        applyTextColor(holder.title, isSelected, "rastar_sdk_color_999999", darkTheme ? "rastar_sdk_color_white" : "rastar_sdk_color_FE5848");
        // getItemData() must not be null, because its title is always shown and URL icons come
        // from it.
        FloatItemData floatItem = data.getItemData();
        if (1 == data.getType()) {
            setIconResource(isSelected, "rastar_sdk_float_side_account_icon_l", darkTheme ? "rastar_sdk_float_side_account_icon_p" : "rastar_sdk_float_side_account_icon_pl", holder.icon);
        }else if (3 == data.getType()) {
            setIconResource(isSelected, "rastar_sdk_float_side_service_icon_l",darkTheme ? "rastar_sdk_float_side_service_icon_p" : "rastar_sdk_float_side_service_icon_pl" ,holder.icon);
        }else if (2 == data.getType()) {
            setIconResource(isSelected, "rastar_sdk_float_side_package_icon_l",darkTheme ? "rastar_sdk_float_side_package_icon_p" : "rastar_sdk_float_side_package_icon_pl" ,holder.icon);
        }else if (4 == data.getType()) {
            setIconResource(isSelected, "rastar_sdk_float_side_more_icon_l",darkTheme ? "rastar_sdk_float_side_more_icon_p" : "rastar_sdk_float_side_more_icon_pl" ,holder.icon);
        }else{
            // Any type outside 1 to 4 takes its icon from a URL. In light theme, a selected row
            // loads getSelectedIconUrl and shows the office _pl drawable while loading and if
            // loading fails.
            loadIcon(isSelected, floatItem.getIconUrl(), floatItem.getSelectedIconUrl(), "rastar_sdk_float_side_office_icon_l", darkTheme ? "rastar_sdk_float_side_office_icon_p" : "rastar_sdk_float_side_office_icon_pl", holder.icon);
        }
        holder.title.setText(floatItem.getTitle());
        return view;
    }

    private void setIconResource(boolean isSelected, String normalResName, String selectedResName, ImageView view) {
        // A load still pending for the row's earlier item would replace this icon.
        Picasso.get().cancelRequest(view);
        view.setImageResource(ResourcesUtils.getDrawableID(isSelected ? selectedResName : normalResName, context));
    }

    private void loadIcon(boolean isSelected, String normalUrl, String selectedUrl, String normalResName, String selectedResName, ImageView view) {
        // Placeholder and error use the same drawable, picked by the same selection state as the
        // URL.
        Picasso.get().load(isSelected ? selectedUrl : normalUrl).placeholder(ResourcesUtils.getDrawableID(isSelected ? selectedResName : normalResName, context)).error(ResourcesUtils.getDrawableID(isSelected ? selectedResName : normalResName, context)).into(view);
    }

    private void applyTextColor(TextView textView, boolean isSelected, String normalColor, String selectedColor) {
        textView.setTextColor(ResourcesUtils.getColor(isSelected ? selectedColor : normalColor, context));
    }

    /**
     * Caches the two child views, so a reused row needs no findViewById lookups.
     */
    static private class MenuItemHolder{
        TextView title;
        ImageView icon;
    }
}
