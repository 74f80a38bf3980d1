/*
 * Sends a device's messaging token to the registration server on a background AsyncTask. The task
 * builds a JSON body from the token, app and device details, and saved preferences. It posts that
 * body to a URL derived from a string resource. The response body, or null on any failure, goes
 * back to the callback on the main thread.
 */
package study.kjv.bible.aheidlast;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import study.kjv.bible.ChewethAnothe;
import study.kjv.bible.R;
import study.kjv.bible.mirtheating.AppHelper;

public enum PushRegistrar {

    tmelteEighth;

    void register(String regId, RegistrationCallback callback) {
        // Each call runs a new task, as an AsyncTask instance can execute only once.
        new RegistrationTask(regId, callback).execute();
    }

    static class RegistrationTask extends AsyncTask<String, Void, String> {
        private final RegistrationCallback callback;
        private final String regId;

        RegistrationTask(String regId, RegistrationCallback callback) {
            this.regId = regId;
            this.callback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            final AppHelper bibleHelper = AppHelper.INSTANCE;
            final Context appCtx = ChewethAnothe.getAppContext();
            // Reads the same "BiblePreferences" file the application uses for its splash setting;
            // here it supplies purchase info, the ad-removal flag and the install referrer.
            final SharedPreferences prefs = appCtx.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
            String billingInfo = prefs.getString("purchaseInfo", "");
            int noAds = prefs.getInt("removeAds", 0);

            String reg_url_name = appCtx.getResources().getString(R.string.nchainsDarknes) + "push";
            if(!reg_url_name.endsWith("\\") && !reg_url_name.endsWith("/")) reg_url_name += "/";
            //Server URL name: an address without a scheme goes over HTTPS
            if(!reg_url_name.startsWith("http://") && !reg_url_name.startsWith("https://")) reg_url_name = "https://" + reg_url_name;

            JSONObject jsonObject = new JSONObject();
            try {
                String sReturn = null;
                jsonObject.put("gcm_regid", regId);
                jsonObject.put("name", bibleHelper.getAppName());
                jsonObject.put("package", appCtx.getPackageName());
                jsonObject.put("version", bibleHelper.getOsVersion());
                jsonObject.put("language", Locale.getDefault().toString());
                jsonObject.put("country", bibleHelper.getCountry(appCtx));
                jsonObject.put("ver_code", bibleHelper.getVersionCode(appCtx));
                jsonObject.put("ver_name", bibleHelper.getVersionName(appCtx));
                jsonObject.put("source", bibleHelper.getInstallSource(appCtx));
                jsonObject.put("billing", billingInfo);
                jsonObject.put("fb", bibleHelper.getSocialValue(1, appCtx));
                jsonObject.put("tw", bibleHelper.getSocialValue(2, appCtx));
                jsonObject.put("ig", bibleHelper.getSocialValue(3, appCtx));
                jsonObject.put("wa", bibleHelper.getSocialValue(4, appCtx));
                jsonObject.put("ch", bibleHelper.getSocialValue(5, appCtx));
                jsonObject.put("ads", noAds);
                jsonObject.put("uid", bibleHelper.getUserId(appCtx));
                jsonObject.put("ref", prefs.getString("installRef", "0"));
                jsonObject.put("debug", (bibleHelper.isDebuggable(appCtx) ? 1 : 0));
                jsonObject.put("emulator", (bibleHelper.isEmulator(appCtx) ? 1 : 0));

                BasicHttpParams basicHttpParams = new BasicHttpParams();
                // The ten-second limits apply separately to connecting and to waiting for data.
                HttpConnectionParams.setConnectionTimeout(basicHttpParams, 10000);
                HttpConnectionParams.setSoTimeout(basicHttpParams, 10000);
                HttpClient httpclient = new DefaultHttpClient(basicHttpParams);

                StringEntity se = new StringEntity(jsonObject.toString());
                se.setContentType(new BasicHeader("Content-Type", "application/json"));

                reg_url_name += "api-user/"; //Add the API to the URL
                HttpPost httppost = new HttpPost(reg_url_name);
                httppost.setEntity(se);

                HttpResponse httpResponse = httpclient.execute(httppost);
                // A failure while reading the body is printed and leaves sReturn null, the same
                // result as a failed request.
                try {
                    sReturn = EntityUtils.toString(httpResponse.getEntity());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return sReturn;
            } catch (Exception ce) {
                ce.printStackTrace();
                return null;
            }
        }
        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread, so the callback can log or touch the UI without switching
            // threads.
            callback.onRegistered(result);
        }
    }
}
