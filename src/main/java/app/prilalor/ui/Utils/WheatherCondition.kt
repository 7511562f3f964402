/*
 * Turns raw values into display text for weather and day labels. wheather maps an integer
 * condition code from 0 through 47 to a fixed escaped string literal and returns null for any
 * other code. dayNameFromHindi and dayName each map seven exact string labels to day-name string
 * resources read through the given Context. None of the functions keeps state, so they can be
 * called in any order, and any input they do not match, including null, yields null rather than an
 * error.
 */
package app.prilalor.ui.Utils

import android.content.Context
import app.prilalor.R

object WheatherCondition {
    /**
     * Looks the code up in a fixed when table, and the text returned does not depend on context,
     * which may be null. For example, code 26 hits its own branch and returns that literal, while
     * 48 or -1 falls through to else and returns null, so callers must handle a missing label.
     */
    @JvmStatic
    fun wheather(code: Int, context: Context?): String? {
        return when (code) {
            0 ->"\u092c\u0935\u0902\u0921\u0930"
            1 ->"\u0909\u0937\u094d\u0923\u0915\u091f\u093f\u092c\u0902\u0927\u0940\u092f \u0924\u0942\u092b\u093e\u0928"
            2 ->"\u0924\u0942\u092b\u093e\u0928"
            3 ->"\u092d\u092f\u093e\u0928\u0915 \u0917\u0930\u094d\u091c\u0928\u093e"
            4 ->"\u0917\u0930\u091c"
            5 ->"\u092e\u093f\u0936\u094d\u0930\u093f\u0924 \u092c\u093e\u0930\u093f\u0936 \u0914\u0930 \u092c\u0930\u094d\u092b"
            6 ->"\u092e\u093f\u0936\u094d\u0930\u093f\u0924 \u092c\u093e\u0930\u093f\u0936 \u0914\u0930 \u0913\u0932\u0947 \u0915\u0947 \u0938\u093e\u0925 \u0935\u0930\u094d\u0937\u093e"
            7 ->"\u092e\u093f\u0936\u094d\u0930\u093f\u0924 \u092c\u0930\u094d\u092b \u0914\u0930 \u0913\u0932\u0947 \u0915\u0947 \u0938\u093e\u0925 \u0935\u0930\u094d\u0937\u093e"
            8 ->"\u091c\u092e\u093e \u0926\u0947\u0928\u0947 \u0935\u093e\u0932\u0940 \u0939\u0935\u093e"
            9 ->"\u092c\u0942\u0902\u0926\u093e \u092c\u093e\u0902\u0926\u0940"
            10 ->"\u092c\u0930\u094d\u092b\u093c\u0940\u0932\u0940 \u0935\u0930\u094d\u0937\u093e"
            11 ->"\u092c\u093e\u0930\u093f\u0936"
            12 ->"\u092c\u093e\u0930\u093f\u0936"
            13 ->"\u092c\u0930\u094d\u092b \u0906\u0902\u0927\u0940"
            14 ->"\u0939\u0932\u094d\u0915\u0940 \u092c\u0930\u094d\u092b\u093c\u092c\u093e\u0930\u0940"
            15 ->"\u0909\u0921\u093c\u0924\u0940 \u0939\u0941\u0908 \u092c\u0930\u094d\u092b\u093c"
            16 ->"\u0939\u093f\u092e\u092a\u093e\u0924"
            17 ->"\u0913\u0932\u093e"
            18 ->"\u0913\u0932\u0947 \u0915\u0947 \u0938\u093e\u0925 \u0935\u0930\u094d\u0937\u093e"
            19 ->"\u0927\u0942\u0932"
            20 ->"\u0927\u0942\u092e\u093f\u0932"
            21 ->"\u0927\u0941\u0928\u094d\u0927"
            22 ->"\u0927\u0941\u090f\u0901 \u0915\u0947 \u0930\u0902\u0917 \u0915\u093e"
            23 ->"\u0927\u092e\u0915\u0940 \u0938\u0947"
            24 ->"\u0924\u0942\u092b\u093e\u0928\u0940"
            25 ->"\u0938\u0930\u094d\u0926\u0940"
            26 ->"\u092c\u093e\u0926\u0932"
            27 ->"\u091c\u094d\u092f\u093e\u0926\u093e\u0924\u0930 \u092c\u093e\u0926\u0932 (\u0930\u093e\u0924)"
            28 ->"\u091c\u094d\u092f\u093e\u0926\u093e\u0924\u0930 \u092c\u093e\u0926\u0932 (\u0926\u093f\u0928)"
            29 ->"\u0906\u0902\u0936\u093f\u0915 \u0930\u0942\u092a \u0938\u0947 \u092c\u093e\u0926\u0932 (\u0930\u093e\u0924)"
            30 ->"\u0906\u0902\u0936\u093f\u0915 \u0930\u0942\u092a \u0938\u0947 \u092c\u093e\u0926\u0932 \u091b\u093e\u090f \u0930\u0939\u0947\u0902\u0917\u0947 (\u0926\u093f\u0928)"
            31 ->"\u092c\u093f\u0928\u093e \u092c\u093e\u0926\u0932 \u0935\u093e\u0932\u0940 (\u0930\u093e\u0924)"
            32 ->"\u0927\u0942\u092a"
            33 ->"\u0928\u093f\u0937\u094d\u092a\u0915\u094d\u0937 (\u0930\u093e\u0924)"
            34 ->"\u0909\u091a\u093f\u0924 (\u0926\u093f\u0928)"
            35 ->"\u092e\u093f\u0936\u094d\u0930\u093f\u0924 \u092c\u093e\u0930\u093f\u0936 \u0914\u0930 \u0913\u0932\u094b\u0902"
            36 ->"\u0917\u0930\u092e"
            37 ->"\u0905\u0932\u0917 \u0925\u0932\u0917 \u092c\u093e\u0926\u0932\u094b\u0902 \u0915\u093e \u0917\u0930\u091c\u0928\u093e"
            38 ->"\u0905\u0938\u094d\u0924\u0935\u094d\u092f\u0938\u094d\u0924 \u0906\u0901\u0927\u0940"
            39 ->"\u092c\u093f\u0916\u0930\u0940 \u0939\u0941\u0908 \u092c\u093e\u0930\u093f\u0936 (\u0926\u093f\u0928)"
            40 ->"\u092d\u093e\u0930\u0940 \u0935\u0930\u094d\u0937\u093e"
            41 ->"\u092c\u093f\u0916\u0930\u0947 \u0939\u093f\u092e\u092a\u093e\u0924 (\u0926\u093f\u0928)"
            42 ->"\u092d\u093e\u0930\u0940 \u092c\u0930\u094d\u092b"
            43 ->"\u092c\u0930\u094d\u092b\u093e\u0928\u0940 \u0924\u0942\u092b\u093e\u0928"
            44 ->"\u0909\u092a\u0932\u092c\u094d\u0927 \u0928\u0939\u0940\u0902 \u0939\u0948"
            45 ->"\u092c\u093f\u0916\u0930\u0940 \u0939\u0941\u0908 \u092c\u093e\u0930\u093f\u0936 (\u0930\u093e\u0924)"
            46 ->"\u092c\u093f\u0916\u0930\u0940 \u0939\u0941\u0908 \u092c\u0930\u094d\u092b \u0915\u0940 \u092c\u094c\u091b\u093e\u0930\u0947\u0902 (\u0930\u093e\u0924)"
            47 ->"\u092c\u093f\u0916\u0930\u0947 \u0939\u0941\u090f \u0917\u0930\u091c \u0915\u0947 \u0938\u093e\u0925 \u091b\u0940\u0902\u091f\u0947"
            else -> null
        }
    }

    /**
     * Matching is exact and case-sensitive against seven literal labels, each sent to its day
     * resource. The result comes from the context's resources, so it follows the device's locale
     * and resource qualifiers. A null name or any other spelling, such as a label with a trailing
     * space, reaches else and returns null.
     */
    @JvmStatic
    fun dayNameFromHindi(name:String?,context: Context):String?{
        // The resource names wednessday and thrusday are referenced exactly as declared, so
        // renaming them in the string resources means changing both this function and dayName.
        return when(name){
            "सोम"->context.resources.getString(R.string.monday)
            "मंगल"->context.resources.getString(R.string.tuesday)
            "बुध"->context.resources.getString(R.string.wednessday)
            "गुरु"->context.resources.getString(R.string.thrusday)
            "शुक्र"->context.resources.getString(R.string.friday)
            "शनि"->context.resources.getString(R.string.saturday)
            "रवि"->context.resources.getString(R.string.sunday)
            else -> null
        }
    }

    /**
     * Does the same lookup as dayNameFromHindi but is keyed on the exact abbreviations Mon through
     * Sun. Inputs such as mon, Monday or null all return null, so callers must pass exactly this
     * form.
     */
    @JvmStatic
    fun dayName(name:String?,context: Context):String?{
        return when(name){
            "Mon"->context.resources.getString(R.string.monday)
            "Tue"->context.resources.getString(R.string.tuesday)
            "Wed"->context.resources.getString(R.string.wednessday)
            "Thu"->context.resources.getString(R.string.thrusday)
            "Fri"->context.resources.getString(R.string.friday)
            "Sat"->context.resources.getString(R.string.saturday)
            "Sun"->context.resources.getString(R.string.sunday)
            else -> null
        }
    }
}
