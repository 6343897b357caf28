/*
 * Holds one sound's metadata as a Serializable model whose equality and hash depend only on its
 * sound file name. The shorter constructor leaves soundCode null, and toString shows the name.
 */
package com.quatalio.rainrain.models

import java.io.Serializable

class RRSoundModel constructor(
    var soundCode: String? = null,
    var name: String?,
    var soundFileName: String?,
    var id: Int,
    var imageName: String?,
    var categoryId: Long,
    var categoryName: String?,
    var premium: Boolean
) : Serializable {

    /**
     * Forwards to the primary constructor with soundCode set to null, for callers that have no
     * code.
     */
    constructor(
        name: String?,
        soundFileName: String?,
        id: Int,
        imageName: String?,
        categoryId: Long,
        categoryName: String?,
        premium: Boolean
    ) : this(
        null,
        name,
        soundFileName,
        id,
        imageName,
        categoryId,
        categoryName,
        premium
    )

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null) return false
        return this.soundFileName == (other as? RRSoundModel)?.soundFileName
    }

    val isPremium: Boolean
        get() = premium

    override fun hashCode(): Int {
        // Hashes soundFileName only, the one field equals compares, so equal models hash alike in
        // sets and map keys.
        return soundFileName?.hashCode() ?: 0
    }
    override fun toString(): String {
        // A null name gives an empty string rather than the text "null".
        return name ?: ""
    }
}
