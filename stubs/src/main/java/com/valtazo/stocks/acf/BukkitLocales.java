// Stand-in for the ACF command framework (relocated): the locale settings (messages are English only).
package com.valtazo.stocks.acf;

import java.util.Locale;

public class BukkitLocales {

    private Locale defaultLocale = Locale.ENGLISH;

    public void setDefaultLocale(Locale locale) {
        this.defaultLocale = locale;
    }

    public Locale getDefaultLocale() {
        return defaultLocale;
    }
}
