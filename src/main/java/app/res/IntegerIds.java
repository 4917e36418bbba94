/*
 * Holds one public static, non-final int identifier that callers read by name.
 */
package app.res;

public abstract class IntegerIds {

    public static int integerA = 2131361848;
}
