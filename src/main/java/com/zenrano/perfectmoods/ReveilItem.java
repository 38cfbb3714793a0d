/*
 * Holds one saved alarm: its time and name as given, a changeable active flag, and a day array
 * read through one getter per weekday.
 */
package com.zenrano.perfectmoods;

/**
 * Un réveil enregistré. jours[0] est le dimanche (clé JSON "1"), jours[6] le samedi ; 1 = actif.
 */
public class ReveilItem {

    private final String heure_reveil;
    private final String nom_reveil;
    private int actif;
    /**
     * The array is stored as passed. It needs at least seven entries, or a day getter past its end
     * throws ArrayIndexOutOfBoundsException.
     */
    private final int[] jours;

    /**
     * The id is taken but not kept.
     */
    public ReveilItem(int id, String heure, String nom, int actif, int[] jours) {
        this.heure_reveil = heure;
        this.nom_reveil = nom;
        this.actif = actif;
        this.jours = jours;
    }

    public String getHeure_reveil() {
        return heure_reveil;
    }

    public String getNom_reveil() {
        return nom_reveil;
    }

    public int getActif() {
        return actif;
    }

    public void setActif(int actif) {
        this.actif = actif;
    }

    public int getDimanche() {
        return jours[0];
    }

    public int getLundi() {
        return jours[1];
    }

    public int getMardi() {
        return jours[2];
    }

    public int getMercredi() {
        return jours[3];
    }

    public int getJeudi() {
        return jours[4];
    }

    public int getVendredi() {
        return jours[5];
    }

    public int getSamedi() {
        return jours[6];
    }
}
