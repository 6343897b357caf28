package com.quatalio.rainrain.models

/**
 * A category header row of the sound library.
 */
class RRCategoryModel(val title: String?)
