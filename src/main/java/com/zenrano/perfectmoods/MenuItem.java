package com.zenrano.perfectmoods;

import java.util.Map;

/**
 * Un onglet de la configuration : son type, son icône et ses paramètres (valeurs en String).
 * L'index et le titre ne sont pas relus.
 */
public class MenuItem {

    private final String icon;
    private final String type;
    private final Map<String, String> config;

    public MenuItem(int index, String titre, String icon, String type, Map<String, String> config) {
        this.icon = icon;
        this.type = type;
        // The map is kept as passed, not copied, so later changes by the caller show through
        // getConfig.
        this.config = config;
    }

    public String getType() {
        return type;
    }

    public String getIcon() {
        return icon;
    }

    public Map<String, String> getConfig() {
        return config;
    }
}
