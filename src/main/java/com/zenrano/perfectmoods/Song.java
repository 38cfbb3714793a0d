/*
 * Holds one track's title, artist, cover and purchase link, and can build one from a single
 * "Artist - Title" string. Title and artist are fixed after construction while cover and link stay
 * mutable; toString rebuilds the same text form and equals compares only artist and title.
 */
package com.zenrano.perfectmoods;

public class Song {
	public final String titre;
	public final String artiste;
	public String pochette;
	public String lien_achat;

	public Song() {
		this.titre="";
		this.artiste="";
		this.pochette=null;
		this.lien_achat=null;
	}

	public Song(String titre, String artiste, String pochette) {
		this.titre=titre;
		this.artiste=artiste;
		this.pochette=pochette;
	}

	public Song(String titre, String artiste, String pochette, String url) {
		this.titre=titre;
		this.artiste=artiste;
		this.pochette=pochette;
		this.lien_achat=url;
	}

	public Song(String content) {
		// Only an exact two-part split fills the artist: "Artist - Title" gives artiste "Artist"
		// and titre "Title". "A - B - C" (three parts) or "Artist - " (the trailing empty part is
		// dropped, leaving one part) keep artiste empty and the whole text as titre.
		String[] titre_courant_split = content.split(" - ");
		if (titre_courant_split.length == 2) {
			artiste = titre_courant_split[0];
			titre = titre_courant_split[1];
		} else {
			artiste = "";
			titre = content;
		}
		pochette=null;
		lien_achat=null;
	}

	public Song(String content, String pochette) {
		String[] titre_courant_split = content.split(" - ");
		if (titre_courant_split.length == 2) {
			artiste = titre_courant_split[0];
			titre = titre_courant_split[1];
		} else {
			artiste = "";
			titre = content;
		}
		this.pochette = pochette;
		this.lien_achat=null;
	}

	public String toString() {
		// An empty or null artist gives just the title, so a Song built from text without the
		// separator prints back unchanged.
		return (artiste == null || artiste.equals("")) ? titre : artiste + " - " + titre;
	}

	public boolean equals(Object object) {
		boolean sameSame = false;

		if (object instanceof Song) {
			Song other = (Song) object;
			if(this.artiste.equals(other.artiste)&&this.titre.equals(other.titre)){
				sameSame=true;
			}
		}

		return sameSame;
	}
}
