/*
 * Holds nine int identifiers as public static, non-final fields read by name, rising in
 * declaration order from 2131230892 to 2131230985.
 */
package app.res;

public abstract class DrawableIds {

    public static int drawableA =  2131230892;
    public static int drawableB =  2131230939;
    public static int drawableC =  2131230941;
    public static int drawableD =  2131230949;
    public static int drawableE =  2131230950;
    public static int drawableF =  2131230951;
    public static int drawableG =  2131230960;
    public static int drawableH =  2131230963;
    public static int drawableI =  2131230985;

}
