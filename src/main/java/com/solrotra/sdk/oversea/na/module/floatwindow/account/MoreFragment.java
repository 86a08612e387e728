/*
 * Lists the float window's extra items in a grid and opens the tapped item's page in WebFragment.
 * onCreateView inflates the layout, finds the title and grid, colours the title, then fills a
 * MoreItemAdapter with CoreSdkManager's floatItems before it wires up the click listener.
 */
package com.solrotra.sdk.oversea.na.module.floatwindow.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.solrotra.sdk.oversea.na.base.BaseFragment;
import com.solrotra.sdk.oversea.na.core.CoreSdkManager;
import com.solrotra.sdk.oversea.na.framework.utils.ResourcesUtils;
import com.solrotra.sdk.oversea.na.module.floatwindow.adapters.MoreItemAdapter;
import com.solrotra.sdk.oversea.na.module.floatwindow.entity.FloatItemData;

/**
 * 更多浮标选项
 */
public class MoreFragment extends BaseFragment {

  private TextView titleView;
  private GridView gridView;

  public static MoreFragment newInstance(Bundle bundle) {
    MoreFragment fragment = new MoreFragment();
    if (bundle != null) {
      fragment.setArguments(bundle);
    }
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(ResourcesUtils.getLayoutID("rastar_sdk_float_fragment_more",
            getActivity()), container, false);
    initViews(view);
    // Must run after initViews, because it writes to titleView.
    updateTitleColor();

    final MoreItemAdapter adapter = new MoreItemAdapter(getActivity());
    // The adapter is attached before its items are added, and the click listener reads items back
    // from this same adapter by position.
    gridView.setAdapter(adapter);
    adapter.addItems(CoreSdkManager.getInstance().floatItems, true);

    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FloatItemData item = adapter.getItemData(position);
        // A position with no item data is ignored rather than opening an empty page.
        if (item == null) {
          return;
        }
        Bundle bundle = new Bundle();
        // WebFragment reads this "url" key and loads nothing when it is missing or empty.
        bundle.putString("url", item.getUrl());
        startFragment(WebFragment.newInstance(bundle));
      }
    });

    return view;
  }

  private void initViews(View view) {
    titleView = (TextView) view.findViewById(
            ResourcesUtils.getID("rs_fw_tv_fragment_more_title", getActivity()));
    gridView = (GridView) view.findViewById(
            ResourcesUtils.getID("rs_fw_gv_fragment_more_items", getActivity()));
  }

  private void updateTitleColor(){
    // Theme "1" gives a dark gray title; otherwise, including when sdkInfo is null, the title is
    // black.
    if (CoreSdkManager.getInstance().sdkInfo != null && "1".equals(
            CoreSdkManager.getInstance().sdkInfo.theme)) {
      titleView.setTextColor(getResources().getColor(ResourcesUtils.getColorID("rastar_sdk_text_dark_gray",
              getActivity())));
    } else {
      titleView.setTextColor(getResources().getColor(ResourcesUtils.getColorID("rastar_sdk_color_black",
              getActivity())));
    }
  }

}
