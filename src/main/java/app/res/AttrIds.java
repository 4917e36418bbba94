/*
 * Holds a fixed table of int identifiers as public static fields, in one group with upper-case
 * suffixes and one with lower-case suffixes, and callers read them by name. No field is final, so
 * each is a plain static variable set when the class initializes. A reader therefore always sees
 * the value stored at that moment, and no field can serve as a switch case label.
 */
package app.res;

/**
 * Declared abstract, so new AttrIds() does not compile; all state is static, so no instance is
 * needed to read it.
 */
public abstract class AttrIds {

    /**
     * Values in this group rise in declaration order from 2130969503 to 2130970007, starting one
     * above attrLowerZ (2130969502).
     */
    public static int attrUpperA = 2130969503;
    public static int attrUpperB = 2130969508;
    public static int attrUpperC = 2130969509;
    public static int attrUpperD = 2130969511;
    public static int attrUpperE = 2130969531;
    public static int attrUpperF = 2130969549;
    public static int attrUpperG = 2130969660;
    public static int attrUpperH = 2130969671;
    public static int attrUpperI = 2130969706;
    public static int attrUpperJ = 2130969739;
    public static int attrUpperK = 2130969740;
    public static int attrUpperL = 2130969842;
    public static int attrUpperM = 2130969876;
    public static int attrUpperN = 2130970007;

    /**
     * This group also rises in declaration order and ends at 2130969502, so every value here is
     * below every value in the upper group.
     */
    public static int attrLowerA = 2130968706;
    public static int attrLowerB = 2130968708;
    public static int attrLowerC = 2130968794;
    public static int attrLowerD = 2130968861;
    public static int attrLowerE = 2130968877;
    public static int attrLowerF = 2130968884;
    public static int attrLowerG = 2130968966;
    public static int attrLowerH = 2130969048;
    public static int attrLowerI = 2130969049;
    public static int attrLowerJ = 2130969050;
    public static int attrLowerK = 2130969052;
    public static int attrLowerL = 2130969250;
    public static int attrLowerM = 2130969251;
    public static int attrLowerN = 2130969412;
    public static int attrLowerO = 2130969413;
    public static int attrLowerP = 2130969427;
    public static int attrLowerQ = 2130969435;
    public static int attrLowerR = 2130969438;
    public static int attrLowerS = 2130969448;
    public static int attrLowerT = 2130969455;
    public static int attrLowerU = 2130969479;
    public static int attrLowerV = 2130969493;
    public static int attrLowerW = 2130969497;
    public static int attrLowerX = 2130969499;
    public static int attrLowerY = 2130969501;
    public static int attrLowerZ = 2130969502;
}
