/*
 * Turns a voice search's focus extra into four flags. At most one can be true, since each compares
 * the same string with a different content type.
 */
package com.zenrano.perfectmoods;

import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

/**
 * Ce que vise une recherche vocale, d'après MediaStore.EXTRA_MEDIA_FOCUS. Une requête vide ne
 * vise rien.
 */
public class VoiceSearchParams {

    public boolean isAlbumFocus;
    public boolean isArtistFocus;
    public boolean isSongFocus;
    public boolean isGenreFocus;

    public VoiceSearchParams(String query, Bundle extras) {
        // An empty or null query, or no extras, returns early and leaves all four flags false.
        if (TextUtils.isEmpty(query) || extras == null) {
            return;
        }
        String focus = extras.getString(MediaStore.EXTRA_MEDIA_FOCUS);
        isAlbumFocus = MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE.equals(focus);
        isArtistFocus = MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE.equals(focus);
        isSongFocus = MediaStore.Audio.Media.ENTRY_CONTENT_TYPE.equals(focus);
        isGenreFocus = MediaStore.Audio.Genres.ENTRY_CONTENT_TYPE.equals(focus);
    }
}
