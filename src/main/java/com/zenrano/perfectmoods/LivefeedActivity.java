/*
 * Shows a scrolling live feed read from a JSON API whose base URL comes from the urlSiteRadio
 * config property, fetched at once, then every 20 seconds by a timer and on each swipe-to-refresh.
 * LoadFeedFromInternetTask asks only for entries from lastId on, and its onPostExecute puts each
 * non-empty batch at the top of ItemAdapter and moves lastId forward. ItemAdapter builds one row
 * layout for each entry type: perso, facebook, tweet, resultat, and a content layout for any other
 * type. Taps on a row open the photo, video or content screens, open the poll form
 * (showSondageForm, then postVote), or pick a share target. A share first stores the row's entry
 * in itemToShare, which shareOnFacebook, shareOnTwitter, shareOnMail and getShareText then read.
 * init creates the adapter and the timer, and onDestroy cancels the timer.
 */
package com.zenrano.perfectmoods;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;

@EActivity(R.layout.activity_livefeed)
public class LivefeedActivity extends BaseOtherActivity {

	/**
	 * Built in init only after FacebookSdk.sdkInitialize; shareOnFacebook shows link content
	 * through it.
	 */
	ShareDialog shareDialog;

	@ViewById
	protected ListView liste;

	@ViewById
	SwipeRefreshLayout swipeContainer;

	@SystemService
	protected LayoutInflater layoutInflaterService;

	/**
	 * The header colours and title style this screen, and openContenu passes them on so the
	 * content screen looks the same.
	 */
	@Extra
	protected String headerColor;

	@Extra
	protected String headerTextColor;

	@Extra
	protected String titre;

	/**
	 * Copied into the base class's currentItem during init.
	 */
	@Extra
	protected int idonglet;

	private ItemAdapter itemsAdapter;

	/**
	 * Id of the first entry in the latest non-empty batch. null makes the request ask for the
	 * whole list. Otherwise it is sent as "/idstart/<id>" so the server can send only what comes
	 * after it.
	 */
	private String lastId;

	/**
	 * Set by a row's share button before the share chooser appears; the share methods read it
	 * without a null check, so they must only run after a tap has set it.
	 */
	private LivefeedItem itemToShare;

	/**
	 * Created as a daemon timer (the true argument) so its thread does not keep the process alive;
	 * it is cancelled in onDestroy.
	 */
	private Timer refreshTimer;

	/**
	 * The order matters. The adapter must be attached before the timer is scheduled, because the
	 * first tick fires with no delay and its onPostExecute writes into itemsAdapter.
	 */
	@Override
	protected void init() {
		super.initHeader(headerColor, headerTextColor, titre, false);
		super.currentItem = idonglet;
		this.lastId = null;
		this.itemToShare = null;

		// A swipe runs the same incremental fetch as the timer, so it also asks only for entries
		// after lastId.
		swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				refreshLiveFeed();
			}
		});

		// The swipe spinner stands in for a loading dialog; it keeps turning until the first
		// fetch's onPostExecute calls hideDialog.
		showDialog();

		this.itemsAdapter = new ItemAdapter();
		liste.setAdapter(itemsAdapter);

		refreshTimer = new Timer(true);
		// Fixed rate, one period of 20000 ms (20 s); each tick starts a new fetch task.
		refreshTimer.scheduleAtFixedRate(refreshLivefeedTask, 0, 20000);

		// The SDK is initialised before the ShareDialog is built from this activity.
		FacebookSdk.sdkInitialize(getApplicationContext());
		shareDialog = new ShareDialog(this);
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops future ticks, so no fetch is started for a destroyed activity; a fetch
		// already running still completes.
		refreshTimer.cancel();
		super.onDestroy();
	}

	@UiThread
	protected void showDialog() {
		swipeContainer.setRefreshing(true);
	}

	@UiThread
	protected void hideDialog() {
		swipeContainer.setRefreshing(false);
	}

	/**
	 * Opens the full-screen photo viewer and passes the URL as the "imagelink" extra.
	 */
	private void openPhoto(String link) {
		Intent nextIntent = new Intent(getBaseContext(), PhotoActivity_.class);
		nextIntent.putExtra("imagelink", link);
		startActivity(nextIntent);
	}

	private void openContenu(String link) {
		Intent facebookIntent = new Intent(getBaseContext(), ContenuActivity_.class);
		facebookIntent.putExtra("link", link);
		facebookIntent.putExtra("headerColor", headerColor);
		facebookIntent.putExtra("headerTextColor", headerTextColor);
		facebookIntent.putExtra("titre", titre);
		startActivity(facebookIntent);
	}

	/**
	 * Passes the given string unchanged as the "idyoutube" extra; in the perso row the string
	 * comes from the entry's urlyoutube field.
	 */
	private void openVideo(String idyoutube) {
		Intent nextIntent = new Intent(getBaseContext(), VideoActivity_.class);
		nextIntent.putExtra("idyoutube", idyoutube);
		startActivity(nextIntent);
	}

	@UiThread
	protected void refreshLiveFeed() {
		new LoadFeedFromInternetTask().execute();
	}

	/**
	 * Runs on the Timer's own thread, so it only hands the work to refreshLiveFeed.
	 */
	private final TimerTask refreshLivefeedTask = new TimerTask() {
		@Override
		public void run() {
			refreshLiveFeed();
		}
	};


	/**
	 * Asynctask qui récupère les éléments du livefeed
	 */
	private class LoadFeedFromInternetTask extends AsyncTask<Void, Void, Void> {
		/**
		 * One list per task. It is cleared in onPreExecute, filled on the background thread, and
		 * read in onPostExecute once the background work has finished.
		 */
		private List<LivefeedItem> itemslocal = new ArrayList<LivefeedItem>();;

		/**
		 * Builds the URL, reads the whole response, parses it, and turns each result object into a
		 * LivefeedItem. Any exception (network, bad JSON, missing "code" or "results") ends the
		 * method quietly, and the entries added before the failure are still delivered to
		 * onPostExecute.
		 */
		protected Void doInBackground(Void... params) {

			AppConfig appConfig = AppConfig.getInstance(LivefeedActivity.this);
			@SuppressWarnings("unchecked")
			String urlSiteRadio = (String) appConfig.properties.get("urlSiteRadio");

			try {
				// With lastId "42" the path ends in ".../apikey/YOUR_API_KEY/idstart/42".
				String finalURL = urlSiteRadio + "/api/livefeed/list/apikey/YOUR_API_KEY";

				if (lastId != null) {
					finalURL += "/idstart/" + lastId;
				}
				// Recupere les donnees
				HttpURLConnection ucon = (HttpURLConnection) new URL(finalURL)
						.openConnection();

				// readLine drops line endings, so the lines are joined with nothing between them;
				// JSON does not need newlines, so the parse result is unchanged.
				String resultJSON = "";
				try {
					InputStream is = ucon.getInputStream();

					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is));

					String line = null;
					while ((line = reader.readLine()) != null) {
						resultJSON += line;
					}

					is.close();
				} finally {
					// Inside finally, so the connection is released even when reading throws.
					ucon.disconnect();
				}

				// Analyse JSON
				JSONObject jObject = new JSONObject(resultJSON);
				if (jObject != null) {
					String code = jObject.getString("code");
					// Any code other than "success" adds no entries, so onPostExecute changes
					// nothing except hiding the spinner.
					if (code.equals("success")) {

						JSONArray livefeeditems = jObject.getJSONArray("results");
						for (int i = 0; i < livefeeditems.length(); i++) {
							JSONObject itemobj = (JSONObject) livefeeditems.get(i);
							if (itemobj != null) {
								// The 28 constructor arguments are positional and must stay in
								// this order. A missing key gives Java null, and a key present
								// with a JSON null gives the text "null" from getString, which is
								// why later code also tests for "null".
								itemslocal.add(new LivefeedItem(
										itemobj.has("idlivefeeds") ? itemobj.getString("idlivefeeds") : null,
										itemobj.has("date_publication") ? itemobj.getString("date_publication") : null,
										itemobj.has("message") ? itemobj.getString("message") : null,
										itemobj.has("auteur") ? itemobj.getString("auteur") : null,
										itemobj.has("urlyoutube") ? itemobj.getString("urlyoutube") : null,
										itemobj.has("idyoutube") ? itemobj.getString("idyoutube") : null,
										itemobj.has("type") ? itemobj.getString("type") : null,
										itemobj.has("auteur_nom") ? itemobj.getString("auteur_nom") : null,
										itemobj.has("auteur_photo") ? itemobj.getString("auteur_photo") : null,
										itemobj.has("photo") ? itemobj.getString("photo") : null,
										itemobj.has("photo_width") ? itemobj.getString("photo_width") : null,
										itemobj.has("photo_height") ? itemobj.getString("photo_height") : null,
										itemobj.has("type_perso") ? itemobj.getString("type_perso") : null,
										itemobj.has("question") ? itemobj.getString("question") : null,
										itemobj.has("sondageactif") ? itemobj.getString("sondageactif") : null,
										itemobj.has("reponse1") ? itemobj.getString("reponse1") : null,
										itemobj.has("reponse2") ? itemobj.getString("reponse2") : null,
										itemobj.has("reponse3") ? itemobj.getString("reponse3") : null,
										itemobj.has("reponse4") ? itemobj.getString("reponse4") : null,
										itemobj.has("reponse5") ? itemobj.getString("reponse5") : null,
										itemobj.has("resultat1") ? itemobj.getString("resultat1") : null,
										itemobj.has("resultat2") ? itemobj.getString("resultat2") : null,
										itemobj.has("resultat3") ? itemobj.getString("resultat3") : null,
										itemobj.has("resultat4") ? itemobj.getString("resultat4") : null,
										itemobj.has("resultat5") ? itemobj.getString("resultat5") : null,
										itemobj.has("titre") ? itemobj.getString("titre") : null,
										itemobj.has("description") ? itemobj.getString("description") : null,
										itemobj.has("lien") ? itemobj.getString("lien") : null
										));
							}
						}
					}
				}

			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before doInBackground starts, so each run begins with an
			// empty list.
			itemslocal.clear();
		}

		/**
		 * An empty batch leaves the list and lastId as they were, so the next request repeats the
		 * same idstart.
		 */
		protected void onPostExecute(Void unused) {
			if (itemslocal.size() > 0) {
				// The batch goes to the top of the list in the order the server sent it, and its
				// first element's id becomes the new lastId.
				itemsAdapter.addItems(itemslocal);
				lastId = itemslocal.get(0).getIdlivefeeds();
				itemsAdapter.notifyDataSetChanged();
			}
			hideDialog();
		}
	}

	/**
	 * Parses "yyyy-MM-dd kk:mm:ss" as UTC (kk is the 1-24 hour) and returns a relative span with
	 * minute resolution, abbreviated, such as "5 min. ago". A null or unparsable date is caught
	 * and returns null.
	 */
	private CharSequence getRelativeTimeDisplayString(String datestr) {
		CharSequence resultstr = null;
		try {
		    DateFormat formatter;
		    formatter = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
		    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		    Date dateobj = formatter.parse(datestr);
		    long now = System.currentTimeMillis();
		    resultstr =  DateUtils.getRelativeTimeSpanString(dateobj.getTime(), now, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
		} catch(Exception e) {
		    
		}
        return resultstr;
	}

	/**
	 * Builds one radio button per answer, shown in a dialog pinned to the top of the window. The
	 * vote button starts postVote with the 0-based position of the checked button; the task turns
	 * it into a 1-based answer number and closes this dialog.
	 */
	private void showSondageForm(final String idlivefeeds,final String question,final ArrayList<String> reponses) 
	{
		View layout = layoutInflaterService.inflate(R.layout.dialog_sondage, null);

		final float d = getResources().getDisplayMetrics().density;

		final Button participer = (Button) layout.findViewById(R.id.envoyerVote);
		final Button cancel = (Button) layout.findViewById(R.id.cancelDedi);
		final TextView tvQuestion = (TextView) layout.findViewById(R.id.questionSondage);
		final RadioGroup listReponses = (RadioGroup) layout.findViewById(R.id.listReponses);

		for (int i = 0; i < reponses.size(); i++) {
			RadioButton rb = new RadioButton(this);
			// Labels are cut to 30 characters: a 45-character answer shows its first 30, and a
			// 12-character answer shows in full without an index error.
			int size=Math.min(30,reponses.get(i).length());
			rb.setText(reponses.get(i).substring(0,size));
			rb.setTextColor(Color.BLACK);
			RadioGroup.LayoutParams params_rb = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT,RadioGroup.LayoutParams.WRAP_CONTENT);
			// A negative bottom margin of 6 dp (-12 px when d = 2) pulls the buttons closer
			// together.
			int margin=(int)(-6 * d);
			params_rb.setMargins(0, 0, 0, margin);
			listReponses.addView(rb, params_rb);
			rb.setPadding((int)(8 * d), 0, 0, 0);
		}
		tvQuestion.setText(question);
		final Dialog dialogsondage = new Dialog(this);		
		dialogsondage.setContentView(layout);
		
		participer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id_selected=listReponses.getCheckedRadioButtonId();
				// getCheckedRadioButtonId returns -1 when nothing is checked, so a tap with no
				// choice does nothing.
				if(id_selected>0)
				{
					View rb =listReponses.findViewById(id_selected);
					// The child index follows the order of reponses, because the buttons were
					// added in that order.
					new postVote(idlivefeeds,listReponses.indexOfChild(rb),getApplicationContext(),dialogsondage).execute();
				}
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogsondage.dismiss();
			}
		});
		Window window = dialogsondage.getWindow();
		// The transparent window background lets the inflated layout supply the dialog's visible
		// frame.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.TOP;
		window.setAttributes(wlp);
		
		dialogsondage.show();
	}

	/**
	 * Queries the installed activities that match a text/plain intent, then tries the package
	 * prefixes in array order; the first prefix with a matching package wins, so the array order
	 * sets the preference. It returns the intent aimed at that package, or null when none matches.
	 */
	public Intent findTwitterClient() {
	    final String[] twitterApps = { 
	        // package
	        "com.twitter.android", 
	        "com.levelup.touiteur",
	        "com.twidroid", 
	        "com.handmark.tweetcaster", 
	        "com.thedeck.android" };

	    Intent tweetIntent = new Intent();
	    tweetIntent.setType("text/plain");
	    final PackageManager packageManager = getPackageManager();

	    List<ResolveInfo> list = packageManager.queryIntentActivities(
	            tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);

	    for (int i = 0; i < twitterApps.length; i++) {
	        for (ResolveInfo resolveInfo : list) {
	            String p = resolveInfo.activityInfo.packageName;
	            if (p != null && p.startsWith(twitterApps[i])) {
	                tweetIntent.setPackage(p);
	                return tweetIntent;
	            }
	        }
	    }
	    return null;
	}

	/**
	 * Does nothing when the share dialog cannot show link content. The link is the entry's lien
	 * or, failing that, the site's base URL; a photo and a title are added only when present.
	 */
	@Override
	protected void shareOnFacebook() {
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			AppConfig appConfig = AppConfig.getInstance(LivefeedActivity.this);
			String urlSiteRadio = (String) appConfig.properties.get("urlSiteRadio");

			String urlPourPartager = (itemToShare.getLien() != null) ? itemToShare.getLien() : urlSiteRadio;

			Uri uriPourPartager = Uri.parse(urlPourPartager);
			ShareLinkContent.Builder builder = new ShareLinkContent.Builder()
			.setContentUrl(uriPourPartager);

			if (itemToShare.getPhoto() != null)
			{
				builder.setImageUrl(Uri.parse(itemToShare.getPhoto()));
			}
			if (itemToShare.getTitre() != null) {
				builder.setContentTitle(itemToShare.getTitre());
			}

			shareDialog.show(builder.build());
		}
	}

	/**
	 * Joins the message, the poll question, and for type "resultat" the results separated by
	 * commas, stopping at the first missing or empty one. Message "Poll", question "Best?",
	 * resultat1 "A 60%", resultat2 "B 40%" and resultat3 null give "Poll - Best? - A 60%, B 40%".
	 */
	private String getShareText() {
		//Partage sur les differents medias
		String textToShare = itemToShare.getMessage();
		//Si c'est un sondage
		if (itemToShare.getQuestion() != null && itemToShare.getQuestion().length() > 0) {
			textToShare += " - " + itemToShare.getQuestion();
		}
		//Si c'est un résultat
		if (itemToShare.getType().equals("resultat") && itemToShare.getResultat1() != null  && itemToShare.getResultat1().length() > 0) {
			textToShare += " - "+itemToShare.getResultat1();
			if (itemToShare.getResultat2() != null  && itemToShare.getResultat2().length() > 0) {
				textToShare += ", "+itemToShare.getResultat2();
				if (itemToShare.getResultat3() != null  && itemToShare.getResultat3().length() > 0) {
					textToShare += ", "+itemToShare.getResultat3();
					if (itemToShare.getResultat4() != null  && itemToShare.getResultat4().length() > 0) {
						textToShare += ", "+itemToShare.getResultat4();
						if (itemToShare.getResultat5() != null  && itemToShare.getResultat5().length() > 0) {
							textToShare += ", "+itemToShare.getResultat5();
						}
					}
				}
			}
		}
		return textToShare;
	}

	/**
	 * The body is HTML: the share text, then one link chosen in order (a valid YouTube URL, a
	 * valid lien, or the site's /livefeeds page), then the photo URL unless a YouTube URL exists.
	 * Html.fromHtml turns each "<br />" into a line break. The subject fills on_android_app with
	 * the NomRadio config value and an empty second argument.
	 */
	private void shareOnMail() {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/html");
		AppConfig appConfig = AppConfig.getInstance(LivefeedActivity.this);
		String nomRadio = (String) appConfig.properties.get("NomRadio");
		String urlSiteRadio = (String) appConfig.properties.get("urlSiteRadio");

		String textToShare = getShareText();

		//Si c'est une Vidéo youtube
		if (itemToShare.getUrlyoutube() != null && URLUtil.isValidUrl(itemToShare.getUrlyoutube())) {
			textToShare += "<br /><br />" + itemToShare.getUrlyoutube();
		}
		//Si c'est un lien
		else if (itemToShare.getLien() != null && URLUtil.isValidUrl(itemToShare.getLien())) {
			textToShare += "<br /><br />" + itemToShare.getLien();
		}
		else {
			textToShare += "<br /><br />" + urlSiteRadio + "/livefeeds";
		}	
		//Si c'est une photo sauf si vidéo Youtube
		if (itemToShare.getPhoto() != null && itemToShare.getUrlyoutube() == null) {
			textToShare += "<br /><br />" + itemToShare.getPhoto();
		}
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format(getString(R.string.on_android_app),nomRadio,""));
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(textToShare));
		startActivity(Intent.createChooser(emailIntent, getString(R.string.send_mail)));
	}

	/**
	 * Adds at most one URL, chosen in this order: a valid YouTube URL, a valid lien, the photo
	 * URL. When no known client is found, only a toast is shown.
	 */
	private void shareOnTwitter() {
		Intent sharingIntent = findTwitterClient();
		if (sharingIntent != null) {
			String textToShare = getShareText();
			//Si c'est une Vidéo youtube
			if (itemToShare.getUrlyoutube() != null && URLUtil.isValidUrl(itemToShare.getUrlyoutube())) {
				textToShare += " " + itemToShare.getUrlyoutube();
			}
			//Si c'est un lien
			else if (itemToShare.getLien() != null && URLUtil.isValidUrl(itemToShare.getLien())) {
				textToShare += " " + itemToShare.getLien();
			}
			else if (itemToShare.getPhoto() != null) {
				textToShare += " " + itemToShare.getPhoto();
			}
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, textToShare);
			startActivity(sharingIntent);
		} else {
			Toast.makeText(this, getString(R.string.no_twitter), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Holds the views of one row. A new holder is filled on every getView call, and fields a row
	 * type does not use stay null.
	 */
	static class ViewHolder {
		TextView message;
		TextView auteur;
		RoundedImageView photo_auteur;
		TextView date;
		ImageView photo;
		LinearLayout sondage;
		Button bouton_participer_sondage;
		TextView question;
		Button lien;
		int position;

		//Contenu
		ImageView photo_contenu;
		TextView titre_contenu;
		TextView description_contenu;
		Button bouton_contenu;

		//Resultats sondage
		TextView resultats;

		ImageButton btn_share;

	}

	/**
	 * Makes a new 1x1 ARGB bitmap filled with one colour, used as the placeholder while
	 * UrlImageViewHelper loads an image; the ImageView scales it to its own size.
	 */
	private BitmapDrawable getPlaceHolder() {
		Rect tsrect = new Rect(0, 0, 1, 1);
		Bitmap ts = Bitmap.createBitmap(tsrect.width(), tsrect.height(), Bitmap.Config.ARGB_8888);
		Canvas tsCanvas = new Canvas(ts);
		int color = Color.parseColor("#f7f7f7");
		Paint paint = new Paint();
		paint.setColor(color);
		tsCanvas.drawRect(tsrect, paint);
		return new BitmapDrawable(getResources(), ts);
	}

	/**
	 * The photo's height once scaled to the screen width minus 93 dp, keeping its aspect ratio.
	 * The density cancels out: on a 1080 px screen with d = 3 the target width is 801 px, and a
	 * 400x300 photo gets 801*900/1200 = 600 px of height. Missing sizes become "0" so they can be
	 * parsed, and a zero width or height gives a height of 0 instead of dividing by zero.
	 */
	private int photoHeight(LivefeedItem item, int screenwidth, float d) {
		// The setters change the entry itself, so the stored "0" stays for any later row built
		// from the same entry.
		if (item.getPhoto_height() == null || item.getPhoto_height().equals("null")) {
			item.setPhoto_height("0");
		}
		if (item.getPhoto_width() == null || item.getPhoto_width().equals("null")) {
			item.setPhoto_width("0");
		}
		int withOrigine = (int) (Integer.parseInt(item.getPhoto_width()) * d);
		int heightOrigine = (int) (Integer.parseInt(item.getPhoto_height()) * d);
		if (withOrigine>0 && heightOrigine>0) {
			return ((screenwidth - (int) (93 * d)) * heightOrigine) / withOrigine;
		}
		return 0;
	}

	/**
	 * Keeps the entries with each newer batch in front of older ones. getView inflates a new row
	 * on every call and does not reuse convertView.
	 */
	private class ItemAdapter extends BaseAdapter implements View.OnClickListener {
		private List<LivefeedItem> articles = new ArrayList<LivefeedItem>();
		private LayoutInflater layoutInflater;
		private String nomRadio;
		
		/**
		 * ListView needs view types in 0..getViewTypeCount()-1, so these five values must stay 0
		 * to 4 to match the count of 5.
		 */
		private static final int TYPE_PERSO = 0;
		private static final int TYPE_CONTENU = 1;
		private static final int TYPE_FACEBOOK = 2;
		private static final int TYPE_TWITTER = 3;
		private static final int TYPE_RESULTAT = 4;

		@SuppressWarnings("deprecation")
		private ItemAdapter() {
			this.layoutInflater = (LayoutInflater) LivefeedActivity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			AppConfig appConfig = AppConfig.getInstance(LivefeedActivity.this);
			// Read from the "nomRadio" config key; getView shows it as the author when neither
			// author field is usable.
			this.nomRadio = (String) appConfig.properties.get("nomRadio");
		}

		/**
		 * Every type not listed here ("podcasts", "galeries", "videos", "agenda" and any new one)
		 * gets the content layout.
		 */
		@Override
		public int getItemViewType(int position) {
			LivefeedItem item = getItem(position);
			switch (item.getType()) {
			case "perso":
				return TYPE_PERSO;
			case "facebook":
				return TYPE_FACEBOOK;
			case "tweet":
				return TYPE_TWITTER;
			case "resultat":
				return TYPE_RESULTAT;
			default:
				return TYPE_CONTENU;
			}
		}

		public int getViewTypeCount() {
			return 5;
		}

		/**
		 * Inflates the layout for the entry's type, fills the parts specific to that type, then
		 * fills the header parts found by id in every layout (message, author, date, avatar, share
		 * button). Each of the five layouts must therefore contain those ids.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder = new ViewHolder();
			int type = getItemViewType(position);
			final LivefeedItem item = articles.get(position);

			boolean hasPhoto = false;

			// Density turns dp into pixels: a 10 dp margin is 30 px when d = 3.
			float d = getResources().getDisplayMetrics().density;

			Display display = getWindowManager().getDefaultDisplay();
			@SuppressWarnings("deprecation")
			Point size = new Point();
			// The screen width in pixels feeds photoHeight, which sizes each photo to span the
			// row.
			display.getSize(size);
			int screenwidth = size.x;

			switch (type) {
			case TYPE_CONTENU:
				convertView = layoutInflater.inflate(R.layout.livefeed_item_contenu, null);

				holder.photo_contenu = (ImageView) convertView.findViewById(R.id.photo_contenu);
				
				holder.titre_contenu = (TextView) convertView.findViewById(R.id.titre_contenu);
				holder.description_contenu = (TextView) convertView.findViewById(R.id.description_contenu);
				holder.bouton_contenu = (Button) convertView.findViewById(R.id.bouton_contenu);

				if (item.getPhoto() != null) {
					UrlImageViewHelper.setUrlDrawable(holder.photo_contenu, item.getPhoto(), getPlaceHolder());
				}
				holder.titre_contenu.setText(item.getTitre());
				// fromHtml(...).toString() strips the description's HTML and keeps plain text.
				holder.description_contenu.setText(Html.fromHtml(item.getDescription()).toString());
				// read_news is the default label; the branches below change it for four specific
				// content types.
				holder.bouton_contenu.setText(getString(R.string.read_news));
				if (item.getType().equals("podcasts"))
				{
					holder.bouton_contenu.setText(getString(R.string.listen_podcast));	
				}
				else if (item.getType().equals("galeries"))
				{
					holder.bouton_contenu.setText(getString(R.string.see_pictures));	
				}
				else if (item.getType().equals("videos"))
				{
					holder.bouton_contenu.setText(getString(R.string.watch_video));	
				}
				else if (item.getType().equals("agenda"))
				{
					holder.bouton_contenu.setText(getString(R.string.more_infos));	
				}

				final String lienContenu = item.getLien();

				holder.bouton_contenu.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						openContenu(lienContenu);
					}
				});
				break;
			case TYPE_PERSO:
				convertView = layoutInflater.inflate(R.layout.livefeed_item_perso,
						null);

				RelativeLayout elements = (RelativeLayout) convertView.findViewById(R.id.elements);

				holder.photo = (ImageView) convertView.findViewById(R.id.photo);

				// Perso photos get sized only when the width and height are present and neither the
				// text "null" nor empty. Otherwise the photo keeps its layout-defined state.
				if (item.getPhoto() != null && item.getPhoto_width() != null && item.getPhoto_height() != null && !item.getPhoto_width().equals("null") && !item.getPhoto_width().equals("") && !item.getPhoto_height().equals("null")  && !item.getPhoto_height().equals("")) {

					RelativeLayout.LayoutParams params5 = (RelativeLayout.LayoutParams) holder.photo.getLayoutParams();
					params5.setMargins(0, (int) (10 * d), 0, 0);

					// The height is set by hand so the row keeps the photo's aspect ratio before
					// the image has loaded.
					params5.height = photoHeight(item, screenwidth, d); // hauteur a cause de la largeur

					holder.photo.setVisibility(View.VISIBLE);

					final String urlPhoto = item.getPhoto();
					final String typePerso = item.getType_perso();
					final String idyoutube = item.getUrlyoutube();

					// The callback runs after the image has loaded. For a "video" entry it draws
					// the play button centred over a copy of the bitmap: over an 800x600 photo, a
					// 100x100 button lands at (350, 250).
					UrlImageViewHelper.setUrlDrawable(holder.photo,
							item.getPhoto(), getPlaceHolder(), new UrlImageViewCallback() {
						@Override
						public void onLoaded(ImageView imageView, Bitmap backgroundBitmap, String url, boolean loadedFromCache) {
							//Si c'est une video
							if (typePerso.equals("video") && backgroundBitmap != null) {

								Bitmap bitmapToDrawInTheCenter =
										BitmapFactory.decodeResource(getResources(), R.drawable.btn_play_video);

								Bitmap resultBitmap =
										Bitmap.createBitmap(
												backgroundBitmap.getWidth(),
												backgroundBitmap.getHeight(),
												backgroundBitmap.getConfig());

								Canvas canvas = new Canvas(resultBitmap);

								canvas.drawBitmap(backgroundBitmap, new Matrix(), null);

								canvas.drawBitmap(
										bitmapToDrawInTheCenter,
										(backgroundBitmap.getWidth() - bitmapToDrawInTheCenter.getWidth()) / 2,
										(backgroundBitmap.getHeight() - bitmapToDrawInTheCenter.getHeight()) / 2,
										new Paint());

								imageView.setImageBitmap(resultBitmap);
							}
						}
					});

					//ajout onClick sur la photo
					holder.photo.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							//Si c'est une photo
							if (typePerso.equals("photo")) {
								openPhoto(urlPhoto);
							}
							else {
								openVideo(idyoutube);
							}
						}
					});

					hasPhoto = true;
				}

				//Affichage du sondage
				if (item.getQuestion() != null) {

					// Inflated with elements as parent but not attached, so the layout's own
					// params are used until addView attaches it with params3.
					View view = layoutInflaterService.inflate(R.layout.livefeed_sondage,
							elements, false);

					RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					// The poll block goes below the photo when one was shown, and below the
					// message otherwise.
					if (hasPhoto) {
						params3.addRule(RelativeLayout.BELOW, R.id.photo);
					}
					else {
						params3.addRule(RelativeLayout.BELOW, R.id.message);
					}

					params3.setMargins(0, (int) (10 * d), 0, 0);

					elements.addView(view, params3);
					holder.sondage = (LinearLayout) view;

					holder.question = (TextView) view.findViewById(R.id.question);
					holder.bouton_participer_sondage = (Button) view.findViewById(R.id.bouton_participer_sondage);

					holder.question.setText(item.getQuestion());

					// Voting is enabled only when sondageactif is exactly "1"; any other value,
					// including null, shows a disabled "survey complete" button.
					if (!"1".equals(item.getSondageactif())) {
						holder.bouton_participer_sondage.setText(getString(R.string.survey_complete));
						holder.bouton_participer_sondage.setBackgroundColor(getResources().getColor(R.color.btn_sondage_inactif));
						holder.bouton_participer_sondage.setEnabled(false);
					}
					else {

						final String idsondage = item.getIdlivefeeds();

						final ArrayList<String> listReponses=new ArrayList<String>();
						final String qst=item.getQuestion();

						// reponse1 is always added; answers 2 to 5 are added only when non-null,
						// in order, so list position i becomes vote answer i+1.
						listReponses.add(item.getReponse1());
						if (item.getReponse2() != null) {
							listReponses.add(item.getReponse2());
						}
						if (item.getReponse3() != null) {
							listReponses.add(item.getReponse3());
						}
						if (item.getReponse4() != null) {
							listReponses.add(item.getReponse4());
						}
						if (item.getReponse5() != null) {
							listReponses.add(item.getReponse5());
						}
						holder.bouton_participer_sondage.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								showSondageForm(idsondage,qst,listReponses);
							}
						});
					}
				}
				break;
			case TYPE_FACEBOOK:
				convertView = layoutInflater.inflate(R.layout.livefeed_item_facebook,
						null);

				elements = (RelativeLayout) convertView.findViewById(R.id.elements);

				holder.photo = (ImageView) convertView.findViewById(R.id.photo);

				// Unlike perso rows, facebook, tweet and resultat rows size and show the photo
				// whenever a URL is present, with no check on width or height.
				if (item.getPhoto() != null) {

					RelativeLayout.LayoutParams params5 = (RelativeLayout.LayoutParams) holder.photo.getLayoutParams();
					params5.setMargins(0, (int) (10 * d), 0, 0);

					params5.height = photoHeight(item, screenwidth, d); // hauteur a cause de la largeur
					holder.photo.setVisibility(View.VISIBLE);

					UrlImageViewHelper.setUrlDrawable(holder.photo,
							item.getPhoto(), getPlaceHolder());

					final String urlPhoto = item.getPhoto();

					UrlImageViewHelper.setUrlDrawable(holder.photo,
							item.getPhoto(), getPlaceHolder());

					//ajout onClick sur la photo
					holder.photo.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							//Si c'est une photo
							openPhoto(urlPhoto);
						}
					});

					hasPhoto = true;
				}

				//Affichage du lien
				if (item.getLien() != null && URLUtil.isValidUrl(item.getLien())) {

					View view = layoutInflaterService.inflate(
							R.layout.livefeed_lien, elements, false);

					// The link button is fixed at 190x30 dp and centred.
					RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams((int) (190 * d), (int) (30 * d));
					if (hasPhoto) {
						params3.addRule(RelativeLayout.BELOW, R.id.photo);
					}
					else {
						params3.addRule(RelativeLayout.BELOW, R.id.message);
					}
					params3.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

					params3.setMargins(0, (int) (10 * d), 0, 0);

					elements.addView(view, params3);
					holder.lien = (Button) view.findViewById(R.id.lien);
					holder.lien.setText(R.string.more_infos);

					final String lienFacebook = item.getLien();

					holder.lien.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							openContenu(lienFacebook);
						}
					});
				}			
				break;
			case TYPE_TWITTER:
				convertView = layoutInflater.inflate(R.layout.livefeed_item_twitter,
						null);

				elements = (RelativeLayout) convertView
				.findViewById(R.id.elements);

				holder.photo = (ImageView) convertView.findViewById(R.id.photo);

				if (item.getPhoto() != null) {

					RelativeLayout.LayoutParams params5 = (RelativeLayout.LayoutParams) holder.photo.getLayoutParams();
					params5.setMargins(0, (int) (10 * d), 0, 0);

					params5.height = photoHeight(item, screenwidth, d); // hauteur a cause de la largeur

					holder.photo.setVisibility(View.VISIBLE);

					UrlImageViewHelper.setUrlDrawable(holder.photo,
							item.getPhoto(), getPlaceHolder());

					final String urlPhoto = item.getPhoto();

					UrlImageViewHelper.setUrlDrawable(holder.photo,
							item.getPhoto(), getPlaceHolder());

					//ajout onClick sur la photo
					holder.photo.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							//Si c'est une photo
							openPhoto(urlPhoto);
						}
					});
					hasPhoto = true;
				}

				//Affichage du lien
				if (item.getLien() != null && URLUtil.isValidUrl(item.getLien())) {

					View view = layoutInflaterService.inflate(
							R.layout.livefeed_lien, elements, false);

					RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams((int) (190 * d), (int) (30 * d));
					if (hasPhoto) {
						params3.addRule(RelativeLayout.BELOW, R.id.photo);
					}
					else {
						params3.addRule(RelativeLayout.BELOW, R.id.message);
					}
					params3.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

					params3.setMargins(0, (int) (10 * d), 0, 0);

					elements.addView(view, params3);
					holder.lien = (Button) view.findViewById(R.id.lien);
					holder.lien.setText(R.string.more_infos);

					final String lienTwitter = item.getLien();

					holder.lien.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							openContenu(lienTwitter);
						}
					});
				}

				break;
			case TYPE_RESULTAT:
				convertView = layoutInflater.inflate(
						R.layout.livefeed_item_resultats, null);

				elements = (RelativeLayout) convertView.findViewById(R.id.elements);

				holder.photo = (ImageView) convertView.findViewById(R.id.photo);

				if (item.getPhoto() != null) {

					RelativeLayout.LayoutParams params5 = (RelativeLayout.LayoutParams) holder.photo.getLayoutParams();
					params5.setMargins(0, (int) (10 * d), 0, 0);

					params5.height = photoHeight(item, screenwidth, d); // hauteur a cause de la largeur

					holder.photo.setVisibility(View.VISIBLE);

					UrlImageViewHelper.setUrlDrawable(holder.photo,
							item.getPhoto(), getPlaceHolder());

					final String urlPhoto = item.getPhoto();

					UrlImageViewHelper.setUrlDrawable(holder.photo,
							item.getPhoto(), getPlaceHolder());

					//ajout onClick sur la photo
					holder.photo.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							//Si c'est une photo
							openPhoto(urlPhoto);
						}
					});
					hasPhoto = true;
				}

				//Affichage du sondage
				if (item.getQuestion() != null) {

					View view = layoutInflaterService.inflate(
							R.layout.livefeed_resultats_sondage, elements, false);

					RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					if (hasPhoto) {
						params3.addRule(RelativeLayout.BELOW, R.id.photo);
					}
					else {
						params3.addRule(RelativeLayout.BELOW, R.id.message);
					}
					params3.setMargins(0, (int) (10 * d), 0, 0);

					elements.addView(view, params3);
					holder.sondage = (LinearLayout) view;

					holder.question = (TextView) view.findViewById(R.id.question);
					holder.resultats = (TextView) view.findViewById(R.id.resultats);

					holder.question.setText(item.getQuestion());

					// The results are joined by line breaks, stopping at the first null: with
					// resultat1 and resultat2 set and resultat3 null, two lines are shown.
					if (item.getResultat1() != null) {
						String resultatsText = item.getResultat1();
						if (item.getResultat2() != null) {
							resultatsText += "\n"+item.getResultat2();
							if (item.getResultat3() != null) {
								resultatsText += "\n"+item.getResultat3();
								if (item.getResultat4() != null) {
									resultatsText += "\n"+item.getResultat4();
									if (item.getResultat5() != null) {
										resultatsText += "\n"+item.getResultat5();
									}
								}
							}
						}
						holder.resultats.setText(resultatsText);
					}
				}
				break;
			}
			holder.message = (TextView) convertView.findViewById(R.id.message);
			holder.auteur = (TextView) convertView.findViewById(R.id.auteur);
			holder.date = (TextView) convertView.findViewById(R.id.date);
			holder.photo_auteur = (RoundedImageView) convertView.findViewById(R.id.photo_auteur);
			holder.btn_share = (ImageButton) convertView
					.findViewById(R.id.btn_share);

			// Tapping share stores this row's entry in itemToShare, then offers three targets
			// whose indexes 0, 1 and 2 match the order of the items array in the switch below.
			holder.btn_share.setOnClickListener(new View.OnClickListener() {
				@SuppressWarnings("deprecation")
				public void onClick(View v) {
					itemToShare = item;
					//Lancement de la boite de dialogue
					final CharSequence[] items = {"Facebook", "Twitter", "Email"};
					AlertDialog.Builder builder = new AlertDialog.Builder(LivefeedActivity.this);
					builder.setTitle(getString(R.string.share_with));
					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							switch (item) {
							case 0:
								shareOnFacebook();
								break;
							case 1:
								shareOnTwitter();
								break;
							case 2:
								shareOnMail();
								break;
							default:
								break;
							}
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			});

			CharSequence timestring = getRelativeTimeDisplayString(item.getDate_publication());

			holder.date.setText(timestring);
			holder.message.setText(item.getMessage());
			// Uses auteur unless it is the text "null", then auteur_nom under the same test, and
			// otherwise nomRadio.
			holder.auteur.setText((!"null".equals(item.getAuteur())) ? item.getAuteur() : ((!"null".equals(item.getAuteur_nom())) ? item.getAuteur_nom() : nomRadio));
			UrlImageViewHelper.setUrlDrawable(holder.photo_auteur,
					item.getAuteur_photo(), getPlaceHolder());			

			holder.position = position;

			return convertView;
		}

		@Override
		public int getCount() {
			return articles.size();
		}

		@Override
		public LivefeedItem getItem(int pPosition) {
			return articles.get(pPosition);
		}

		@Override
		public long getItemId(int pPosition) {
			// The position doubles as the id, so ids change whenever a new batch is put in front.
			return pPosition;
		}

		@Override
		public void onClick(View v) {
			ViewHolder tag = (ViewHolder) v.getTag();
			Integer position = tag.position;
		}

		/**
		 * Inserting at index 0 keeps the batch's order: [C, B, A] plus batch [E, D] gives [E, D,
		 * C, B, A].
		 */
		public void addItems(List<LivefeedItem> items) {
			articles.addAll(0, items);
		}

	}

	/**
	 * Sends the vote as a GET request to the vote endpoint, then reads the reply's code and
	 * message. onPostExecute shows a custom toast only when valid_vote has been set.
	 */
	public class postVote extends AsyncTask<Void, Void, Void>
	{
		private Context context;
		private Dialog dialogsondage;

		private String idsondage;
		private String idreponse;

		private boolean valid_vote = false;

		private String title_toast;
		private String message_toast;

		public postVote(String idlivefeeds, int idreponse, Context ctx, Dialog dial) {
			this.idsondage = idlivefeeds;
			// Turns the 0-based radio position into the 1-based answer number: position 0 is sent
			// as "1".
			this.idreponse = String.valueOf(idreponse + 1);
			this.context = ctx;
			this.dialogsondage = dial;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try {
				AppConfig appConfig = AppConfig.getInstance(LivefeedActivity.this);
				String urlSiteRadio = (String) appConfig.properties.get("urlSiteRadio");

				String finalURL= urlSiteRadio + "/api/livefeed/vote/idlivefeeds/"+this.idsondage+"/reponse/"+this.idreponse+"/apikey/YOUR_API_KEY";

				URL url = new URL(finalURL);

				HttpURLConnection urlConnection;
				urlConnection = (HttpURLConnection) url.openConnection();

				InputStream is =  urlConnection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));

				String resultJSON = "";
				String line = null;
				while ((line = reader.readLine()) != null) {
					resultJSON += line;
				}
				is.close();
		        JSONObject jObject = new JSONObject(resultJSON);

		        // "success" means the vote counted. A message containing "Err" leaves valid_vote
		        // false, so no toast appears. Any other failure means the poll has closed, which
		        // is reported as a completed survey.
		        if(jObject.getString("code").equals("success"))
		        {
		        	this.valid_vote = true;
		        	this.title_toast = getString(R.string.vote_added);
		        	this.message_toast = getString(R.string.vote_saved);
		        }
		        else
		        {
		        	if(jObject.getString("message").contains("Err"))
					{
						this.message_toast = getString(R.string.try_later);
					}
					else
					{
						this.valid_vote = true;
			        	this.title_toast = getString(R.string.survey_complete);
			        	this.message_toast = getString(R.string.survey_over_no_vote);
					}
		        }
		        // Runs only when the request and parsing succeed; an exception skips it, and the
		        // dialog stays open with no toast.
		        dialogsondage.dismiss();
			} catch (Exception e) {
			}
			return null;
		}

		/**
		 * Runs on the main thread, where the toast is inflated, given the title and text set in
		 * doInBackground, and shown long at the bottom across the full width.
		 */
		protected void onPostExecute(Void unused)
		{
			if(this.valid_vote)
			{
		        LayoutInflater inflaterToast = getLayoutInflater();
		 
		        View layout = inflaterToast.inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.toast_layout_root));
		 
				Toast toast = new Toast(context.getApplicationContext());
				toast.setGravity(Gravity.FILL_HORIZONTAL|Gravity.BOTTOM, 0, 0);
		        toast.setDuration(Toast.LENGTH_LONG);
		        toast.setView(layout);
		 
		        TextView titreToast = (TextView) layout.findViewById(R.id.titreToast);
		        titreToast.setText(this.title_toast);
		        TextView contenuToast = (TextView) layout.findViewById(R.id.contenuToast);
		        contenuToast.setText(this.message_toast);
		        toast.show();
			}
		}
	}	
}
