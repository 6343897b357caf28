package app.base

import androidx.fragment.app.FragmentActivity

/**
 * Base class of the app's screens: a FragmentActivity, so screens can show fragments and sheets.
 */
open class BaseActivity : FragmentActivity()
