package com.elrilix.whitelabel.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.AutoCompleteTextView
import android.widget.ProgressBar

/** The app's progress indicator. */
class CCSProgressView(context: Context, attrs: AttributeSet?) : ProgressBar(context, attrs)

/** The search field of the project chooser. */
class ClearableAutoEditText(context: Context, attrs: AttributeSet?) : AutoCompleteTextView(context, attrs)
