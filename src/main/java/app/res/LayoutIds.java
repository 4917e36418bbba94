/*
 * Holds nineteen int identifiers as public static fields that callers read by name, with values
 * rising in declaration order.
 */
package app.res;

public abstract class LayoutIds {

    /**
     * Values are not contiguous: for example layoutA is 2131492905 and layoutB is 2131492916, so
     * no field can be reached from another by adding a fixed offset.
     */
    public static int layoutA = 2131492905;
    public static int layoutB = 2131492916;
    public static int layoutC = 2131492917;
    public static int layoutD = 2131492918;
    public static int layoutE = 2131492935;
    public static int layoutF = 2131492936;
    public static int layoutG = 2131492937;
    public static int layoutH = 2131492939;
    public static int layoutI = 2131492940;
    public static int layoutJ = 2131492941;
    public static int layoutK = 2131492950;
    public static int layoutL = 2131492951;
    public static int layoutM = 2131492952;
    public static int layoutN = 2131492954;
    public static int layoutO = 2131492956;
    public static int layoutP = 2131492959;
    public static int layoutQ = 2131492960;
    public static int layoutR = 2131492965;
    public static int layoutS = 2131492966;

}
