/*
 * Holds twenty-five int identifiers as public static fields for callers to read by name; values
 * rise in declaration order from 2131886115 to 2131886344.
 */
package app.res;

/**
 * Declared abstract, so it cannot be instantiated; since no field is final, each value is a static
 * variable that can be reassigned at run time and is not a compile-time constant.
 */
public abstract class StringIds {

    public static int stringA = 2131886115;
    public static int stringB = 2131886124;
    public static int stringC = 2131886125;
    public static int stringD = 2131886126;
    public static int stringE = 2131886127;
    public static int stringF = 2131886177;
    public static int stringG = 2131886178;
    public static int stringH = 2131886259;
    public static int stringI = 2131886260;
    public static int stringJ = 2131886261;
    public static int stringK = 2131886262;
    public static int stringL = 2131886275;
    public static int stringM = 2131886276;
    public static int stringN = 2131886281;
    public static int stringO = 2131886282;
    public static int stringP = 2131886290;
    /**
     * stringQ through stringW take seven consecutive values, 2131886297 to 2131886303.
     */
    public static int stringQ = 2131886297;
    public static int stringR = 2131886298;
    public static int stringS = 2131886299;
    public static int stringT = 2131886300;
    public static int stringU = 2131886301;
    public static int stringV = 2131886302;
    public static int stringW = 2131886303;
    public static int stringX = 2131886328;
    public static int stringY = 2131886344;
}
