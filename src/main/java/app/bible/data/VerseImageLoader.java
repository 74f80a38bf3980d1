package app.bible.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import study.kjv.bible.BibleApp;
import study.kjv.bible.R;
import study.kjv.bible.ui.HomeScreen;
import study.kjv.bible.mirtheating.AppHelper;
import study.kjv.bible.mirtheating.Analytics;

import u1.n_2;
import u1.o_2;
import u1.p_2;
import u1.u_2;

import v1.k_2;

/**
 * Class for downloading and saving img from website
 */
public class VerseImageLoader extends AsyncTask<Void, Void, Void> {
    /**************
     * Constructor
     *************/
    public VerseImageLoader(HomeScreen fragment) {
        //noinspection UnusedAssignment
        WeakReference<HomeScreen> ref = new WeakReference<>(fragment);
    }

    private final AppHelper appSettings = AppHelper.INSTANCE;
    private final Analytics logger = Analytics.INSTANCE;

    /**************************************************
     * Compress and save to internal memory bitmap image
     *************************************************/
    private void saveImage(Context context, Bitmap bitmap, String imageName) {
        // Saved files use a .nomedia name instead of .jpg, so "img_7.jpg" becomes "img_7.nomedia".
        String localName = imageName.replace("jpg", "nomedia");
        if (localName.equals("")) {
            // An empty name gets a random one, so two such saves may collide or differ.
            localName = context.getPackageName() + "-" + AppHelper.INSTANCE.randomInt(1, 10000) + ".nomedia";
        }
        // If file not saved yet
        if (!appSettings.hasImage(context, localName)
                && !appSettings.fileExists(context, localName + ".jpg")
                && !appSettings.fileExists(context, localName + ".nomedia")) {
            try {
                OutputStream fout = context.openFileOutput(localName, Context.MODE_PRIVATE);
                if (fout != null) {
                    // Write bitmap to internal memory
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fout);
                    fout.close();
                }
            } catch (Exception e) {
                logger.logEvent(context, "Save img", "Save img", "Error: " + e);
                System.err.println(e);
            }
        }
    }

    /*******************
     * Download img list
     ******************/
    private void fetchImageList(final Context context) {
        if (appSettings.isOnline(context)) {
            String urlStats = context.getResources().getString(R.string.nchainsDarknes) + "push/img/";
            n_2<String> stringRequest = new v1.n_2(1, urlStats,
                    new p_2.b_2<String>() {
                        @Override
                        public void a(String response) {
                            try {
                                // The response is encoded as ISO-8859-1 and decoded as UTF-8 to
                                // reinterpret its bytes as UTF-8 text.
                                String response_ = URLEncoder.encode(response, "iso8859-1");
                                response_ = URLDecoder.decode(response_, "UTF-8");
                                ArrayList<String> imageArray = parseImageNames(context, response_);
                                queueImageDownloads(context, imageArray);
                            } catch (UnsupportedEncodingException exc) {
                                logger.logEvent(context, "Save img", "Find img", "Error: " + exc);
                                exc.printStackTrace();
                            }
                        }
                    }, new p_2.a_2() {
                @Override
                public void a(u_2 error) {
                }
            }) {
                @Override
                protected Map<String, String> q() {
                    // Add params
                    Map<String, String> params = new HashMap<>();
                    // Both requests send the request key and package name as parameters.
                    params.put("request", appSettings.getRequestKey());
                    params.put("from", context.getPackageName());
                    return params;
                }
            };
            // Add the request to the queue
            stringRequest.P(this);
            v1.p_2.a(context).a(stringRequest);
        }
    }

    private void queueImageDownloads(final Context context, ArrayList<String> imageArray) {
        if (appSettings.isOnline(context)) {
            o_2 mRequestQueue = v1.p_2.a(context);
            // limit starts at 1 and the check is limit <= 2, so at most two images are queued per
            // list; the rest wait for a later run.
            int limit = 1;
            for (String image : imageArray) {
                // Null or empty names are skipped and do not count toward the limit.
                if (image != null && !image.equals("")) {
                    if (limit <= 2) {
                        n_2 request = createImageRequest(context,
                                context.getResources().getString(R.string.nchainsDarknes) + "push/img/" + image + ".jpg");
                        request.P(this);
                        mRequestQueue.a(request);
                        limit++;
                    }
                }
            }
        }
    }

    private k_2 createImageRequest(final Context context, final String imageName) {
        return new k_2(imageName,
                new p_2.b_2<Bitmap>() {
                    @Override
                    public void a(Bitmap response) {
                        String directory_name = context.getResources().getString(R.string.fvisioForehea);
                        // The local name is the last path part of the URL, such as "img_7.jpg".
                        String localName = imageName.substring(imageName.lastIndexOf('/') + 1);
                        saveImage(context, response, localName);
                    }
                }, 1080, 1080, null,
                Bitmap.Config.RGB_565,
                new p_2.a_2() {
                    @Override
                    public void a(u_2 error) {
                    }
                }) {
            @Override
            protected Map<String, String> q() {
                // Add params
                Map<String, String> params = new HashMap<>();
                params.put("request", appSettings.getRequestKey());
                params.put("from", context.getPackageName());
                return params;
            }
        };
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Download img
        fetchImageList(BibleApp.getAppContext());
    return null;
    }

    public ArrayList<String> parseImageNames(Context context, String content) {
        ArrayList<String> imageArray = new ArrayList<>();
        String statsData = "";// default value

        try {
            JSONObject jsonObj = new JSONObject(content);
            // Only the "img" field is read; invalid or empty JSON leaves the list empty.
            if (jsonObj.length() != 0) {
                try {
                    statsData = String.valueOf(jsonObj.get("img"));
                } catch (JSONException exc) {
                    logger.logEvent(context, "Save img", "Parse json img", "Error: " + exc);
                    exc.printStackTrace();
                }
            }
        } catch (JSONException exc) {
            logger.logEvent(context, "Save img", "Parse json img", "Error: " + exc);
            exc.printStackTrace();
        }
        // Collect the listed images that are not saved yet
        if (statsData != null && !statsData.equals("")) {
            String[] explodeImageArray = statsData.split(",");
            if (explodeImageArray.length > 0) {
                for (String explodeImage : explodeImageArray) {
                    // Names are prefixed "img_", so "7" becomes "img_7", and only images not yet
                    // stored are listed.
                    String localName = "img_" + explodeImage;
                    // If file not saved yet
                    if (!appSettings.hasImage(context, localName)
                            && !appSettings.fileExists(context, localName + ".jpg")
                            && !appSettings.fileExists(context, localName + ".nomedia")) {
                        imageArray.add(localName);
                    }
                }
            }
        }

        return imageArray;
    }
}
