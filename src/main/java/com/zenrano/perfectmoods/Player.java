/*
 * Wraps one MediaPlayer in a shared static instance that streams the URL of the current Flux and
 * reports every state change to its Observers. setFlux must come before play, which resets the
 * player, sets the source, reports CHARGEMENT and prepares asynchronously. onPrepared then starts
 * playback and reports EN_LECTURE. Setup exceptions and MediaPlayer error callbacks report
 * EN_ERREUR, and stop reports EN_ARRET.
 */
package com.zenrano.perfectmoods;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;
import java.util.Observable;

/**
 * Singleton du media player.
 */

public class Player extends Observable implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
	
	public final static Player player = new Player();
	private final MediaPlayer p; // le player
	private PlayerState state; // son état
	private Flux flux_courant;

	private Player() {
		p = new MediaPlayer();
		if (p != null) {
			p.setOnPreparedListener(this);
			p.setOnErrorListener(this);
			p.setAudioStreamType(AudioManager.STREAM_MUSIC);
			this.changeState(PlayerState.INITIALISE);
		}
	}
	
	protected MediaPlayer getPlayer() {
		return p;
	}
	
	/**
	 * setChanged must precede notifyObservers or Observable sends nothing; observers receive the
	 * new PlayerState as the argument.
	 */
	private void changeState(PlayerState state){
		this.state = state;
		setChanged();
		notifyObservers(state);
	}
	
	public MediaPlayer getMediaPlayer() {
		return p;
	}
	
	public void setFlux(Flux courant) {
		flux_courant = courant;
	}
	
	public void play() {
		if(p != null){
			try {
				// reset returns the MediaPlayer to its idle state, the only state in which
				// setDataSource is legal.
				p.reset();
                String url_flux = flux_courant.getUrl();
                p.setDataSource(url_flux);
                this.changeState(PlayerState.CHARGEMENT);
                p.prepareAsync();
			} catch (IllegalStateException e) {
				this.enErreur();
			} catch (IllegalArgumentException e) {
				this.enErreur();
			} catch (IOException e) {
				this.enErreur();
			}
		}
	}
	
	@Override
	public void onPrepared(MediaPlayer mplayer) {
		mplayer.start();
		this.changeState(PlayerState.EN_LECTURE);
	}
	
	public void stop(){
		// Skips the work when already stopped, so observers get no repeated EN_ARRET.
		if(p != null && state != PlayerState.EN_ARRET){
			try {
				p.stop();
				p.reset();
				this.changeState(PlayerState.EN_ARRET);
			} catch (IllegalStateException e) {
				this.enErreur();
			}
		}
	}
	
	public boolean playing() {
		return p.isPlaying();
	}
	
	public void enErreur(){
		this.changeState(PlayerState.EN_ERREUR);
	}
	
	public void release(){
		if(p != null){
			p.release();
		}
	}
	
	public PlayerState state(){
		return this.state;
	}

	@Override
	public boolean onError(MediaPlayer mediaplayer, int what, int extra) {
		this.enErreur();
		// Returning true marks the error handled, so MediaPlayer does not also call an
		// OnCompletionListener.
		return true;
	}
}
