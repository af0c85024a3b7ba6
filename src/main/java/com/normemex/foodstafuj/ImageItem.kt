package com.normemex.foodstafuj

/** One picture of the gallery, by its drawable resource. */
data class ImageItem(val drawableRes: Int)
