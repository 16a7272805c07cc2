/*
 * Signs the user in through an external login page in a WebView and reports the token, or a
 * cancel, to an AmpOAuthDelegate. The page URL is the environment base URL with an
 * ExternalLoginMobile path and a redirect_url parameter. The WebViewClient checks each navigation:
 * it keeps ordinary pages inside the WebView and treats any URL beginning with the base URL plus
 * the callback path as the login result. A result marked successful stores the login GUID and
 * passes the token on, while any other result shows an alert and loads the login page again.
 */
package com.britevia.amp;

import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

public final class AmpOauthFragment extends Fragment {
    private AmpOAuthDelegate delegate;

    void setAmpOAuthDelegate(AmpOAuthDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final String baseUrl = AmpHelpers.getEnvironmentUrl();

        Uri oauthUri = Uri.parse(baseUrl).buildUpon()
                .appendPath("ExternalLoginMobile")
                .appendQueryParameter("redirect_url", "callback.portal.example")
                .build();

        final String OAUTH_URL = oauthUri.toString();

        View view = inflater.inflate(R.layout.oauth_fragment, container, false);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.oauth_progressbar);
        progressBar.setVisibility(View.VISIBLE);

        final WebView webView = (WebView) view.findViewById(R.id.webview);

        Button cancelButton = view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.oauthCancel();
            }
        });

        // Both shouldOverrideUrlLoading overloads carry the same logic: Android calls the
        // request-based one on newer versions and the string-based one on older ones.
        webView.setWebViewClient(new WebViewClient(){
            final Uri redirectUri = Uri.parse(baseUrl).buildUpon()
                    .appendPath("callback.portal.example")
                    .build();

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Redirect URLs are matched by prefix on the full string, so the query string
                // after the callback path does not stop the match.
                if (uri.toString().startsWith(redirectUri.toString())) {
                    try {
                        // If handling throws, for example from the delegate, the error is printed
                        // and false is returned, which lets the WebView load the redirect URL
                        // itself.
                        return handleSuccessfulOauth(uri);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    // Every other navigation is loaded explicitly into this WebView and reported
                    // as handled.
                    view.loadUrl(request.getUrl().toString());
                    return true;
                }

                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if (uri.toString().startsWith(redirectUri.toString())) {
                    try {
                        return handleSuccessfulOauth(uri);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                } else{
                    view.loadUrl(url);
                    return true;
                }

                return false;
            }

            // Only the exact, case-sensitive string True counts as success. On success the GUID is
            // stored only when present, and the token is passed on as read, which is null if the
            // parameter is absent. On failure, a missing message gets the default text, an alert
            // shows it, and the login page is reloaded. Either way the redirect is reported as
            // handled.
            private boolean handleSuccessfulOauth(Uri uri) throws Exception {
                String success = uri.getQueryParameter("success");
                String token = uri.getQueryParameter("gastoken");
                String message = uri.getQueryParameter("message");
                String guid = uri.getQueryParameter("loginGuid");
                if ("True".equals(success)) {
                    // login succeeded: clear the page and hand the token to the delegate
                    webView.loadUrl("about:blank");

                    if (guid != null) {
                        AmpStorage.setLoginGuid(guid);
                    }

                    delegate.oauthSuccessful(token);
                }
                else{
                    //request another login
                    if (message == null) {
                        message = "Unable to use GEOAxIS at this time. Please try again later.";
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(message);
                    builder.show();
                    webView.loadUrl(OAUTH_URL);
                }

                return true;
            }

            // A certificate that fails the check is refused, whatever name it is issued to.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }
        });

        // JavaScript is turned on before the first load so the login page can run its scripts.
        webView.getSettings().setJavaScriptEnabled(true);

        webView.loadUrl(OAUTH_URL);

        return view;
    }

    interface AmpOAuthDelegate {
        public void oauthSuccessful(String token) throws Exception;
        public void oauthCancel();
    }
}
