/*
 * Looks up the newest released version on the app's store page and offers an update, run through
 * execute(). doInBackground fetches the page with Jsoup, keeps the text of the last element whose
 * itemprop contains "softwareVersion" and saves it. onPostExecute then runs on the UI thread and
 * shows a Yes/No dialog when the stored version compares lower. The latestVersion field carries
 * the result between the two phases, and both listeners use this checker's context.
 */
package com.lanvinix.java;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Button;

import com.lanvinix.toggleIt.R;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class VersionChecker extends AsyncTask<String, String, String> {

    private String latestVersion = "";
    Context context;

    public VersionChecker(Context context) {
        this.context = context;
    }

    protected String fetchLatestVersion(String... params) {
        try {
            Document doc = Jsoup.connect(storePageUrl()).get();
            Elements versionElements = doc.getElementsByAttributeValueContaining("itemprop", "softwareVersion");
            // When several elements match, the last one's text wins. With no match latestVersion
            // keeps its previous value.
            for (Element versionElement : versionElements) {
                latestVersion = versionElement.text();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // A failed fetch saves nothing, so the version saved before stays.
            return latestVersion;
        }
        // Trimming before both saving and comparing keeps stray whitespace in the page text out of
        // the stored and compared value.
        latestVersion = latestVersion.trim();
        // commit writes synchronously, and this runs on the background thread, so the UI thread
        // does not wait on it.
        saveLatestVersion(latestVersion, context);
        return latestVersion;
    }

    protected void showUpdateDialog(String newVersion) {
        super.onPostExecute(newVersion);
        // An empty latestVersion, left when no fetch has found a version, shows no dialog.
        if (!latestVersion.equals("")) {
            SharedPreferences sharedPreferencesSettings = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
            // With nothing stored the default is "". compareVersions("", "1.2") then compares the
            // strings "" and "1", which is negative, so the dialog shows.
            String storedVersion = sharedPreferencesSettings.getString("new_features", "");

            // The dialog appears only when versionIsBeta is exactly "false".
            if (storedVersion != null && compareVersions(storedVersion, latestVersion) < 0 && context.getString(R.string.versionIsBeta).equals("false")) {
                final Dialog suggestionDialog = new Dialog(context);
                suggestionDialog.setContentView(R.layout.version_control);
                suggestionDialog.setTitle(context.getString(R.string.newFeaturesTV));
                suggestionDialog.getWindow().setBackgroundDrawableResource(R.color.background);

                Button yesButton = suggestionDialog.findViewById(R.id.yesVersionBtn);
                Button noButton = suggestionDialog.findViewById(R.id.noVersionBtn);

                noButton.setOnClickListener(new SuggestionNoListener(this, suggestionDialog));
                yesButton.setOnClickListener(new SuggestionYesListener(this, suggestionDialog));

                suggestionDialog.show();
            }
        }
    }

    /**
     * Compares dotted versions part by part, numbers by value, so "1.9" comes before "1.10".
     */
    static int compareVersions(String a, String b) {
        // Missing trailing parts count as "0", so "1.2" equals "1.2.0". A part that is not all
        // digits falls back to string order, so "2a" comes before "2b".
        String[] partsA = a.split("\\."), partsB = b.split("\\.");
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            String partA = i < partsA.length ? partsA[i] : "0", partB = i < partsB.length ? partsB[i] : "0";
            int order = partA.matches("\\d+") && partB.matches("\\d+")
                    ? Long.compare(Long.parseLong(partA), Long.parseLong(partB)) : partA.compareTo(partB);
            if (order != 0)
                return order;
        }
        return 0;
    }

    /**
     * The store page of this app, read from "Settings" like the app's other settings.
     */
    String storePageUrl() {
        return context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("store_page_url",
                "https://play.google.com/store/apps/details?id=com.lanvinix.toggleIt");
    }

    /**
     * Stores the fetched version under "new_version_on_google_play" in "Settings".
     */
    public void saveLatestVersion(String version, Context context) {
        SharedPreferences preferences = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("new_version_on_google_play", version);
        editor.commit();
    }

    @Override
    protected String doInBackground(String... params) {
        return fetchLatestVersion(params);
    }

    @Override
    protected void onPostExecute(String newVersion) {
        showUpdateDialog(newVersion);
    }
}
