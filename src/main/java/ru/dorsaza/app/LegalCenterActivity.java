/*
 * Builds a legal-documents screen entirely in code: a header with a back button and title, a
 * horizontally scrolling row of five document tabs, a WebView, and three action buttons. Every
 * button hands its click to a listener object built from this activity plus either a mode number
 * or an asset file name. loadDocument reads an HTML file from the legal/ asset folder, fills its
 * placeholders with HTML-escaped values and shows it in the WebView, starting with the privacy
 * policy. resetConsentAndFinish clears the stored token and two preference keys, reports RESULT_OK
 * and closes the activity.
 */
package ru.dorsaza.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.model.AccountApi;
import app.model.DialogClickListener2;
import app.model.LegalCenterClickListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class LegalCenterActivity extends Activity {
    public WebView webView;
    public AccountApi session;
    /**
     * Built with this activity as context; resetConsentAndFinish clears its token.
     */
    public AccountApi accountStore;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The status and navigation bars use the same dark color as the root background, so the
        // screen reads as one surface.
        getWindow().setStatusBarColor(0xFF070817);
        getWindow().setNavigationBarColor(0xFF070817);
        session = new AccountApi();
        accountStore = new AccountApi(LegalCenterActivity.this);

        LinearLayout root = new LinearLayout(LegalCenterActivity.this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF070817);
        root.setPadding(dp(14), dp(12), dp(14), dp(14));
        setContentView(root);

        LinearLayout header = new LinearLayout(LegalCenterActivity.this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(header, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        Button back = createButton(0xFF26304A, "←");
        back.setContentDescription("Назад");
        // The back button passes mode 0 to the listener; the action buttons below pass 1, 2 and 3.
        back.setOnClickListener(new LegalCenterClickListener(LegalCenterActivity.this, 0));
        header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        LinearLayout titleBox = new LinearLayout(LegalCenterActivity.this);
        titleBox.setOrientation(LinearLayout.VERTICAL);
        // Width 0 with weight 1 lets the title box take all header width left after the 48dp back
        // button and the 12dp margin.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        titleParams.leftMargin = dp(12);
        header.addView(titleBox, titleParams);
        TextView title = new TextView(LegalCenterActivity.this);
        title.setText("Безопасность и документы");
        title.setTextSize(21);
        title.setTextColor(Color.WHITE);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        titleBox.addView(title);
        TextView subtitle = new TextView(LegalCenterActivity.this);
        subtitle.setText("Всё важное — без мелкого шрифта");
        subtitle.setTextSize(12);
        subtitle.setTextColor(0xFFC9D3E6);
        titleBox.addView(subtitle);

        HorizontalScrollView tabsScroll = new HorizontalScrollView(LegalCenterActivity.this);
        tabsScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout tabs = new LinearLayout(LegalCenterActivity.this);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        tabsScroll.addView(tabs);
        LinearLayout.LayoutParams tabsParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        tabsParams.topMargin = dp(12);
        tabsParams.bottomMargin = dp(10);
        root.addView(tabsScroll, tabsParams);

        // Each tab hands its asset name to the listener; the names must match files under the
        // legal/ asset folder that loadDocument opens.
        addDocumentButton(tabs, "Приватность", "privacy-policy.html");
        addDocumentButton(tabs, "Соглашение", "user-agreement.html");
        addDocumentButton(tabs, "Оферта", "public-offer.html");
        addDocumentButton(tabs, "Согласие", "personal-data-consent.html");
        addDocumentButton(tabs, "Правила AI", "ai-rules.html");

        webView = new WebView(LegalCenterActivity.this);
        webView.setBackgroundColor(0xFFF8FAFC);
        WebSettings settings = webView.getSettings();
        // JavaScript and content-provider access stay off, so the bundled pages render as static
        // HTML only.
        settings.setJavaScriptEnabled(false);
        settings.setAllowContentAccess(false);
        settings.setBuiltInZoomControls(false);
        // Height 0 with weight 1 makes the WebView fill all vertical space between the tab row and
        // the action bar.
        root.addView(webView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f
        ));

        LinearLayout actions = new LinearLayout(LegalCenterActivity.this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setPadding(0, dp(10), 0, 0);
        root.addView(actions, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        Button supportButton = createButton(0xFF0F766E, "Написать");
        supportButton.setOnClickListener(new LegalCenterClickListener(LegalCenterActivity.this, 1));
        actions.addView(supportButton, new LinearLayout.LayoutParams(0, dp(50), 1f));

        Button revokeButton = createButton(0xFF4C1D95, "Отозвать согласие");
        revokeButton.setOnClickListener(new LegalCenterClickListener(LegalCenterActivity.this, 2));
        // Weights 1, 1.35 and 1.2 split the row's width left after the two 8dp margins; with 339dp
        // left, the buttons get about 95.5, 128.9 and 114.6dp.
        LinearLayout.LayoutParams revokeParams = new LinearLayout.LayoutParams(0, dp(50), 1.35f);
        revokeParams.leftMargin = dp(8);
        actions.addView(revokeButton, revokeParams);

        Button deleteButton = createButton(0xFF991B1B, "Удалить данные");
        deleteButton.setOnClickListener(new LegalCenterClickListener(LegalCenterActivity.this, 3));
        LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(0, dp(50), 1.2f);
        deleteParams.leftMargin = dp(8);
        actions.addView(deleteButton, deleteParams);

        // This must run after the WebView is created above, because loadDocument writes into the
        // webView field.
        loadDocument("privacy-policy.html");
    }

    public final void addDocumentButton(LinearLayout tabs, String label, final String assetName)
    {
        Button tab = createButton(0xFF1E293B, label);
        tab.setOnClickListener(new DialogClickListener2(LegalCenterActivity.this, assetName, 2));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(46));
        params.rightMargin = dp(7);
        tabs.addView(tab, params);
    }

    public final Button createButton(int color, String text)
    {
        Button button = new Button(LegalCenterActivity.this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(Color.WHITE);
        button.setTextSize(12);
        button.setBackgroundColor(color);
        button.setPadding(dp(9), 0, dp(9), 0);
        return button;
    }

    public final void loadDocument(String assetName)
    {
        try {
            // Try-with-resources closes both the asset stream and the buffer, even when reading or
            // the placeholder step throws.
            try (InputStream stream = getAssets().open("legal/" + assetName); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int read; (read = stream.read(buffer)) != -1;) {
                    output.write(buffer, 0, read);
                }
                // Fill the template placeholders of the bundled legal documents
                String html = output.toString(StandardCharsets.UTF_8.name())
                        .replace("{{OWNER_NAME}}", escapeHtml("Петров Иван Сергеевич"))
                        .replace("{{OWNER_STATUS}}", escapeHtml("Самозанятый"))
                        .replace("{{OWNER_INN}}", escapeHtml("000000000000"))
                        .replace("{{CONTACT_EMAIL}}", escapeHtml("support@legal-docs.example"))
                        .replace("{{LEGAL_URL}}", escapeHtml("https://legal-docs.example/legal/"));
                // The asset folder is the base URL, so relative links and images in a document
                // resolve to other files in legal/.
                webView.loadDataWithBaseURL(
                        "file:///android_asset/legal/",
                        html,
                        "text/html",
                        "UTF-8",
                        null
                );
            }
        } catch (Exception error) {
            // Any failure, such as a missing asset name or a read error, falls back to a one-line
            // notice instead of leaving the old page or crashing.
            webView.loadData(
                    "<h2>Документ временно недоступен</h2>",
                    "text/html; charset=utf-8",
                    "UTF-8"
            );
        }
    }

    /**
     * Escapes the five HTML-special characters so a value can sit in text or inside a quoted
     * attribute; for example a"b<c becomes a&quot;b&lt;c.
     */
    public static String escapeHtml(String value)
    {
        // "&" must be replaced first; otherwise the entities added by later steps would be escaped
        // again, for example "<" would become "&amp;lt;". A null value throws.
        return value
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Clears the stored token, then removes the accepted legal version and the installation id
     * from the private settings file. apply() writes in the background. setResult comes before
     * finish so the calling activity receives RESULT_OK.
     */
    public final void resetConsentAndFinish(String message)
    {
        accountStore.clearToken();
        final SharedPreferences preferences = getSharedPreferences("dorsaza_settings", Context.MODE_PRIVATE);
        preferences.edit().remove("legal_accepted_version").remove("installation_id").apply();
        setResult(RESULT_OK);
        Toast.makeText(LegalCenterActivity.this, message, Toast.LENGTH_LONG).show();
        finish();
    }

    public final int dp(int value)
    {
        // Converts density-independent pixels to pixels, rounding to the nearest pixel; at density
        // 2.75, dp(14) gives round(38.5) = 39.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
