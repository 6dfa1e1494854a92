package com.valtazo.stocks.inventories;

import com.valtazo.stocks.api.core.IStock;
import com.valtazo.stocks.api.core.IStockData;
import com.valtazo.stocks.api.utils.FormatUtil;
import com.valtazo.stocks.messages.MenuText;
import com.valtazo.stocks.messages.MessageBuilder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * An emerald standing for one stock. Its display name is only the symbol plus a colour, so menus
 * read the symbol back with ChatColor.stripColor. The lore shows the company, price and change,
 * and with a holding also the shares, the amount invested and their value at the latest price.
 */
public class StockItemStack extends ItemStack {

    public StockItemStack(IStockData stockData) {
        this(stockData, null);
    }

    public StockItemStack(IStockData stockData, IStock stock) {
        super(Material.EMERALD);
        ItemMeta meta = getItemMeta();
        String symbol = stockData.getSymbol();
        // With no symbol, the name is the not-available text in green.
        meta.setDisplayName(ChatColor.GREEN + (symbol == null ? MenuText.NOT_AVAILABLE.toString() : symbol));

        // Room for six lines: three about the stock and three about the holding.
        List<String> lore = new ArrayList<>(6);
        BigDecimal price = stockData.getLatestPrice();
        String company = stockData.getCompanyName();
        lore.add(MenuText.COMPANY + " " + (company == null ? MenuText.NOT_AVAILABLE : company));
        lore.add(MenuText.PRICE + " " + (price == null ? MenuText.NOT_AVAILABLE : MessageBuilder.formatMoney(price.doubleValue())));
        lore.add(MenuText.CHANGE + " " + formatChange(stockData.getChangePercent()));

        if (stock != null) {
            double shares = stock.getShares();
            lore.add(MenuText.SHARES + " " + MessageBuilder.formatShares(shares));
            lore.add(MenuText.INVESTED + " " + MessageBuilder.formatMoney(stock.getInvested()));
            lore.add(MenuText.VALUE + " " + MessageBuilder.formatValue(price, shares));
        }

        meta.setLore(lore);
        setItemMeta(meta);
    }

    /**
     * The change is a fraction, so 0.0123 is shown as "+1.23%", green when not negative and red
     * when negative.
     */
    private static String formatChange(BigDecimal changePercent) {
        if (changePercent == null)
            return MenuText.NOT_AVAILABLE.toString();

        // For example, 0.01234 × 100 = 1.234, which at 2 places becomes 1.23 with FormatUtil's
        // rounding mode.
        BigDecimal percent = changePercent.multiply(BigDecimal.valueOf(100)).setScale(2, FormatUtil.ROUNDING_MODE);

        // Zero is not negative, so it shows as "+0.00%".
        if (percent.signum() < 0)
            return ChatColor.RED + percent.toPlainString() + "%";

        return ChatColor.GREEN + "+" + percent.toPlainString() + "%";
    }

}
