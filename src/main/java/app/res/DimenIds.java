/*
 * Holds two groups of int identifiers as public static fields, told apart by an upper-case or
 * lower-case suffix, for callers to read by name. The fields are not final, so they are ordinary
 * static variables assigned at class initialization. Code elsewhere reads the stored value at run
 * time rather than a copy fixed when it was compiled.
 */
package app.res;

/**
 * Declared abstract, so it cannot be instantiated; since every member is static, no instance is
 * needed.
 */
public abstract class DimenIds {

    /**
     * Rises from 2131166004 to 2131166200 in declaration order; dimenUpperA is one above
     * dimenLowerZ.
     */
    public static int dimenUpperA = 2131166004;
    public static int dimenUpperB = 2131166005;
    public static int dimenUpperC = 2131166006;
    public static int dimenUpperD = 2131166007;
    public static int dimenUpperE = 2131166008;
    public static int dimenUpperF = 2131166013;
    public static int dimenUpperG = 2131166014;
    public static int dimenUpperH = 2131166061;
    public static int dimenUpperI = 2131166062;
    public static int dimenUpperJ = 2131166064;
    public static int dimenUpperK = 2131166068;
    public static int dimenUpperL = 2131166069;
    public static int dimenUpperM = 2131166070;
    public static int dimenUpperN = 2131166082;
    public static int dimenUpperO = 2131166083;
    public static int dimenUpperP = 2131166084;
    public static int dimenUpperQ = 2131166085;
    public static int dimenUpperR = 2131166086;
    public static int dimenUpperS = 2131166107;
    public static int dimenUpperT = 2131166109;
    public static int dimenUpperU = 2131166138;
    public static int dimenUpperV = 2131166172;
    public static int dimenUpperW = 2131166185;
    public static int dimenUpperX = 2131166198;
    public static int dimenUpperY = 2131166199;
    public static int dimenUpperZ = 2131166200;

    /**
     * Apart from dimenLowerZero, this group rises in declaration order from 2131165313 to
     * 2131166003, all below the upper group.
     */
    public static int dimenLowerA = 2131165313;
    /**
     * Breaks the order of its group: at 2131166201 it is one above dimenUpperZ, the largest
     * upper-case value, and larger than every other field in the class.
     */
    public static int dimenLowerZero = 2131166201;
    public static int dimenLowerB = 2131165323;
    public static int dimenLowerC = 2131165338;
    public static int dimenLowerD = 2131165339;
    public static int dimenLowerE = 2131165345;
    public static int dimenLowerF = 2131165380;
    public static int dimenLowerG = 2131165381;
    public static int dimenLowerH = 2131165384;
    public static int dimenLowerI = 2131165385;
    public static int dimenLowerJ = 2131165386;
    public static int dimenLowerK = 2131165446;
    public static int dimenLowerL = 2131165448;
    public static int dimenLowerM = 2131165450;
    public static int dimenLowerN = 2131165451;
    public static int dimenLowerO = 2131165657;
    public static int dimenLowerP = 2131165839;
    public static int dimenLowerQ = 2131165983;
    public static int dimenLowerR = 2131165984;
    public static int dimenLowerS = 2131165985;
    public static int dimenLowerT = 2131165991;
    public static int dimenLowerU = 2131165994;
    public static int dimenLowerV = 2131165999;
    public static int dimenLowerW = 2131166000;
    public static int dimenLowerX = 2131166001;
    public static int dimenLowerY = 2131166002;
    public static int dimenLowerZ = 2131166003;
}
