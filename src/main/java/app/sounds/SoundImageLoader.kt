/*
 * Finds a sound's drawable at runtime through getIdentifier and decodes a new bitmap on each call,
 * with no caching. createMixBitmap looks up each track's sound through the repository and draws
 * its bitmap into that track's strip.
 */
package app.sounds

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.quatalio.rainrain.R
import com.quatalio.rainrain.models.RRSoundMixModel
import com.quatalio.rainrain.models.RRSoundModel
import com.quatalio.rainrain.models.RRTrackModel

/**
 * Loads each sound's image from the app's drawables by its imageName, and draws a mix's image from its tracks'
 * images side by side.
 */
class SoundImageLoader(private val context: Context, private val soundRepository: SoundRepository) {

    fun getSoundBitmap(sound: RRSoundModel?): Bitmap? {
        // A null sound returns null before any lookup. getIdentifier returns 0 for a name with no
        // drawable, which gives null rather than an exception.
        val id = context.resources.getIdentifier(sound?.imageName ?: return null, "drawable", context.packageName)
        return if (id == 0) null else BitmapFactory.decodeResource(context.resources, id)
    }

    fun loadSoundImage(sound: RRSoundModel?, imageView: ImageView) = imageView.setImageBitmap(getSoundBitmap(sound))

    fun loadSoundImageWithTint(sound: RRSoundModel?, imageView: ImageView) =
        setTintedDrawable(getSoundBitmap(sound)?.let { BitmapDrawable(context.resources, it) }, imageView)

    fun setTintedDrawable(drawable: Drawable?, imageView: ImageView) {
        imageView.setImageDrawable(drawable)
        // The tint is set even when the drawable is null. It stays on the view for later images
        // until the filter is cleared.
        imageView.setColorFilter(ContextCompat.getColor(context, R.color.sound_image_tint), PorterDuff.Mode.SRC_ATOP)
    }

    /** One vertical strip per track, in track order; a bitmap with no tracks stays blank. */
    fun createMixBitmap(tracks: List<RRTrackModel>, width: Int, height: Int): Bitmap {
        // createBitmap throws IllegalArgumentException when width or height is 0 or less.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        tracks.forEachIndexed { index, track ->
            getSoundBitmap(RRTrackModel.soundOf(soundRepository, track))?.let {
                // Integer division makes the strips meet without gaps. With width 100 and 3 tracks
                // they span 0–33, 33–66 and 66–100. The whole image is stretched into its strip,
                // and a track with no image leaves its strip transparent.
                canvas.drawBitmap(it, null, Rect(index * width / tracks.size, 0, (index + 1) * width / tracks.size, height), null)
            }
        }
        return bitmap
    }

    fun createMixThumbnail(mix: RRSoundMixModel, width: Int, height: Int): Bitmap = createMixBitmap(mix.tracks, width, height)
}
