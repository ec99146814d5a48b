package com.meltemex.shortcut;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;

import com.meltemex.cast.player.CastBaseActivity;

import java.io.File;

/**
 * The shortcut's screen: the page and the menu page in two WebViews, with the settings that
 * WebviewSaver keeps, the ads, the download folder and the downloads joined to them.
 */
public class FullscreenActivity extends CastBaseActivity {
    WebView mWebView;
    WebView mMenuView;
    WebviewSaver saver;
    folder_creator folder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // On a first start the launch extras, named as settings' T_ keys, are the settings. They
        // are loaded first: CastBaseActivity builds the CastContext and the TV connector from them.
        Bundle state = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (state != null) {
            state = new Bundle(state);
        }
        saver = new WebviewSaver(this, state);
        introduction = WebviewSaver.settings.intro;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen);
        mWebView = findViewById(R.id.webview);
        mMenuView = findViewById(R.id.menuview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mMenuView.getSettings().setJavaScriptEnabled(true);

        addPlugins(new admob(this, savedInstanceState));

        folder = new folder_creator(this, savedInstanceState);
        addPlugins(folder);
        folder.mkFolder(new folder_creator.creator_callback() {
            @Override
            public void onCreation(int result) {
                if (result == SUCCESS || result == EXISTS) {
                    sDownloaddir = downloadFolder();
                    DownloadHelper.DownloadInfo.sDownloadDir = sDownloaddir;
                }
            }

            @Override
            public String getFoldername() {
                return TextUtils.isEmpty(WebviewSaver.settings.sDownloadDir) ? "" : downloadFolder().getAbsolutePath();
            }
        });

        DownloadHelper.DownloadInfo.downloader = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        DownloadHelper.DownloadInfo.mCookie = CookieManager.getInstance();
        DownloadHelper.DownloadInfo.sUA = mWebView.getSettings().getUserAgentString();
        mWebView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            // A data: URL has no name of its own; Download adds the extension from its type.
            final String name = url.startsWith("data:") ? "data" + Integer.toHexString(url.hashCode())
                    : URLUtil.guessFileName(url, contentDisposition, mimetype);
            DownloadHelper.execute(() -> DownloadHelper.Download(DownloadHelper.DownloadInfo.downloader, name, url));
            if (!DownloadMonitor.isRunning) {
                startService(new Intent(this, DownloadMonitor.class));
            }
        });

        saver.Launch();
    }

    /**
     * The folder that settings.sDownloadDir names, under the external storage directory when it
     * is relative.
     */
    File downloadFolder() {
        File dir = new File(WebviewSaver.settings.sDownloadDir);
        return dir.isAbsolute() ? dir : new File(Environment.getExternalStorageDirectory(), WebviewSaver.settings.sDownloadDir);
    }

    /**
     * home opens the home page.
     */
    void Launch(boolean home) {
        if (home) mWebView.loadUrl(WebviewSaver.settings.HOMEPAGE);
    }

    /**
     * "*" opens the menu page of the settings.
     */
    void loadMenuPage(String page) {
        mMenuView.loadUrl("*".equals(page) ? WebviewSaver.settings.MENUPAGE : page);
    }

    void loadPlayer() {
        mWebView.loadUrl(WebviewSaver.settings.sPlayerPage);
    }

    /**
     * The streamer serves the download folder.
     */
    @Override
    protected void startStreamer() {
        sDownloaddir = downloadFolder();
        super.startStreamer();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saver.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        saver.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        saver.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        saver.onResume();
    }

    @Override
    protected void onStop() {
        saver.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        saver.onDestroy();
        super.onDestroy();
    }
}
