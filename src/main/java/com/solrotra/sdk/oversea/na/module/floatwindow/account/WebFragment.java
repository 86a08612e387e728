/*
 * Hosts an SdkWebview in the float window and loads the page named by the "url" argument. onCreate
 * registers an activity-result callback under the PICK_FILE request code and onDestroy removes it;
 * results go to the WebChromeHandler built in configureWebView. webCallback gets load progress
 * from that handler and shows or hides the progress bar. Pages can call the nested WebUtils bridge
 * through the JavaScript name "webUtils".
 */
package com.solrotra.sdk.oversea.na.module.floatwindow.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.ProgressBar;

import com.solrotra.sdk.library.utils.LogUtils;
import com.solrotra.sdk.oversea.na.base.BaseFragment;
import com.solrotra.sdk.oversea.na.framework.common.RSCallbackManager;
import com.solrotra.sdk.oversea.na.framework.common.RSCallbackManagerImpl;
import com.solrotra.sdk.oversea.na.framework.utils.ResourcesUtils;
import com.solrotra.sdk.oversea.na.framework.webwrapper.BaseWebBridge;
import com.solrotra.sdk.oversea.na.framework.webwrapper.SdkWebview;
import com.solrotra.sdk.oversea.na.framework.webwrapper.WebCallback;
import com.solrotra.sdk.oversea.na.framework.webwrapper.WebChromeHandler;
import com.solrotra.sdk.oversea.na.framework.webwrapper.WebViewClientImpl;

/**
 * Web页面
 */
public class WebFragment extends BaseFragment {

  /**
   * Taken from the PICK_FILE offset; registering, unregistering and forwarding all use this one
   * code.
   */
  private static final int REQUEST_CODE = RSCallbackManagerImpl.RequestCodeOffset.PICK_FILE.toRequestCode();
  private SdkWebview webView;
  private WebChromeHandler chromeHandler;
  private ProgressBar progressBar;
  private RSCallbackManagerImpl.Callback pickFileCallback;

  public static WebFragment newInstance(Bundle bundle) {
    WebFragment fragment = new WebFragment();
    if (bundle != null) {
      fragment.setArguments(bundle);
    }
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Registered in onCreate, before any web view exists, and removed in onDestroy. A result that
    // arrives while chromeHandler is null is still reported as handled.
    pickFileCallback = new RSCallbackManagerImpl.Callback() {

          @Override
          public boolean onActivityResult(int resultCode, Intent data) {
            if(chromeHandler != null){
              chromeHandler.onActivityResult(REQUEST_CODE, resultCode, data);
            }
            return true;
          }
        };
    RSCallbackManager.getInstance().registerCallbackImpl(REQUEST_CODE, pickFileCallback);
  }

  @Override
  public void onDestroy() {
    // Removes the same callback instance that onCreate registered, before super.onDestroy runs.
    RSCallbackManager.getInstance().unregisterCallbackImpl(REQUEST_CODE, pickFileCallback);
    super.onDestroy();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(
        ResourcesUtils.getLayoutID("rastar_sdk_float_fragment_web", getActivity()),
        container, false);
    initViews(view);
    return view;
  }

  private void initViews(View view) {
    webView = (SdkWebview) view.findViewById(
        ResourcesUtils.getID("rs_fw_wv_fragment_web", getActivity()));
    progressBar = (ProgressBar) view.findViewById(
        ResourcesUtils.getID("rs_fw_pb_fragment_progress", getActivity()));

    // The view is configured before loading, so the client, user agent and bridge apply to the
    // first page.
    configureWebView();

    Bundle bundle = getArguments();
    if (bundle != null) {
      String url = bundle.getString("url", "");
      // A missing or empty url leaves the web view without a page.
      if (!TextUtils.isEmpty(url)) {
        LogUtils.d(String.format("Loading url: %s", url));
        webView.loadUrl(url);
      }
    }
  }

  @SuppressLint("AddJavascriptInterface")
  private void configureWebView() {
    WebSettings webSettings = webView.getSettings();
    webView.setWebViewClient(new WebViewClientImpl(getActivity()));

    webSettings.setDomStorageEnabled(true);
    webSettings.setSupportZoom(true);
    webView.setEnableHardwareAccelerated(false);
    webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
    webView.setWebChromeClient(chromeHandler);
    webView.setEnableHardwareAccelerated(false);

    // The handler built here is the chrome client installed just below, and it is the one that
    // file-pick results reach.
    chromeHandler = new WebChromeHandler(getActivity(), webCallback);
    webView.setWebViewClient(new WebViewClientImpl(getActivity()));
    webView.setWebChromeClient(chromeHandler);

    // 设置UA
    String userAgentString = webView.getSettings().getUserAgentString();
    // Pages see the default user agent followed by "/RaStar/OverSea/Android".
    webView.getSettings().setUserAgentString(userAgentString + "/RaStar/OverSea/Android");

    // WebUtils takes webView in its constructor, so it must be built after initViews has assigned
    // webView, as it is here.
    webView.addJavascriptInterface(new WebUtils(getActivity()), "webUtils");
    // Colour 0 is fully transparent, so the layout behind the page shows through.
    webView.setBackgroundColor(0); // 设置背景色
  }

  /**
   * A field initialiser, so it already exists when configureWebView hands it to WebChromeHandler.
   */
  private WebCallback webCallback = new WebCallback() {
    @Override
    public void loadStart(String url) {
    }

    @Override
    public void loading(int progress) {
      if (progressBar != null) {
        // Only 0 and 100 change visibility; a value between them leaves the bar as it is, so 45
        // after 0 keeps it visible.
        if (progress == 0) {
          progressBar.setVisibility(View.VISIBLE);
        }
        if (progress == 100) {
          progressBar.setVisibility(View.GONE);
        }
      }
    }

    @Override
    public void shouldOverrideUrlLoading(String url) {

    }

    @Override
    public void loadFinish(String url) {

    }

    @Override
    public void loadError(String url, String errorMessage) {

    }
  };

  class WebUtils extends BaseWebBridge {

    public WebUtils(Context context) {
      // The context is cast to Activity, and the base bridge also gets the current webView.
      super((Activity) context, webView);
    }

    @JavascriptInterface
    public void enRefresh() {
      LogUtils.d("FlowatRestarWebView: enRefresh");
    }

    @Override
    @JavascriptInterface
    public void enClose() {
      // The base close handling runs first, then the call is logged.
      super.enClose();
      LogUtils.d("wap 调用enClose");
    }
  }

}
