/*
 * Supplies images to Html text and to single ImageViews by downloading them over HTTP and caching
 * the decoded drawables in a map shared by all instances. getDrawable resolves relative sources
 * against Lv.uri and returns a cached drawable if there is one. Otherwise it returns an empty
 * UrlDrawable placeholder while an ImageGetterAsyncTask downloads the image. When the task
 * finishes on the UI thread, it fills the placeholder and calls redraw so that the owning TextView
 * or ImageView shows the result.
 */
package utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.callenor.lv.Lv;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class UrlImageParser implements Html.ImageGetter {

    /**
     * Keyed by absolute URL; static, so every parser in the process shares it, and nothing here
     * ever removes an entry.
     */
    public static final Map<String, Drawable> mDrawableCache = Collections.synchronizedMap(new HashMap<String, Drawable>());
    View container = null;
    
    Context c;
    
    public UrlImageParser(View t, Context c) {
        this.c = c;
        this.container = t;
    };
    
    /**
     * On a cache miss the ImageView first gets the empty placeholder, then onPostExecute calls
     * redraw again with the downloaded drawable.
     */
    public void LoadImage ( String imageUrl ) {
        Drawable result = getDrawable( imageUrl );
        this.redraw(result);
    };
    
    public void redraw(Drawable result) {
        if ( this.container instanceof TextView) {
            TextView t = (TextView)this.container;
            // Setting the same text again makes the TextView lay out anew, so image spans holding
            // a placeholder pick up its new bounds.
            t.invalidate();
            t.setText(t.getText());
        }
        if ( this.container instanceof ImageView) {
            ImageView image = (ImageView)this.container;
            image.setImageDrawable(result);
        }
    };

    @Override
    public Drawable getDrawable(String source) {

        // A source that does not start with http or https and :// is prefixed with Lv.uri; that
        // full string is both the cache key and the download URL, so the lookup here matches the
        // store in fetchDrawable.
        if ( ! Lv.test(source,"^https?\\:\\/\\/.+")) source = Lv.uri+source;

        Drawable working = UrlImageParser.cache(source);
        UrlDrawable urlDrawable = new UrlDrawable();

        if ( working == null ) {
            ImageGetterAsyncTask asyncTask = new ImageGetterAsyncTask( urlDrawable);
            asyncTask.execute( source );
            working = urlDrawable;
        }

        return working;
    }
    
    /**
     * The first drawable stored wins; a later download for the same key does not replace it.
     */
    private static void cache(String key, Drawable d) {
        if ( ! mDrawableCache.containsKey(key) ) mDrawableCache.put(key, d);
    };
    
    private static Drawable cache(String key) {
        if ( mDrawableCache.containsKey(key) ) {
            return mDrawableCache.get(key);
        } else {
            return null;
        }
    };
    
    public class UrlDrawable extends BitmapDrawable {
        
        /**
         * Null until the download completes; until then draw paints nothing and the placeholder
         * keeps the empty default bounds, so it takes no space in text.
         */
        protected Drawable drawable;

        @Override
        public void draw(Canvas canvas) {
            if(drawable != null) {
                drawable.draw(canvas);
            }
        }
        
    };
    
    public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {
        UrlDrawable urlDrawable;
        
        public ImageGetterAsyncTask(UrlDrawable d) {
            this.urlDrawable = d;
        }

        @Override
        protected Drawable doInBackground(String... params) {
            
            String source = params[0];
            // Runs off the UI thread; only onPostExecute touches views.
            return fetchDrawable(source);
        }

        @Override
        protected void onPostExecute(Drawable result) {

            // set the correct bound according to the result from HTTP call
            if ( result != null) {
                // The bounds follow the intrinsic size, which fetchDrawable has already scaled
                // through the bitmap density.
                this.urlDrawable.setBounds(0, 0, result.getIntrinsicWidth(), result.getIntrinsicHeight());
            }

            // change the reference of the current drawable to the result from the HTTP call
            this.urlDrawable.drawable = result;
            
            if ( result != null) {
            
                // redraw the image by invalidating the container
                UrlImageParser.this.redraw(result);
                
            } else {
                // On failure the placeholder stays empty and the container is not redrawn.
                Lv.error("result is null");
            }

        }

        /***
         * Get the Drawable from URL
         */
        public Drawable fetchDrawable(String urlString) {

            Drawable drawable = null;
            try {
                InputStream is = fetch(urlString);
                Bitmap bmp = BitmapFactory.decodeStream(is);
                is.close();
                
                DisplayMetrics dm = c.getResources().getDisplayMetrics();
                // Marking the bitmap at a third of the screen density makes BitmapDrawable scale
                // it up about threefold: at 480 dpi the density becomes 160, so a 100-pixel-wide
                // image reports an intrinsic width of 300.
                bmp.setDensity(dm.densityDpi / 3 );
                drawable = new BitmapDrawable(c.getResources(), bmp);
                
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                UrlImageParser.cache(urlString, drawable);
            } catch (Exception e) {
                Lv.error("Error get image: "+urlString);
                Lv.error(e.getMessage());
                return null;
            }
            return drawable;
        }

        private InputStream fetch(String urlString) throws MalformedURLException, IOException {
            // A new client serves each image; the body stream is returned whatever the status, and
            // fetchDrawable closes it after decoding.
            DefaultHttpClient  httpClient = new DefaultHttpClient();
            HttpGet request = new HttpGet(urlString);
            HttpResponse response = httpClient.execute(request);
            
            return response.getEntity().getContent();
        }

    }
}
