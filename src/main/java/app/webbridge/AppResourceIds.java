package app.webbridge;

/**
 * Resource ids the web shell reads at run time. layoutId is the bool that turns the Google Wallet
 * bridge on.
 */
public abstract class AppResourceIds {

    public static int layoutId = com.dorderio.menus.R.bool.layoutId;
}
