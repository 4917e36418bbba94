package app.webbridge;

/**
 * String ids the navigation guard reads at run time: okLabelId is the app's own link scheme,
 * spareStringId1 and spareStringId2 the blocked-payment dialog's message and title.
 */
public abstract class OtaStringIds {

    public static int okLabelId = com.dorderio.menus.R.string.okLabelId;
    public static int spareStringId1 = com.dorderio.menus.R.string.spareStringId1;
    public static int spareStringId2 = com.dorderio.menus.R.string.spareStringId2;
}
