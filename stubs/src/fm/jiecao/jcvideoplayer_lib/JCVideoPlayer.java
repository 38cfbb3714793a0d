// Stand-in for the JieCao video player library (jcvideoplayer_lib): a thumbnail, a start button and a
// progress bar over a SurfaceView; the start button plays the url with a MediaPlayer (tap again to
// pause or resume). Its child views are built in code.
package fm.jiecao.jcvideoplayer_lib;

import java.io.IOException;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

public class JCVideoPlayer extends FrameLayout {

	private static JCVideoPlayer current;

	public ImageView thumbImageView;
	public ImageView startButton;
	public SeekBar progressBar;

	private SurfaceView surfaceView;
	private MediaPlayer mediaPlayer;
	private boolean prepared;
	private String url;

	private final Runnable progressUpdate = new Runnable() {
		@Override
		public void run() {
			if (mediaPlayer.getDuration() > 0)
				progressBar.setProgress(100 * mediaPlayer.getCurrentPosition() / mediaPlayer.getDuration());
			postDelayed(this, 1000);
		}
	};

	public JCVideoPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		surfaceView = new SurfaceView(context);
		addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		thumbImageView = new ImageView(context);
		thumbImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(thumbImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		startButton = new ImageView(context);
		startButton.setImageResource(android.R.drawable.ic_media_play);
		addView(startButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		progressBar = new SeekBar(context);
		progressBar.setMax(100);
		addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

		startButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mediaPlayer == null) {
					play();
				} else if (prepared) {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.pause();
						startButton.setImageResource(android.R.drawable.ic_media_play);
					} else {
						mediaPlayer.start();
						startButton.setImageResource(android.R.drawable.ic_media_pause);
					}
				}
			}
		});
	}

	/**
	 * The title arguments are ignored in this stub, which keeps only the url that play() reads
	 * when the start button is tapped, unlike the library's standard player, which shows the first
	 * of them as the video's title.
	 */
	public void setUp(String url, Object... title) {
		this.url = url;
	}

	public static void releaseAllVideos() {
		if (current != null)
			current.release();
	}

	private void play() {
		releaseAllVideos();
		current = this;
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				prepared = true;
				thumbImageView.setVisibility(View.INVISIBLE);
				mp.start();
				post(progressUpdate);
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				release();
			}
		});
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				release();
				return true;
			}
		});
		try {
			mediaPlayer.setDataSource(url);
		} catch (IOException e) {
			e.printStackTrace();
			release();
			return;
		}
		mediaPlayer.setDisplay(surfaceView.getHolder());
		mediaPlayer.prepareAsync();
		startButton.setImageResource(android.R.drawable.ic_media_pause);
	}

	private void release() {
		removeCallbacks(progressUpdate);
		mediaPlayer.release();
		mediaPlayer = null;
		prepared = false;
		current = null;
		thumbImageView.setVisibility(View.VISIBLE);
		startButton.setImageResource(android.R.drawable.ic_media_play);
	}
}
