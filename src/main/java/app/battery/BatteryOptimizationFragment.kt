/*
 * Shows a bottom sheet that asks the user to exempt the app from battery optimizations, and
 * decides when that sheet may appear. The companion's shouldShowPrompt checks a SharedPreferences
 * flag and show counter, an app-open counter and an interval and cap taken from experiment config.
 * showDialog then builds the fragment through newInstance, which passes the source in its
 * arguments. Each time the sheet is shown, the persisted show count goes up and a process-wide
 * flag is set that blocks any more prompts until the process restarts. onResume closes the sheet
 * once the exemption holds, and onDismiss reports the outcome to analytics.
 */
package app.battery

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import app.res.LayoutIds
import app.res.StringIds
import app.res.ViewIds
import app.sounds.AnalyticsManager
import app.util.PersistentCounter
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.quatalio.rainrain.RainRainApplication
import com.quatalio.rainrain.analytics.AnalyticsEvent
import com.quatalio.rainrain.experiments.ExperimentConfigLoader

class BatteryOptimizationFragment : BottomSheetDialogFragment() {
    
    /**
     * Stays "unknown" unless the arguments carry a "source" entry. It is sent with the shown
     * event.
     */
    private var source = "unknown"
    /**
     * Only openBatterySettings sets this to true. onDismiss reports it as "settings_opened".
     */
    private var settingsOpened = false
    private lateinit var analyticsManager: AnalyticsManager
    private lateinit var experimentManager: ExperimentConfigLoader

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Both managers are fetched here in onCreate because onCreateView reads experimentManager
        // and the callbacks use analyticsManager.
        val app = RainRainApplication.instance
        analyticsManager = app.analyticsManager
        experimentManager = app.experimentManager
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Below API 23 no view is inflated.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return null

        arguments?.let {
            source = it.getString("source", source)
        }

        val view = inflater.inflate(LayoutIds.batteryOptimization, container, false)
        
        val headlineView = view.findViewById<TextView>(ViewIds.headline)
        // The experiment value for "battery_optimization_headline" takes priority. The string
        // resource is only the default.
        headlineView.text = experimentManager.getConfigValue(
            "battery_optimization_headline", 
            getString(StringIds.batteryOptimizationHeadline)
        )
        
        view.findViewById<Button>(ViewIds.openSettingsButton).setOnClickListener { 
            openBatterySettings()
        }
        view.findViewById<Button>(ViewIds.doNotShowButton).setOnClickListener { 
            onDontShowAgainClick()
        }

        // Set up dialog show listener to track when dialog appears
        dialog?.setOnShowListener {
            // onDialogShown runs on each show of this dialog, so the count and analytics update
            // per display, not per fragment creation.
            onDialogShown(it)
        }

        return view
    }

    override fun onResume() {
        super.onResume()
        // Close the dialog once battery optimizations are ignored
        if (isIgnoringBatteryOptimizations(requireContext())) {
            dismiss()
        }
    }
    
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // This is queried again at dismiss time rather than cached, so it reflects any change made
        // in settings.
        val isIgnoring = isIgnoringBatteryOptimizations(requireContext())
        if (isIgnoring) {
            Toast.makeText(requireContext(), StringIds.batteryOptimizationIgnored, Toast.LENGTH_LONG).show()
        }
        
        // For example, opening settings and then granting the exemption sends settings_opened=true
        // and optimizations_ignored=true.
        analyticsManager.trackEvent(AnalyticsEvent.BATTERY_POPUP_CLOSED, mapOf(
            "settings_opened" to settingsOpened,
            "optimizations_ignored" to isIgnoring
        ))
    }

    private fun openBatterySettings() {
        val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        settingsOpened = true
    }

    private fun onDontShowAgainClick() {
        // Once this flag is stored, shouldShowPrompt returns false on every later check.
        requireContext()
            .getSharedPreferences(BATTERY_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(PREF_DIALOG_DO_NOT_SHOW, true)
            .apply()
        dismiss()
    }

    private fun onDialogShown(dialogInterface: DialogInterface) {
        (dialogInterface as BottomSheetDialog).findViewById<View>(app.resources.MaterialViewIds.bottomSheet)?.let { bottomSheet ->
            // Ensure full height
            val displayMetrics = Resources.getSystem().displayMetrics
            val screenHeight = displayMetrics.heightPixels
            // A peek height equal to the full screen height makes the sheet open fully expanded
            // instead of partly collapsed.
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(screenHeight)
        }
        
        // Mark dialog as shown and increase show count
        val prefs = requireContext().getSharedPreferences(BATTERY_PREFS, Context.MODE_PRIVATE)
        // A stored count of 4 becomes 5. With the default cap of 5, shouldShowPrompt then refuses
        // from that point on.
        val currentCount = prefs.getInt(PREF_DIALOG_SHOW_COUNT, 0)
        prefs.edit()
            .putInt(PREF_DIALOG_SHOW_COUNT, currentCount + 1)
            .apply()
        // This flag lives in the companion, so it blocks further prompts for the rest of the
        // process, even from new fragment instances.
        dialogShown = true
        
        analyticsManager.trackEvent(AnalyticsEvent.BATTERY_POPUP_SHOWN, mapOf("source" to source))
    }

    companion object {
        const val TAG = "BatteryOptimizationFragment"
        private const val BATTERY_PREFS = "com.example.rainrain.battery"
        private const val PREF_DIALOG_DO_NOT_SHOW = "battery_optimization_dialog_do_not_show"
        private const val PREF_DIALOG_SHOW_COUNT = "battery_optimization_dialog_show_count"
        const val DEFAULT_MAX_SHOWS = 5
        const val DEFAULT_PROMPT_EVERY_N_OPENS = 3

        @Volatile
        private var dialogShown = false

        private fun isIgnoringBatteryOptimizations(context: Context): Boolean {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                powerManager.isIgnoringBatteryOptimizations(context.packageName)
            } else {
                true // Assume OK for older versions
            }
        }

        /**
         * Checks if the battery optimization dialog should be shown.
         *
         * The dialog is shown on every N-th app open ('battery_prompt_app_opens', default 3)
         * while it has been shown fewer than 'battery_prompt_max_shows' times (default 5),
         * unless it was already shown in this process, the user chose "Do not show again",
         * or battery optimizations are already ignored.
         */
        @JvmStatic
        fun Context.shouldShowPrompt(): Boolean {
            // The cheapest checks come first, so experiment config and counters are only read when
            // a prompt is still possible.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false
            
            val prefs = getSharedPreferences(BATTERY_PREFS, Context.MODE_PRIVATE)
            val dontShow = prefs.getBoolean(PREF_DIALOG_DO_NOT_SHOW, false)
            
            if (dialogShown || dontShow || isIgnoringBatteryOptimizations(this)) {
                return false
            }
            
            // Check max shows limit
            val dialogShowCount = prefs.getInt(PREF_DIALOG_SHOW_COUNT, 0)
            
            // This reads the persisted app-open count under the "app_open" key.
            val appOpenCount = with(PersistentCounter) { create("app_open") }.value
            
            // Get experiment config and parse to Int
            val app = RainRainApplication.instance
            val promptEveryNOpensConfig = app.experimentManager.getConfigValue(
                "battery_prompt_app_opens",
                DEFAULT_PROMPT_EVERY_N_OPENS.toString()
            )
            // An unparsable or null config value falls back to the default. For example, "abc"
            // gives 3.
            val promptEveryNOpens = promptEveryNOpensConfig?.toIntOrNull() ?: DEFAULT_PROMPT_EVERY_N_OPENS

            val maxShowsConfig = app.experimentManager.getConfigValue(
                "battery_prompt_max_shows",
                DEFAULT_MAX_SHOWS.toString()
            )
            // The same fallback applies here, so "" or null gives 5.
            val maxShows = maxShowsConfig?.toIntOrNull() ?: DEFAULT_MAX_SHOWS
            
            // A non-positive interval never shows the dialog
            if (promptEveryNOpens <= 0) return false
            
            // Check if we reached max shows limit
            if (dialogShowCount >= maxShows) {
                return false
            }
            
            // Check if this is the Nth app open
            return appOpenCount % promptEveryNOpens == 0L
        }

        /**
         * Shows the battery optimization prompt dialog, removing an existing one first.
         */
        @JvmStatic
        fun FragmentActivity.showDialog(source: String) {
            val fm = supportFragmentManager
            val existing = fm.findFragmentByTag(TAG)
            
            // Removing the existing fragment first leaves at most one prompt under TAG.
            if (existing != null) {
                fm.beginTransaction()
                    .remove(existing)
                    .commit()
            }

            newInstance(source).show(fm, TAG)
        }

        /**
         * The source goes into the arguments Bundle rather than a field, and onCreateView reads it
         * back from there.
         */
        fun newInstance(source: String): BatteryOptimizationFragment {
            return BatteryOptimizationFragment().apply {
                arguments = Bundle().apply {
                    putString("source", source)
                }
            }
        }
    }
}
