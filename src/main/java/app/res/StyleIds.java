/*
 * Holds seventeen int identifiers as public static, non-final fields that callers read by name,
 * rising in declaration order.
 */
package app.res;

public abstract class StyleIds {

    public static int styleA = 2131951947;
    public static int styleB = 2131952252;
    public static int styleC = 2131952534;
    public static int styleD = 2131952541;
    public static int styleE = 2131952542;
    public static int styleF = 2131952656;
    public static int styleG = 2131952709;
    public static int styleH = 2131952756;
    public static int styleI = 2131952764;
    public static int styleJ = 2131952778;
    public static int styleK = 2131952788;
    /**
     * styleK and styleL differ by exactly one (2131952788 and 2131952789), as do styleM and
     * styleN.
     */
    public static int styleL = 2131952789;
    public static int styleM = 2131952796;
    public static int styleN = 2131952797;
    public static int styleO = 2131952821;
    public static int styleP = 2131952856;
    public static int styleQ = 2131952864;
}
