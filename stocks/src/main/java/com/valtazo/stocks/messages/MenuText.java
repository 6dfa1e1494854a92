package com.valtazo.stocks.messages;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Texts of the menus: inventory titles, button names and lore labels. Each constant maps to a key
 * under the "menu-text" section of the config.
 */
public enum MenuText {

    POPULAR_INVENTORY_TITLE("popular-inventory-title"),
    PORTFOLIO("portfolio"),
    BUY_MENU_TITLE("buy-menu-title"),
    SELL_MENU_TITLE("sell-menu-title"),
    STOCKBROKER("stockbroker"),
    STOCKBROKER_BUY("stockbroker-buy"),
    STOCKBROKER_PORTFOLIO("stockbroker-portfolio"),
    STOCKBROKER_POPULAR("stockbroker-popular"),
    PREVIOUS_PAGE("previous-page"),
    CLOSE("close"),
    NEXT_PAGE("next-page"),
    BUY_BUTTON("buy-button"),
    SELL_BUTTON("sell-button"),
    SELL_ALL_BUTTON("sell-all-button"),
    COST("cost"),
    COMPANY("company"),
    PRICE("price"),
    CHANGE("change"),
    SHARES("shares"),
    INVESTED("invested"),
    VALUE("value"),
    NOT_AVAILABLE("not-available");

    private static final String SECTION = "menu-text";
    /**
     * setConfig must run before any text is read. Until then toString throws on the null config.
     */
    private static FileConfiguration config = null;
    private final String path;

    MenuText(String path) {
        this.path = path;
    }

    /**
     * Later reads use the new config. Texts already built, such as inventory titles, keep the old
     * values.
     */
    public static void setConfig(FileConfiguration config) {
        MenuText.config = config;
    }

    /**
     * The colour and format codes the text starts with, e.g. "&2&lPortfolio" gives the codes of
     * "&2&l". Empty when the text starts with plain characters.
     */
    public String getPrefix() {
        String text = toString();
        int end = 0;

        // Only pairs of COLOR_CHAR plus a known code count. The end + 1 bound guards charAt, so a
        // lone trailing COLOR_CHAR stops the scan.
        while (end + 1 < text.length() && text.charAt(end) == ChatColor.COLOR_CHAR
                && ChatColor.getByChar(text.charAt(end + 1)) != null) {
            end += 2;
        }

        return ChatColor.getLastColors(text.substring(0, end));
    }

    @Override
    public String toString() {
        // A missing key shows the key itself rather than failing while a menu is built.
        return ChatColor.translateAlternateColorCodes('&', config.getString(SECTION + "." + path, path));
    }

}
