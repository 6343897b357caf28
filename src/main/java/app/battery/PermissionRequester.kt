package app.battery

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import java.io.Closeable

/**
 * Asks for runtime permissions and hands the callback each permission's grant state once the user has answered
 * (at once when all are granted already). Closing the returned handle drops a request that is still open.
 */
object PermissionRequester {

    @JvmStatic
    fun request(activity: Activity, permissions: Set<String>, callback: (Map<String, Boolean>) -> Unit): Closeable {
        // Checks again when called, so after the dialog the map shows the grants as they then
        // stand.
        val answer = {
            callback(permissions.associateWith {
                ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
            })
        }
        // Only permissions not yet granted are asked for, but the answer still covers every
        // requested one.
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            answer()
            // No request is open, so the handle has nothing to drop.
            return CloseableUtils.getNoOp()
        }
        val fragment = RequestFragment()
        fragment.permissions = missing.toTypedArray()
        fragment.answer = answer
        // Throws ClassCastException unless the activity is a FragmentActivity.
        val fragments = (activity as FragmentActivity).supportFragmentManager
        // Allowing state loss lets the request start even after the activity has saved its state.
        fragments.beginTransaction().add(fragment, null).commitAllowingStateLoss()
        return Closeable {
            // Cleared first so that a result arriving after close never reaches the callback.
            fragment.answer = null
            if (fragment.isAdded) fragments.beginTransaction().remove(fragment).commitAllowingStateLoss()
        }
    }

    /** A fragment without a view that makes the request and receives its result. */
    class RequestFragment : Fragment() {
        var permissions: Array<String> = arrayOf()
        var answer: (() -> Unit)? = null

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // A fragment the system recreates gets the empty default array, so it makes no second
            // request.
            if (permissions.isNotEmpty()) requestPermissions(permissions, 1)
        }

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            answer?.invoke()
            // Cleared so that the callback runs at most once.
            answer = null
            // The fragment removes itself once answered, so it does not stay in the activity.
            fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
        }
    }
}
