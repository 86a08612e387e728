/*
 * Warms Picasso's cache for image URLs: preloadAll walks the list on one new background thread,
 * and preload skips null or empty entries before fetching without displaying anything.
 */
package com.solrotra.sdk.oversea.na.module.floatwindow.image;

import android.text.TextUtils;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ImagePreloader {

    // 在后台线程中把图片预取到 Picasso 缓存
    public static void preloadAll(final ArrayList<String> urls) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < urls.size(); i++) {
                    preload(urls.get(i));
                }
            }
        }).start();
    }

    public static void preload(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Picasso.get().load(url).fetch();
    }
}
