// Stand-in for the SearchableSpinner library (JCenter-era, not served by any registry here): a plain
// Spinner with the constructors a layout needs. The app only sets its adapter and item listener.
package com.toptoche.searchablespinnerlibrary

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatSpinner

class SearchableSpinner @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatSpinner(context, attrs)
