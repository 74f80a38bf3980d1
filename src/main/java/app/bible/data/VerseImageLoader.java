/*
 * Fetches a list of image names from a remote endpoint and saves up to two of them as private app
 * files. doInBackground calls fetchImageList, which POSTs the request key and package name. The
 * reply is re-encoded, and parseImageNames turns it into img_-prefixed names that are not yet
 * stored. queueImageDownloads then requests the first two as JPEGs. Each downloaded bitmap goes
 * through saveImage, which writes it under its URL file name with jpg replaced by nomedia. Errors
 * are logged through Analytics or dropped.
 */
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

import study.kjv.bible.ChewethAnothe;
import study.kjv.bible.R;
import study.kjv.bible.castethgladnes.MembersGardens;
import study.kjv.bible.mirtheating.AppHelper;
import study.kjv.bible.mirtheating.Analytics;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

/**
 * Class for downloading and saving img from website
 */
public class VerseImageLoader extends AsyncTask<Void, Void, Void> {
    /**************
     * Constructor
     *************/
    public VerseImageLoader(MembersGardens activity) {
        //noinspection UnusedAssignment
        WeakReference<MembersGardens> ref = new WeakReference<>(activity);
    }

    /**
     * Shared helper used for the file checks, the network state, the request key and random
     * numbers.
     */
    private final AppHelper appSettings = AppHelper.INSTANCE;
    private final Analytics logger = Analytics.INSTANCE;

    /**************************************************
     * Compress and save to internal memory bitmap image
     *************************************************/
    private void saveImage(Context context, Bitmap bitmap, String imageName) {
        // Every "jpg" in the name becomes "nomedia", so "img_a.jpg" is stored as "img_a.nomedia".
        // An empty name gets a generated one made of the package name, a dash, a random number and
        // ".nomedia".
        String localName = imageName.replace("jpg", "nomedia");
        if (localName.equals("")) {
            localName = context.getPackageName() + "-" + AppHelper.INSTANCE.randomInt(1, 10000) + ".nomedia";
        }
        // If file not saved yet
        if (!appSettings.hasImage(context, localName)
                && !appSettings.fileExists(context, localName + ".jpg")
                && !appSettings.fileExists(context, localName + ".nomedia")) {
            // The write is skipped when the name, or that name plus .jpg or .nomedia, already
            // exists. Any write error is logged to Analytics and stderr instead of being thrown.
            try {
                // The file goes to the app's private storage, and the bitmap is written as JPEG at
                // quality 85 before the stream is closed.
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
        // Nothing is requested while AppHelper reports the device offline.
        if (appSettings.isOnline(context)) {
            String imageListUrl = context.getResources().getString(R.string.nchainsDarknes) + "push/img/";
            Request<String> stringRequest = new StringRequest(Request.Method.POST, imageListUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                // Encoding as ISO-8859-1 and then decoding as UTF-8 reads each
                                // character as one byte of UTF-8, so a reply read as "Ã©" becomes
                                // "é". Characters outside ISO-8859-1 turn into "?".
                                String response_ = URLEncoder.encode(response, "iso8859-1");
                                response_ = URLDecoder.decode(response_, "UTF-8");
                                ArrayList<String> imageArray = parseImageNames(context, response_);
                                queueImageDownloads(context, imageArray);
                            } catch (UnsupportedEncodingException exc) {
                                logger.logEvent(context, "Save img", "Find img", "Error: " + exc);
                                exc.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    // Add params
                    Map<String, String> params = new HashMap<>();
                    // The POST body carries the request key from AppHelper and this app's package
                    // name.
                    params.put("request", appSettings.getRequestKey());
                    params.put("from", context.getPackageName());
                    return params;
                }
            };
            // Add the request to the queue
            stringRequest.setTag(this);
            // A new Volley queue, with its own worker threads, is built on each call.
            Volley.newRequestQueue(context).add(stringRequest);
        }
    }

    private void queueImageDownloads(final Context context, ArrayList<String> imageArray) {
        if (appSettings.isOnline(context)) {
            RequestQueue requestQueue = Volley.newRequestQueue(context);
            // limit counts queued requests starting from 1, so only the first two non-empty names
            // are fetched. For "", img_a, img_b, img_c that is img_a and img_b.
            int limit = 1;
            for (String image : imageArray) {
                if (image != null && !image.equals("")) {
                    if (limit <= 2) {
                        Request request = createImageRequest(context,
                                context.getResources().getString(R.string.nchainsDarknes) + "push/img/" + image + ".jpg");
                        request.setTag(this);
                        requestQueue.add(request);
                        limit++;
                    }
                }
            }
        }
    }

    private ImageRequest createImageRequest(final Context context, final String imageUrl) {
        // Volley scales the bitmap down to fit within 1080 by 1080 and decodes it as RGB_565, two
        // bytes per pixel with no alpha.
        return new ImageRequest(imageUrl,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        String directory_name = context.getResources().getString(R.string.fvisioForehea);
                        // Takes the text after the last slash, so .../push/img/img_a.jpg yields
                        // img_a.jpg, which saveImage stores as img_a.nomedia.
                        String localName = imageUrl.substring(imageUrl.lastIndexOf('/') + 1);
                        saveImage(context, response, localName);
                    }
                }, 1080, 1080, null,
                Bitmap.Config.RGB_565,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Add params
                Map<String, String> params = new HashMap<>();
                params.put("request", appSettings.getRequestKey());
                params.put("from", context.getPackageName());
                return params;
            }
        };
    }

    /**
     * Only queues the list request. Volley does the network work on its own threads and delivers
     * replies on the main thread, so parsing and saving run there after this returns.
     */
    @Override
    protected Void doInBackground(Void... voids) {
        // Download img
        fetchImageList(ChewethAnothe.getAppContext());
    return null;
    }

    public ArrayList<String> parseImageNames(Context context, String content) {
        ArrayList<String> imageArray = new ArrayList<>();
        String imageList = "";// default value

        try {
            JSONObject jsonObj = new JSONObject(content);
            // An empty object leaves imageList as "", and a missing img key is logged; both cases
            // give an empty result.
            if (jsonObj.length() != 0) {
                try {
                    imageList = String.valueOf(jsonObj.get("img"));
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
        if (imageList != null && !imageList.equals("")) {
            // A value like "a,b" yields the candidates img_a and img_b. Entries are not trimmed.
            String[] explodeImageArray = imageList.split(",");
            if (explodeImageArray.length > 0) {
                for (String explodeImage : explodeImageArray) {
                    // Each entry gets the img_ prefix and is kept only when neither the name nor
                    // the name plus .jpg or .nomedia is already stored, matching saveImage's
                    // check.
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
