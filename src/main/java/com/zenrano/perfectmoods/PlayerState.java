package com.zenrano.perfectmoods;

/**
 * Enumération listant les différents états possibles du lecteur.
 */
public enum PlayerState {
    /**
     * Etat correspondant à l'initialisation du lecteur.
     */
    INITIALISE,

    /**
     * Etat correspondant au chargement des médias par le lecteur, les médias ne sont pas encore
     * prêts à être lus.
     */
    CHARGEMENT,

    /**
     * Etat correspondant au fait que les médias sont en cours de lecture.
     */
    EN_LECTURE,

    /**
     * Etat correspondant au fait que le lecteur est en arrêt. Les médias ne sont pas prêts à
     * être lus, et doivent être rechargés pour être lus à nouveau.
     */
    EN_ARRET,

    /**
     * Etat correspondant au fait que le lecteur a rencontré une erreur.
     */
    EN_ERREUR
}
