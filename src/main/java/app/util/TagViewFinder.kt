package app.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup

/**
 * View helpers: the views of a tree that carry a tag, and a snapshot of a view.
 */
object TagViewFinder {

    /** [root] and every view below it whose tag equals [tag], in tree order. */
    @JvmStatic
    fun findViewsWithTag(root: View, tag: Any): List<View> {
        val found = mutableListOf<View>()
        // The tags are compared with ==, so equals() decides a match, not identity.
        if (tag == root.tag) found.add(root)
        if (root is ViewGroup) {
            // A parent is listed before its children. The recursion is as deep as the tree.
            for (i in 0 until root.childCount) found.addAll(findViewsWithTag(root.getChildAt(i), tag))
        }
        return found
    }

    /** The view as it is drawn now, at its laid-out size. */
    @JvmStatic
    fun captureBitmap(view: View): Bitmap {
        // A view not yet laid out has width or height 0, and createBitmap throws on 0. Hence the
        // minimum of one pixel.
        val bitmap = Bitmap.createBitmap(maxOf(view.width, 1), maxOf(view.height, 1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }
}
