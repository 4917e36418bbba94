/*
 * Holds six int identifiers as public static, non-final fields that callers read by name; the
 * values rise in declaration order.
 */
package app.res;

public abstract class BoolIds {

    public static int boolA = 2131099755;
    public static int boolB = 2131100545;
    public static int boolC = 2131100570;
    public static int boolD = 2131100597;
    public static int boolE = 2131100598;
    public static int boolF = 2131100601;
}
