/*
 * Flutter host activity that, once created, fetches link data and reports it to YandexMetrica as
 * an app-open event.
 */
package com.synonex.app;

import android.os.Bundle;

import com.yandex.metrica.YandexMetrica;

import io.flutter.embedding.android.FlutterActivity;

import links.LinkData;

public final class MainActivity extends FlutterActivity{

    /**
     * Nothing is reported when the fetch delivers a null config.
     */
    private static void reportAppOpen(LinkData config) {
        if(config != null) {
            YandexMetrica.reportAppOpen(String.valueOf(config.getLink()));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinkData.fetch(this, MainActivity::reportAppOpen);
    }
}
