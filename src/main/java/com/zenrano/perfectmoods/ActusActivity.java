/*
 * Shows a news feed as a scrolling list with pull-to-refresh and load-more paging. init builds a
 * JSON API URL from the app id, the Base64-encoded feed URL and a key, then starts
 * LoadFeedFromInternetTask. That task downloads the body in the background, and onPostExecute
 * parses it with Gson, replacing the list for a first-page load or appending for a paged one. The
 * articles list is the same instance the ItemAdapter displays, and currentPage and totalItems,
 * updated only in onPostExecute, decide whether and which page the scroll listener requests next.
 * Tapping a row opens the detail activity with the item and header settings.
 */
package com.zenrano.perfectmoods;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.DateUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.ion.Ion;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Map;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_actus)
public class ActusActivity extends BaseOtherActivity {

    @Extra
    protected String titre;

    @Extra
    protected int idonglet;

    @Extra
    protected String headerColor;

    @Extra
    protected String headerTextColor;

    @ViewById
    ListView liste;

    @Extra
    protected String partage;

    @Extra
    protected String urlFlux;

    @Extra
    protected String rssContenu;

    @ViewById
    SwipeRefreshLayout swipeContainer;

    /**
     * Shared with ItemAdapter as its backing list, so mutating it here changes what the ListView
     * shows once notifyDataSetChanged runs.
     */
    private ArrayList<Map<String, Object>> articles;
    private ItemAdapter articlesAdapter;
    /**
     * currentPage is the next page to request; totalItems is the server's total count and stays 0
     * until the first response arrives.
     */
    private int currentPage, totalItems;

    @Override
    protected void init() {
        super.initHeader(headerColor, headerTextColor, titre,false);
        currentItem = idonglet;

        int layout = R.layout.actus_item_image;
        articles = new ArrayList<>();
        articlesAdapter = new ItemAdapter(this, layout, articles);
        // This only covers the adapter's own add/clear calls; onPostExecute edits the list
        // directly, so it still calls notifyDataSetChanged itself.
        articlesAdapter.setNotifyOnChange(true);
        liste.setAdapter(articlesAdapter);

        final String idapplications = getString(R.string.APP_ID);
        currentPage = 1;
        totalItems = 0;
        // NO_WRAP keeps the Base64 feed URL on one line so it fits in a single path segment; this
        // URL has no page parameter, which marks it as a first-page load.
        final String urlJson = String.format("%s/app/%s/rss/%s?key=%s", getString(R.string.API_URL), idapplications, Base64.encodeToString(urlFlux.getBytes(), Base64.NO_WRAP).trim(), getString(R.string.APIKEY_MOBILE));

        new LoadFeedFromInternetTask(urlJson).execute();

        // A refresh reuses the first-page URL, so onPostExecute clears the list and resets paging.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new LoadFeedFromInternetTask(urlJson).execute();
            }
        });

        liste.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // With totalItems 0 (nothing loaded yet) or every item already present, e.g. 25 of
                // 25, no further page is fetched.
                if(totalItems <= articles.size()) {
                    return;
                }
                // Fires when the last row is on screen: first visible 15 plus 5 visible equals 20
                // rows in total; after the first load currentPage is 2, so page=2 is requested.
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                    final String urlJsonMore = String.format("%s/app/%s/rss/%s?key=%s&page=%d", getString(R.string.API_URL), idapplications, Base64.encodeToString(urlFlux.getBytes(), Base64.NO_WRAP).trim(), getString(R.string.APIKEY_MOBILE), currentPage);
                    // The refresh spinner doubles as a busy flag, because onScroll keeps firing
                    // while the user stays at the bottom.
                    if(!swipeContainer.isRefreshing()){
                        showDialog();
                        new LoadFeedFromInternetTask(urlJsonMore).execute();
                    }
                }
            }
        });
    }

    @UiThread
    protected void showDialog() {
        swipeContainer.setRefreshing(true);
    }

    @UiThread
    protected void hideDialog() {
        swipeContainer.setRefreshing(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the spinner so it is not left running after the activity leaves the foreground.
        hideDialog();
    }

    @Override
    protected void shareOnFacebook() {

    }

    /**
     * Renders each feed map as a row and acts as the click listener for every row, finding the
     * tapped item through the row's ViewHolder.
     */
    private class ItemAdapter extends ArrayAdapter<Map<String, Object>> implements View.OnClickListener {
        private final ArrayList<Map<String, Object>> articles;
        private final int textViewLayoutId;

        Typeface helveticaBold, helvetica;

        public ItemAdapter(Context context, int textViewResourceId, ArrayList<Map<String, Object>> objects) {
            super(context, textViewResourceId, objects);
            this.articles = objects;
            this.textViewLayoutId = textViewResourceId;
            helveticaBold = Typeface.createFromAsset(getAssets(), "fonts/helvetica-neue-bold.ttf");
            helvetica = Typeface.createFromAsset(getAssets(), "fonts/helvetica-neue.otf");
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // rows are never recycled: the first row may use a different layout
            View row = null;
            ViewHolder holder;
            Typeface currentTF = helveticaBold;

            Map<String, Object> item = articles.get(position);

            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                holder = new ViewHolder();
                int currentLayoutId = this.textViewLayoutId;
                // The special first-row layout is used only when the top article has an image,
                // video or audio entry; that row also gets the regular, not bold, typeface for its
                // title.
                if(position == 0 && ((item.get("image") != null) || (item.get("video") != null) || (item.get("audio") != null)))
                {
                    currentLayoutId = R.layout.actus_item_first;
                    currentTF = helvetica;
                    // The first-row layout has no date view, so a detached TextView receives the
                    // relative date; it is never shown, but onClick still reads it for the detail
                    // screen.
                    holder.date = new TextView(ActusActivity.this);
                    row = inflater.inflate(currentLayoutId, null);
                } else {
                    row = inflater.inflate(currentLayoutId, null);
                    holder.date = (TextView) row.findViewById(R.id.date);
                }
                holder.titre = (TextView) row.findViewById(R.id.titre);
                holder.photo = (ImageView) row.findViewById(R.id.photo);

                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            // Every row shares this adapter as listener; the ViewHolder tag carries the position
            // onClick needs.
            row.setOnClickListener(this);

            holder.titre.setText(item.get("title").toString());
            holder.titre.setTypeface(currentTF);

            // Ion loads the remote image with the default picture as placeholder; without an image
            // a default icon is chosen, the video one winning when both video and audio are
            // present.
            if(item.get("image") != null) {
                String imageUri = item.get("image").toString();
                Ion.with(holder.photo).centerCrop().placeholder(getResources().getDrawable(R.drawable.rss_default)).load(imageUri);
            } else {
                holder.photo.setImageDrawable(getResources().getDrawable(R.drawable.rss_default));
                if(item.get("video") != null){
                    holder.photo.setImageDrawable(getResources().getDrawable(R.drawable.rss_default_video));
                } else if (item.get("audio") != null){
                    holder.photo.setImageDrawable(getResources().getDrawable(R.drawable.rss_default_audio));
                }
            }

            if(item.get("date") != null) {
                String dateStr = item.get("date").toString();
                // The Z pattern expects a numeric offset such as +0200 after the seconds; a date
                // that does not parse only logs a stack trace and leaves the date text as the
                // layout had it.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                try {
                    long beforeTime =  sdf.parse(dateStr).getTime();
                    long nowTime = System.currentTimeMillis();
                    // Relative text has minute resolution, so an article 90 seconds old reads as
                    // one minute ago.
                    CharSequence dateDiff = DateUtils.getRelativeTimeSpanString(beforeTime, nowTime, DateUtils.MINUTE_IN_MILLIS);
                    holder.date.setText(dateDiff);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            holder.position = position;
            return row;
        }

        @Override
        public int getCount() {
            return articles.size();
        }

        @Override
        public Map<String, Object> getItem(int pos) {
            return articles.get(pos);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public void onClick(View view) {
            Integer position = ((ViewHolder) view.getTag()).position;
            if(position != null) {
                // Looks up the item by the stored position and passes it, its displayed relative
                // date and the header and sharing settings on to ActusDetailsActivity_.
                Map<String, Object> rss_item = articlesAdapter.getItem(position);
                Intent intent = new Intent(getBaseContext(), ActusDetailsActivity_.class);
                intent.putExtra("item", (Serializable) rss_item);
                intent.putExtra("dateFormatted", String.valueOf(((ViewHolder) view.getTag()).date.getText()));
                intent.putExtra("partage", partage);
                intent.putExtra("rssContenu", rssContenu);
                intent.putExtra("headerColor", headerColor);
                intent.putExtra("headerTextColor", headerTextColor);
                intent.putExtra("headerText", titre);

                startActivity(intent);
            }
        }
    }

    /**
     * Caches a row's views and its list position so onClick can locate the matching article.
     */
    static class ViewHolder {
        TextView date;
        TextView titre;
        ImageView photo;
        int position;
    }

    /**
     * Loads one page of the feed; the URL given to the constructor decides in onPostExecute
     * whether the result replaces or extends the list.
     */
    public class LoadFeedFromInternetTask extends AsyncTask<Void,Void,Void> {
        private String url;
        private String contentRSS;

        public LoadFeedFromInternetTask(String url)
        {
            this.url = url;
            contentRSS = null;
        }

        /**
         * On any failure contentRSS stays null, so onPostExecute does nothing and only the spinner
         * is stopped here.
         */
        protected Void doInBackground(Void... unused) {
            try {
                // create a URLConnection object for a URL
                URL url = new URL(this.url);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                InputStream is = urlConnection.getInputStream();
                String result = "";
                try {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
                    String line;

                    while((line = bufferedReader.readLine()) != null)
                    {
                        result = result + line;
                    }
                } finally {
                    // Closing in finally releases the stream even when reading fails partway.
                    is.close();
                }

                contentRSS = result;
            } catch (Exception e) {
                // error
                hideDialog();
            }

            return null;
        }

        protected void onPreExecute() {
            showDialog();
        }

        protected void onPostExecute(Void unused) {
            if(contentRSS != null) {

                // Gson maps untyped JSON numbers to Double, so a total of 25 arrives as 25.0; it
                // is parsed through its string form and rounded back to 25.
                Type collectionType = new TypeToken<Map<String, Object>>(){}.getType();

                Map<String,Object> mapRSS = new Gson().fromJson(contentRSS, collectionType);
                // Gson builds untyped JSON arrays as ArrayList, which makes this cast match the
                // "data" array.
                ArrayList<Map<String, Object>> dataRSS = (ArrayList<Map<String, Object>>) mapRSS.get("data");
                final float totalJson = Float.parseFloat(mapRSS.get("total").toString());
                totalItems = Math.round(totalJson);


                // Copying before clear matters because articles is the very list being cleared;
                // for a paged load the old items are re-added ahead of the new page.
                ArrayList<Map<String, Object>> current = new ArrayList<>(articles);

                articles.clear();
                // A URL with a page parameter comes from the scroll listener and appends; any
                // other load is a first page or refresh and restarts paging at 1.
                if(url.contains("&page=")){
                    articles.addAll(current);
                } else {
                    currentPage = 1;
                }
                articles.addAll(dataRSS);
                // Trace: a first load leaves currentPage at 2, the next scroll fetches page=2 and
                // leaves 3, and a refresh resets it to 1 and then back to 2.
                currentPage++;

                // Needed since the list was changed directly rather than through the adapter, and
                // only then is the spinner stopped.
                articlesAdapter.notifyDataSetChanged();
                hideDialog();
            }
        }
    }
}
