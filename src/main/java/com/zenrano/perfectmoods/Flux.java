package com.zenrano.perfectmoods;

/**
 * Un flux audio. getUrl rend la String même reçue : les lecteurs la comparent par référence à
 * "urlFluxHD" pour savoir si le flux HD est actif.
 */
public class Flux {

    private final String url;

    public Flux(String url) {
        this.url = url;
    }

    public String getUrl() {
        // The field itself is returned, never a copy, so reference comparisons hold.
        return url;
    }
}
