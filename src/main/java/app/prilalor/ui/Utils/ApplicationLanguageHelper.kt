/*
 * Builds a context whose configuration uses a chosen language, wrapped in the app theme. wrap sets
 * the process default Locale and writes it into the configuration with the call that fits the API
 * level. On Jelly Bean MR1 and later it derives a new configuration context; older releases update
 * the existing resources in place.
 */
package app.prilalor.ui.Utils

import android.annotation.TargetApi
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import androidx.appcompat.view.ContextThemeWrapper
import app.prilalor.R
import java.util.Locale

class ApplicationLanguageHelper(base: Context) :
    ContextThemeWrapper(base, R.style.AppTheme) {

    companion object {
        fun wrap(context: Context, language: String): ContextThemeWrapper {
            var context = context
            var config = context.getResources().getConfiguration()
            // An empty language skips all changes and just wraps the original context in the
            // theme.
            if (language != "") {
                val localeItem = Locale(language)
                Locale.setDefault(localeItem)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    setSystemLocale(config, localeItem)
                } else {
                    setSystemLocaleLegacy(config, localeItem)
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // Layout direction follows the locale; for example, "ar" gives right-to-left.
                    config.setLayoutDirection(localeItem)
                    context = context.createConfigurationContext(config)
                } else {
                    context.getResources()
                        .updateConfiguration(config, context.getResources().getDisplayMetrics())
                }
            }

            return ApplicationLanguageHelper(context)
        }

        @Suppress("DEPRECATION")
        fun setSystemLocaleLegacy(config: Configuration, locale: Locale) {
            config.locale = locale
        }

        @TargetApi(Build.VERSION_CODES.N)
        fun setSystemLocale(config: Configuration, locale: Locale) {
            config.setLocale(locale)
        }

    }
}
