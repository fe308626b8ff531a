/*
 * Binds a list of SubTitleItem entries to sub_title rows for a ListView, with an optional checkbox
 * on each row for picking items. getView inflates a row or reuses a recycled one, fills its text,
 * and sets the checkbox from selectedItemIds. It then attaches a fresh listener that adds or
 * removes that row's item id. Setting showCheckBox or calling clearSelected calls
 * notifyDataSetChanged, so every visible row is bound again.
 */
package com.branerio.lightcontrol.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

import com.branerio.lightcontrol.R
import com.branerio.lightcontrol.model.SubTitleItem

/**
 * 用自定义布局设置ListView
 * 此类是ListView的适配器
 */
class SubTitleAdapter(private val context: Context, private val items: List<SubTitleItem>,
                      private val showMore: Boolean = true) : BaseAdapter() {

    /**
     * Holds the ids of the checked rows' items, so a selection outlives searches and redraws; the
     * checkbox listener in getView fills it.
     */
    val selectedItemIds = mutableListOf<Int>()
    /**
     * Empties the selection and redraws, so each visible checkbox is bound again as unchecked.
     */
    fun clearSelected() {
        selectedItemIds.clear()
        notifyDataSetChanged()
    }

    /**
     * When false, getView hides every checkbox with GONE, so the hidden boxes take no space in the
     * row.
     */
    var showCheckBox = false
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Stores the row's five views on the row's tag, so a reused row skips the findViewById
     * lookups.
     */
    private data class ViewHolder(
            val title: TextView,
            val subTitle: TextView,
            val secondSubTitle: TextView,
            val imageView: ImageView,
            val checkBox: CheckBox
    )

    override fun getItem(position: Int): Any {
        return items[position]
    }

    /**
     * The position serves as the id, so ids shift when the list changes; the selection is tracked
     * by item id instead.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return items.size
    }

    @SuppressLint("ViewHolder")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: ViewHolder
        val view = if (convertView == null) {
            // 如果缓存view为空，就加载新的view视图，并绑定控件
            val view = LayoutInflater.from(context).inflate(R.layout.sub_title, null)
            holder = ViewHolder(view.findViewById(R.id.textView_title),
                    view.findViewById(R.id.textView_sub_title),
                    view.findViewById(R.id.textView_second_sub_title),
                    view.findViewById(R.id.imageView),
                    view.findViewById(R.id.checkBox))
            view.tag = holder
            view
        } else {
            // 不为空，说明可以重复利用视图，只需要绑定到控件即可
            holder = convertView.tag as ViewHolder
            convertView
        } // 设置title和subtitle到view
        holder.title.text = items[position].title
        holder.subTitle.text = items[position].subTitle
        holder.secondSubTitle.text = items[position].secondSubTitle
        // The listener of the row this view showed before must not see the state set here
        holder.checkBox.setOnCheckedChangeListener(null)
        // Checked state comes from the stored ids, not the recycled view: a row whose item id is 7
        // shows checked only if 7 is in selectedItemIds.
        holder.checkBox.isChecked = selectedItemIds.contains(items[position].id)
        holder.checkBox.visibility = if (!showCheckBox) View.GONE else View.VISIBLE
        // This only ever hides the image; showMore is fixed per adapter, so no branch sets it back
        // to visible.
        if (!showMore) {
            holder.imageView.visibility = View.GONE
        }
        // An empty secondSubTitle hides its text view; the else branch is needed because a reused
        // view may have been hidden for an earlier row.
        if (items[position].secondSubTitle == "") {
            holder.secondSubTitle.visibility = View.GONE;
        } else {
            holder.secondSubTitle.visibility = View.VISIBLE
        }
        // The listener captures this position, so it is set again on every bind; it is attached
        // after isChecked is set, so binding itself adds no ids.
        holder.checkBox.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                selectedItemIds.add(items[position].id as Int)
            } else {
                // Kotlin's remove(Int) on a MutableList removes the matching value rather than the
                // index, so this drops the id itself.
                selectedItemIds.remove(items[position].id as Int)
            }
        }
        return view
    }
}
