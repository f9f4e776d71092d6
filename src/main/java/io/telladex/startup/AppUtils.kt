/*
 * Stateless helpers shared across the app: number and amount formatting, email checks, dp
 * conversion, string lookup by resource name, locale and phone country codes, yyyyMMdd date
 * parsing, image loading, URL opening and status bar styling. Most methods stand alone.
 * formatAmount builds on toPlainNumber, and getLocalPhoneNumber builds on getCountryCode, which
 * prefers the session's phone country code and otherwise falls back to the telephony network
 * country. getCountryIso3 and getCountryCode get the application context from
 * StartupApplication.helper instead of taking it as a parameter.
 */
package io.telladex.startup

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target
import com.google.android.gms.security.ProviderInstaller
import java.math.BigDecimal
import java.text.DecimalFormat
import java.util.Calendar
import java.util.Locale
import javax.net.ssl.SSLContext
import org.json.JSONObject

object AppUtils {

    fun toPlainNumber(o: Any?): String {
        // Null becomes "", and the text must parse as a BigDecimal; an empty or non-numeric value
        // throws NumberFormatException to the caller.
        var s = o?.toString() ?: ""

        var d = BigDecimal(s)
        // stripTrailingZeros with toPlainString drops trailing fraction zeros without scientific
        // notation: 1.500 gives "1.5", and 100 gives "100", not "1E+2".
        s = d.stripTrailingZeros().toPlainString()
        return s
    }

    fun isValidEmail(target: String): Boolean {
        return if (TextUtils.isEmpty(target)) {
            false
        } else {
            Patterns.EMAIL_ADDRESS.matcher(target).matches()
        }
    }

    // define method for converting DPs to pixels
    fun dpToPx(dp: Int, context: Context): Int {
        val r = context.resources
        // The density factor is multiplied in and rounded to the nearest pixel: 16 dp at density
        // 2.75 gives 44.
        val px = Math.round(dp * r.displayMetrics.density)
        return px
    }

    fun getStringByName(context: Context, aString: String?): String {
        return try {

            val res = context.resources.getIdentifier(
                aString, "string",
                context.packageName
            )
            // getIdentifier returns 0 when no string resource has that name, so unknown names give
            // "".
            if (res > 0) context.getString(res) else ""

        } catch (e: Exception) {
            ""
        }

    }

    fun getCountryIso3(): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Reads the first locale of the application context's configuration; the locale list
            // exists from API 24, and older releases read the single locale field.
            StartupApplication.helper.getAppContext().resources.configuration.locales[0].isO3Country
        } else StartupApplication.helper.getAppContext().resources.configuration.locale.isO3Country
    }

    fun getLanguageCode(context: Context): String {

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.resources.configuration.locales[0].language
        } else context.resources.configuration.locale.language
    }

    /**
     * The whole part is grouped and the fraction is appended unchanged, with no rounding: 1234.50
     * becomes "1234.5", then "1,234.5". With no fraction, the plain number is formatted, so 1234
     * and "1234" give "1,234".
     */
    fun formatAmount(amount: Any): String {
        val d = AppUtils.toPlainNumber(amount)

        val splited = d.split(".")
        val rest = if (splited.size > 1) splited[1] else "0"
        // The fraction is numeric only for choosing the branch; it is appended as text, so leading
        // zeros survive, as in 1.05.
        val dRest = rest.toDoubleOrNull() ?: 0.0
        return if (dRest > 0) {
            val x = DecimalFormat("#,###")
            // "-0" parses to 0, so its sign is put back by hand: -0.5 stays "-0.5".
            String.format("${if (splited[0] == "-0") "-" else ""}${x.format(splited[0].toLongOrNull() ?: 0)}.${rest}")
        } else {
            val x = DecimalFormat(String.format("#,###"))
            x.format(BigDecimal(d))
        }


    }

    fun getLocalPhoneNumber(phone_number: String): String {

        if (phone_number.length > 0) {
            val countryCode = getCountryCode()
            val n = countryCode.length
            val front = phone_number.substring(0, n)
            // Only a number that starts with the country code is converted: with code "44",
            // "441234" becomes "01234", and any other number gives "". When getCountryCode returns
            // "", the prefix always matches and the whole number gets a leading 0.
            if (front == countryCode) {

                val rest = phone_number.substring(n)
                val localNumber = "0" + rest

                Log.d("Startup", "getLocalPhoneNumber:${localNumber}")

                return localNumber
            }
        }

        return ""
    }

    fun parseDateMillis(date: String): Long {
        if (date.length >= 8) {
            try {


                val year = date.substring(0, 4).toInt()
                val month = date.substring(4, 6).toInt()
                val day = date.substring(6, 8).toInt()


                val c = Calendar.getInstance()
                c.clear()
                // Calendar months start at 0, hence month - 1. clear() has already zeroed seconds
                // and milliseconds, so the result is exactly 23:00 local time on that day.
                c.set(year, month - 1, day, 23, 0)
                return c.timeInMillis
            } catch (e: Exception) {
                // A non-digit in the first eight characters makes toInt throw, so the result is 0,
                // the same as for strings shorter than eight.
                return 0
            }
        }
        return 0

    }

    /**
     * A non-empty phone country code from the session is returned as is. Otherwise the network country ISO
     * is matched against CountryCodes entries of the form "code,ISO". If nothing matches, the
     * result is "". Each entry needs a comma, or e[1] throws.
     */
    fun getCountryCode(): String {
        if (SessionStore.instance.getUserSession().getPhoneCountryCode() == "") {
            val context = StartupApplication.helper.getAppContext()
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // The network ISO is two lower-case letters, so it is upper-cased to compare with the
            // ISO side of each entry.
            val countryCodeValue = tm.networkCountryIso.uppercase(Locale.getDefault())


            val array = context.resources.getStringArray(R.array.CountryCodes)
            var code = ""
            for (c in array) {
                val e = c.split(",")

                val countryCode = e[1]

                // Only the ISO side is trimmed, so a space after the comma is tolerated; the code
                // side is returned as stored, and the first match wins.
                if (countryCode.trim() == countryCodeValue) {
                    code = e[0]
                    break

                }

            }
            return code

        } else {
            return SessionStore.instance.getUserSession().getPhoneCountryCode()
        }

    }

    fun loadImage(context: View?, url: String, imageView: ImageView?): Boolean {

        if (context == null || imageView == null) return false
        try {


            // The View ties the request to its lifecycle, the current drawable stays as the
            // placeholder while loading, and SIZE_ORIGINAL loads at source dimensions. true means
            // the request started, not that the image arrived.
            Glide.with(context).load(url).placeholder(imageView.drawable)
                .override(Target.SIZE_ORIGINAL).into(imageView)
            return true

        } catch (e: Exception) {
            return false
        }

    }

    fun openUrl(activity: Activity, url: String) {
        try {
            val uri = Uri.parse(url)
            // Only ActivityNotFoundException, raised when no app handles the view intent, is
            // caught, and it shows a long toast.
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: android.content.ActivityNotFoundException) {
            Toast.makeText(
                activity,
                "No application can handle this request." + " Please install a web browser or check your URL.",
                Toast.LENGTH_LONG
            ).show()
            e.printStackTrace()
        }

    }

    fun isPositiveInt(jsonObject: JSONObject, key: String): Boolean {
        // optInt falls back to 0 for a missing or non-numeric key, so those count as not positive.
        val v = jsonObject.optInt(key, 0)
        return v > 0
    }


    /**
     * Makes the status bar transparent.
     *
     * @param activity
     */
    fun setStatusBarTransparent(activity: Activity) {
        val version = Build.VERSION.SDK_INT

        if (version >= Build.VERSION_CODES.LOLLIPOP) {
            // A transparent status bar colour needs FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and the
            // translucent flag cleared; LAYOUT_FULLSCREEN lets content draw under the bar.
            activity.window.setStatusBarColor(Color.TRANSPARENT)
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            activity.window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            )
        } else if (version >= Build.VERSION_CODES.KITKAT) {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                activity.window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                )
            } else {
                activity.window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                )
            }

        // The light status bar flag is added to the flags set above.
        if (version >= Build.VERSION_CODES.M) {
            activity.window.getDecorView()
                .setSystemUiVisibility(activity.window.getDecorView().getSystemUiVisibility() or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        }


    }

    /**
     * On API 24, requests a TLSv1.2 context and updates the security provider.
     */
    fun ensureTls12(context: Context) {

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
            try {

                SSLContext.getInstance("TLSv1.2");
                // Any failure from the provider update is caught and ignored, so the caller
                // continues either way.
                ProviderInstaller.installIfNeeded(context);
            } catch (e: Exception) {

            }
        }
    }

    fun prepare(context: Context) {

    }
}
