/*
 * Holds two groups of int identifiers as public static fields, one with upper-case and one with
 * lower-case suffixes, which callers read by name. No field is final, so each is a static variable
 * assigned when the class initializes, and any value later stored here is what every reader then
 * sees. The lower-case group sits entirely below the upper-case group, so no value is shared
 * between them.
 */
package app.res;

/**
 * Declared abstract, so it cannot be instantiated; all its state is static.
 */
public abstract class ViewIds {

    /**
     * Rises in declaration order from 2131296586 to 2131296805; viewUpperA is one above
     * viewLowerZ.
     */
    public static int viewUpperA = 2131296586;
    public static int viewUpperB = 2131296587;
    public static int viewUpperC = 2131296590;
    public static int viewUpperD = 2131296597;
    public static int viewUpperE = 2131296599;
    public static int viewUpperF = 2131296603;
    public static int viewUpperG = 2131296709;
    public static int viewUpperH = 2131296723;
    public static int viewUpperI = 2131296724;
    public static int viewUpperJ = 2131296776;
    public static int viewUpperK = 2131296777;
    public static int viewUpperL = 2131296779;
    public static int viewUpperM = 2131296780;
    public static int viewUpperN = 2131296781;
    public static int viewUpperO = 2131296782;
    public static int viewUpperP = 2131296783;
    public static int viewUpperQ = 2131296784;
    public static int viewUpperR = 2131296793;
    public static int viewUpperS = 2131296805;

    /**
     * Rises in declaration order from 2131296379 to 2131296585; from viewLowerS to viewLowerZ
     * (2131296576 to 2131296585) only 2131296577 and 2131296582 are skipped.
     */
    public static int viewLowerA = 2131296379;
    public static int viewLowerB = 2131296390;
    public static int viewLowerC = 2131296392;
    public static int viewLowerD = 2131296411;
    public static int viewLowerE = 2131296419;
    public static int viewLowerF = 2131296435;
    public static int viewLowerG = 2131296437;
    public static int viewLowerH = 2131296438;
    public static int viewLowerI = 2131296497;
    public static int viewLowerJ = 2131296523;
    public static int viewLowerK = 2131296553;
    public static int viewLowerL = 2131296554;
    public static int viewLowerM = 2131296555;
    public static int viewLowerN = 2131296558;
    public static int viewLowerO = 2131296560;
    public static int viewLowerP = 2131296561;
    public static int viewLowerQ = 2131296563;
    public static int viewLowerR = 2131296570;
    public static int viewLowerS = 2131296576;
    public static int viewLowerT = 2131296578;
    public static int viewLowerU = 2131296579;
    public static int viewLowerV = 2131296580;
    public static int viewLowerW = 2131296581;
    public static int viewLowerX = 2131296583;
    public static int viewLowerY = 2131296584;
    public static int viewLowerZ = 2131296585;
}
