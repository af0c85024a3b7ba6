package com.normemex.foodstafuj

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView

/**
 * Shows each item's drawable in a row of its own and hands the tapped position to onClick.
 */
class ImageAdapter(
    private val dataset: Array<ImageItem>,
    private val onClick: (Int) -> Unit
) : RecyclerView.Adapter<ImageAdapter.ViewHolder>() {

    class ViewHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        /**
         * attachToRoot is false because RecyclerView adds the view itself. The layout's root must
         * be an ImageView, or the cast throws.
         */
        val imageView = LayoutInflater.from(parent.context).inflate(R.layout.image_item, parent, false) as ImageView
        val holder = ViewHolder(imageView)
        /**
         * The listener is set once per holder and reads the position at tap time, so a recycled
         * holder reports its current row.
         */
        imageView.setOnClickListener { onClick(holder.bindingAdapterPosition) }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.imageView.setImageResource(dataset[position].drawableRes)
    }

    override fun getItemCount() = dataset.size
}
