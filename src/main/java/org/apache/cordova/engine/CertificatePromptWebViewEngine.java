/*
 * A Cordova WebView engine that behaves like SystemWebViewEngine except that its WebView gets a
 * CertificatePromptCordovaWebViewClient, so certificate errors and client-certificate requests are
 * answered through prompts. The Context constructor wraps a new SystemWebView and delegates to the
 * two-argument constructor.
 */
package org.apache.cordova.engine;

import android.content.Context;
import android.webkit.WebView;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.LOG;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginManager;

/**
 * Glue class connecting Cordova/PhoneGap and Android's WebView.
 *
 * Modified version of {@link SystemWebViewEngine}:
 *   - installs {@link CertificatePromptCordovaWebViewClient} for handling SSL errors
 */
public class CertificatePromptWebViewEngine extends SystemWebViewEngine {

    /** Constructs a new CertificatePromptWebViewEngine. */
    public CertificatePromptWebViewEngine(Context context, CordovaPreferences preferences) {
        // this() has to be the first statement, so the log line can only follow it.
        this(new SystemWebView(context), preferences);
        LOG.e("SystemWebViewEngine", "CertificatePromptWebViewEngine1()");
    }

    /** Constructs a new CertificatePromptWebViewEngine. */
    public CertificatePromptWebViewEngine(SystemWebView webView) {
        super(webView);
        LOG.e("SystemWebViewEngine", "CertificatePromptWebViewEngine2()");
    }

    /** Constructs a new CertificatePromptWebViewEngine. */
    public CertificatePromptWebViewEngine(SystemWebView webView, CordovaPreferences preferences) {
        super(webView,preferences);
        LOG.e("SystemWebViewEngine", "CertificatePromptWebViewEngine3()");
    }

    /**
     * Installs the prompting client, built with the Cordova activity from ci because the client
     * needs it for dialogs and KeyChain calls, and then runs the standard engine setup through
     * super.init.
     */
    @Override
    public void init(CordovaWebView parentWebView, CordovaInterface ci, CordovaWebViewEngine.Client bridge, CordovaResourceApi resourceApi,
                     PluginManager pm, NativeToJsMessageQueue nativeToJsMessageQueue) {
        LOG.e("SystemWebViewEngine", "CertificatePromptWebViewEngine.init()");
        ((WebView)getView()).setWebViewClient(new CertificatePromptCordovaWebViewClient(this, ci.getActivity()));
        super.init(parentWebView, ci, bridge, resourceApi, pm, nativeToJsMessageQueue);
    }

}
