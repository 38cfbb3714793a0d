/*
 * Shows one news item passed in as a serialized map: its title, date and author, an image or video
 * thumbnail, and a body that is either the item's HTML or the page at its URL in a WebView. For
 * audio items it also runs a podcast player. A background task prepares the MediaPlayer, and only
 * then are the play, pause and seek handlers wired. While audio plays, a polling thread refreshes
 * the time labels once a second on the UI thread. The back button releases video and audio before
 * handing off to the base class, and the share button opens a chooser of three share targets.
 */
package com.zenrano.perfectmoods;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.koushikdutta.ion.Ion;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_actus_details)
public class ActusDetailsActivity extends BaseOtherActivity implements
		OnTouchListener {
	@ViewById
	JCVideoPlayerStandard video;
	@ViewById
	protected WebView content;
	@ViewById
	protected TextView titleArticle;
	@ViewById
	protected TextView date_auteur;
	@ViewById
	protected ImageView photo;
	@ViewById
	protected ImageView play;
	@ViewById
	protected ImageView pause;

	@ViewById
	protected TextView run_time;
	@ViewById
	protected TextView total_time;

	@ViewById
	protected Button show_article;

	@ViewById
	protected LinearLayout textArticle;
	@ViewById
	protected LinearLayout player_podcast;
	@ViewById
	protected RelativeLayout image_layout;
	@ViewById
	protected SeekBar media_seekbar;
	protected Map<String, Object> item;

	@Extra
	protected String headerColor;
	@Extra
	protected String headerTextColor;
	@Extra
	protected String headerText;
	@Extra
	protected String dateFormatted;
	@Extra
	protected String rssContenu;
	@Extra
	protected String partage;
	@ViewById
	protected FrameLayout header_full;

	private ProgressDialog dialog;

	private MediaPlayer mp;
	private Thread progressThread;

	private SharedPreferences prefs;

	private int seekToPercent = 0;
	private int imageHeight;

	@Override
	protected void init() {
		// Every later step reads keys from this map (title, author, image, video, audio, content,
		// url); title is always dereferenced with toString, and url is dereferenced on every path
		// except the content-only display.
		item = (Map<String, Object>) getIntent().getSerializableExtra("item");
		super.initHeader(headerColor, headerTextColor, headerText, true);

		super.addShareButton();

		// faire pause le flux si l'on appuie sur play video ou AUDIO
		prefs = getSharedPreferences("flux_info", MODE_PRIVATE);
		// Resets the RSSPlay flag to 0 when the screen opens; commit writes synchronously, so the
		// value is stored before init continues.
		Editor edit = prefs.edit();
		edit.putInt("RSSPlay", 0);
		edit.commit();
		
		// Set after addShareButton, so this listener, which opens the three-way chooser, is the
		// one in effect on the shared header button.
		ImageButton shareBtn = (ImageButton) findViewById(R.id.btn_share);
		shareBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				partage();
			}
		});
		AppConfig config = AppConfig.getInstance(this);
		nomradio = (String) config.properties.get("NomRadio");
		// Built once here and reused by both the Twitter and the email share paths.
		shareMessage = String.format(getString(R.string.share_article),
				item.get("title").toString(), nomradio);
		content.setBackgroundColor(Color.TRANSPARENT);
		Typeface mediumFont = Typeface.createFromAsset(getAssets(),
				"fonts/helvetica-neue-bold.ttf");
		Typeface lightFont = Typeface.createFromAsset(getAssets(),
				"fonts/helvetica-neue-light.otf");
		titleArticle.setText(item.get("title").toString());
		titleArticle.setTypeface(mediumFont);

		date_auteur.setText(dateFormatted);
		if (item.get("author") != null)
			date_auteur.append(" - " + item.get("author"));
		date_auteur.setTypeface(lightFont);

		// IMAGES OR VIDEO THUMB
		ImageView imageContainer;
		// Video items show their image inside the player's thumbnail view; every other item uses
		// the standalone photo view.
		if (item.get("video") != null)
			imageContainer = video.thumbImageView;
		else
			imageContainer = photo;
		// LIBRARY ION POUR CHARGER LES IMAGES
		if (item.get("image") != null) {
			Ion.with(imageContainer).centerCrop()
					.placeholder(getResources().getDrawable(R.drawable.rss_default))
					.load(item.get("image").toString());
		} else {
			// With no image, a default drawable is picked by media kind, and a plain article with
			// neither video nor audio collapses the image area to zero height.
			if (item.get("video") != null)
				imageContainer.setImageDrawable(getResources().getDrawable(R.drawable.rss_default_video));
			else
				// PLAYER AUDIO
				if (item.get("audio") != null)
					imageContainer.setImageDrawable(getResources().getDrawable(R.drawable.rss_default_audio));
			else {
				try {
					// Setting the height alone does not relayout the view; requestLayout makes the
					// collapse take effect. Any exception here is printed and the rest of init
					// still runs.
					image_layout.getLayoutParams().height = 0;
					image_layout.requestLayout();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		if (item.get("video") != null) {
			video.setVisibility(View.VISIBLE);
			// The second argument is an empty title; the touch listener on the start button
			// records RSSPlay = 1 through onTouch.
			video.setUp(item.get("video").toString(), "");
			video.progressBar.setProgress(2);
			video.startButton.setOnTouchListener(this);
		} else if (item.get("audio") != null) {
			player_podcast.setVisibility(View.VISIBLE);
			// The player is created here but prepared on a background task, and the play and pause
			// handlers only exist once that task has finished.
			mp = new MediaPlayer();
			new DownloadFilesTask().execute();

			// This thread is never started here; the play click handler builds and starts a fresh
			// one each time, because an interrupted thread cannot be restarted.
			progressThread = new Thread() {
				@Override
				public void run() {
					try {
						// An interrupt that arrives during sleep throws InterruptedException,
						// which ends the loop through the catch.
						while (!this.isInterrupted()) {
							sleep(1000);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									setProgressText();
								}
							});
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};

			// Formats the total length in milliseconds, e.g. 185000 gives 185000 / 60000 = 3
			// minutes and (185000 % 60000) / 1000 = 5 seconds, so "03:05". The seekbar max is also
			// in milliseconds, so its progress equals the playback position.
			mp.setOnPreparedListener(new OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer player) {
					setProgressText();
					int durationTotal = player.getDuration();
					int dur_min = durationTotal / 60000;
					int dur_sec = (durationTotal % 60000) / 1000;

					total_time.setText(String.format("%02d:%02d", dur_min,
							dur_sec));
					media_seekbar.setMax(durationTotal);
				}
			});

			// On reaching the end, the play button is shown again and the polling loop is stopped
			// by interrupting its thread.
			mp.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					play.setVisibility(View.VISIBLE);
					pause.setVisibility(View.GONE);
					progressThread.interrupt();
				}
			});
		}
		// JavaScript must be on for the javascript: URL below to run.
		content.getSettings().setJavaScriptEnabled(true);
		content.getSettings().setLoadWithOverviewMode(true);
		content.getSettings().setBuiltInZoomControls(true);

		if (item.get("content") != null) {
			// Content is loaded with a null base URL, so relative links in the item's HTML have no
			// site to resolve against.
			content.loadDataWithBaseURL(null, getHtmlPresentationForItem(),
					"text/html", "UTF-8", null);
			// Sets the body's bottom margin to zero after loading the wrapped HTML.
			content.loadUrl("javascript:(function () {document.getElementsByTagName('body')[0].style.marginBottom = '0'})()");
		} else {
			// No inline content: a cancelable spinner is shown while the item's URL loads, and it
			// is dismissed when the page finishes or when the WebView reports an error.
			dialog = ProgressDialog.show(this, "", getString(R.string.loading),
					true);
			dialog.setCancelable(true);
			dialog.show();
			content.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					dialog.cancel();
				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					dialog.cancel();
				}
			});
			content.loadUrl(item.get("url").toString());
		}
		show_article.setTypeface(lightFont);
		// The SDK is initialised before the ShareDialog that shareOnFacebook relies on is created.
		FacebookSdk.sdkInitialize(getApplicationContext());
		shareDialog = new ShareDialog(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the initial press writes the flag. Returning false lets the event go on to the
		// view's normal click handling, so play and the video start button still work.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// si l'on appuie sur palyer
			Editor edit = prefs.edit();
			edit.putInt("RSSPlay", 1);
			edit.commit();
		}
		return false;
	}

	protected void setProgressText() {
		// Updates are posted from the polling thread, so this guard skips view updates once the
		// activity is finishing.
		if (isFinishing())
			return;
		int durationTotal = mp.getDuration();
		int progress = mp.getCurrentPosition();
		int dur_min = durationTotal / 60000;
		int dur_sec = (durationTotal % 60000) / 1000;
		total_time.setText(String.format("%02d:%02d", dur_min, dur_sec));
		// Same minute and second split as the total, e.g. a position of 75500 ms gives "01:15".
		int prog_min = progress / 60000;
		int prog_sec = (progress % 60000) / 1000;
		run_time.setText(String.format("%02d:%02d", prog_min, prog_sec));
		media_seekbar.setProgress(progress);
	}

	private String nomradio;
	private String shareMessage;
	ShareDialog shareDialog;

	private String getHtmlPresentationForItem() {

		// Wraps the item's HTML with a viewport tag and CSS that keeps images and iframes at no
		// more than 100% width.
		return "<html><meta name=\"viewport\" content=\"initial-scale=1.0, user-scalable=no\"/><style>img, iframe{display: inline;height: auto;max-width: 100%;}</style><body p style='color:rgb(51,51,51); font-family:helvetica;' face=\"Helvetica\" ><div style=\"width:95%; padding: 0 15px 0 5px; \">"
				+ item.get("content").toString() + "</div></body></html>";
	}

	@Click
	public void show_article() {
		// Opens the item's URL in whatever activity handles ACTION_VIEW for it.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(item.get("url").toString()));
		startActivity(browserIntent);
	}

	@Override
	@Click
	public void btn_retour() {

		// Stops every video player instance; for audio items the polling thread is stopped and the
		// MediaPlayer released before the base class handles the back action.
		JCVideoPlayer.releaseAllVideos();

		if (item.get("audio") != null) {
			if (progressThread != null)
				progressThread.interrupt();
			if (mp != null)
				mp.release();
		}

		super.btn_retour();
	}
	
	/**
	 * Empty body: results delivered to this activity are ignored and the superclass version is not
	 * called.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Landscape gives the image area the full display height, hides the header and text and
		// goes fullscreen; portrait undoes each of these.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Display display = getWindowManager().getDefaultDisplay();
			// Saves the current image height so the portrait branch can restore it.
			imageHeight = image_layout.getHeight();
			image_layout.getLayoutParams().height = display.getHeight();
			header_full.setVisibility(View.GONE);
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			textArticle.getLayoutParams().height = 0;

		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Show status bar in portrait mode
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			header_full.setVisibility(View.VISIBLE);
			textArticle.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
			image_layout.getLayoutParams().height = imageHeight;
		}

	}

	/**
	 * prepare blocks while it opens and reads the remote stream, so it runs off the UI thread. On
	 * IOException, cancel(false) makes AsyncTask skip onPostExecute, so the play, pause and seek
	 * controls are never wired.
	 */
	private class DownloadFilesTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				mp.setDataSource(item.get("audio").toString());
				mp.prepare();
			} catch (IOException e) {
				e.printStackTrace();
				cancel(false);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void params) {
			// The play button also records RSSPlay = 1 on press through onTouch.
			play.setOnTouchListener(ActusDetailsActivity.this);
			play.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mp.start();
					play.setVisibility(View.GONE);
					pause.setVisibility(View.VISIBLE);
					progressThread = new Thread() {
						@Override
						public void run() {
							try {
								while (!this.isInterrupted()) {
									sleep(1000);
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											setProgressText();
										}
									});
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					};
					progressThread.start();
				}
			});
			pause.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Pausing keeps the position; the polling thread is interrupted, and the next
					// play click starts a new one.
					mp.pause();
					play.setVisibility(View.VISIBLE);
					pause.setVisibility(View.GONE);
					progressThread.interrupt();
				}
			});
			media_seekbar
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							// Progress is in milliseconds because the max is the duration. For
							// example, 30000 out of 120000 seeks to 30 s and gives seekToPercent =
							// round(0.25 × 100) = 25.
							int mediaPos_new = seekBar.getProgress();
							mp.seekTo(mediaPos_new);
							float percentage = ((float) mediaPos_new / mp
									.getDuration());
							seekToPercent = Math.round(percentage * 100);

						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
						}
					});
			mp.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
				@Override
				public void onBufferingUpdate(MediaPlayer mp, int percent) {
					// Converts the buffered percentage to the seekbar's millisecond scale, e.g. a
					// duration of 200000 at 40% gives a secondary progress of 80000.
					media_seekbar.setSecondaryProgress(mp.getDuration()
							* percent / 100);
				}
			});
		}
	}

	private void partage() {
		// The array index chosen in the dialog selects the switch case (0, 1, 2); inside onClick,
		// the parameter named item hides the item field.
		final CharSequence[] items = { "Facebook", "Twitter", "Email" };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.share_with));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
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

	private void shareOnMail() {
		// The subject is filled from the on_android_app format with nomradio and the title. The
		// HTML body goes through Html.fromHtml, so the extra is styled text, not raw markup, and a
		// chooser lets the user pick the mail app.
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/html");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT,
				String.format(getString(R.string.on_android_app), nomradio,
						item.get("title").toString()));
		emailIntent
				.putExtra(
						Intent.EXTRA_TEXT,
						Html.fromHtml("<p>"
								+ getString(R.string.hello)
								+ ",</p>"
								+ "<p>"
								+ shareMessage
								+ "</p>"
								+ "<p>"
								+ getString(R.string.interseting_article)
								+ " - <a href=\""
								+ item.get("url").toString()
								+ "\">"
								+ item.get("url").toString()
								+ "</a></p>"));
		startActivity(Intent.createChooser(emailIntent,
				getString(R.string.send_mail)));
	}

	private void shareOnTwitter() {
		// When no matching client is installed, a short toast is shown instead of starting an
		// activity.
		Intent sharingIntent = findTwitterClient();
		if (sharingIntent != null) {
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
			startActivity(sharingIntent);
		} else
			Toast.makeText(this, getString(R.string.no_twitter),
					Toast.LENGTH_SHORT).show();
	}

	private Intent findTwitterClient() {
		// The prefixes are checked in this array order, so an earlier entry wins over a later one
		// whatever order the installed activities are returned in.
		final String[] twitterApps = { "com.twitter.android",// official
										"com.twidroid",// twidroyd
										"com.handmark.tweetcaster",// Tweecaster
										"com.thedeck.android" };// TweetDeck
		Intent tweetIntent = new Intent();
		tweetIntent.setType("text/plain");
		final PackageManager packageManager = getPackageManager();
		// The queried intent only carries the text/plain type; the first installed activity whose
		// package starts with a listed prefix is bound to the intent and returned, otherwise null.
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
	
	@Override
	protected void shareOnFacebook() {
		// If the dialog cannot show link content, the method returns without any message to the
		// user.
		if (ShareDialog.canShow(ShareLinkContent.class)) {
		    ShareLinkContent linkContent = new ShareLinkContent.Builder()
		    		.setContentTitle(item.get("title").toString())
		    		.setContentUrl(Uri.parse(item.get("url").toString()))
		            .build();

		    shareDialog.show(linkContent);
		}
	}
}
