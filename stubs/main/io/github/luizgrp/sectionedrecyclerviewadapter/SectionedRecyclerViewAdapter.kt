/*
 * Stand-in for the SectionedRecyclerViewAdapter library (io.github.luizgrp), which no registry
 * that this build reaches serves: a RecyclerView adapter over a list of sections, each with an
 * optional header shown above its items while it has any. Only what this app calls.
 */
package io.github.luizgrp.sectionedrecyclerviewadapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Sections lie end to end; the adapter finds a position's section by summing totals and packs
 * section index and header flag into the view type (5 is the third section's header).
 */
abstract class Section(private val itemResourceId: Int, private val headerResourceId: Int? = null) {
    abstract fun getContentItemsTotal(): Int

    abstract fun getItemViewHolder(view: View): RecyclerView.ViewHolder

    abstract fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int)

    open fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder = object : RecyclerView.ViewHolder(view) {}

    open fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) = Unit

    /**
     * Unlike the library, whose header stays on empty sections, this stub hides it while the
     * section has no items.
     */
    private val hasHeader: Boolean
        get() = headerResourceId != null && getContentItemsTotal() > 0

    /** Its items, and its header while it has items. */
    val sectionItemsTotal: Int
        get() = getContentItemsTotal() + if (hasHeader) 1 else 0

    internal fun layoutOf(header: Boolean) = if (header) headerResourceId!! else itemResourceId

    internal fun isHeader(positionInSection: Int) = hasHeader && positionInSection == 0

    internal fun itemPosition(positionInSection: Int) = positionInSection - if (hasHeader) 1 else 0
}

class SectionedRecyclerViewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val sections = mutableListOf<Section>()

    fun addSection(section: Section) {
        sections.add(section)
    }

    override fun getItemCount(): Int = sections.sumOf { it.sectionItemsTotal }

    /** The item's position among its section's items (headers not counted). */
    fun getPositionInSection(position: Int): Int = locate(position).let { (section, inSection) -> section.itemPosition(inSection) }

    override fun getItemViewType(position: Int): Int {
        val (section, inSection) = locate(position)
        return sections.indexOf(section) * 2 + if (section.isHeader(inSection)) 1 else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val section = sections[viewType / 2]
        val header = viewType % 2 == 1
        val view = LayoutInflater.from(parent.context).inflate(section.layoutOf(header), parent, false)
        return if (header) section.getHeaderViewHolder(view) else section.getItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val (section, inSection) = locate(position)
        if (section.isHeader(inSection)) section.onBindHeaderViewHolder(holder)
        else section.onBindItemViewHolder(holder, section.itemPosition(inSection))
    }

    private fun locate(position: Int): Pair<Section, Int> {
        var start = 0
        for (section in sections) {
            val total = section.sectionItemsTotal
            if (position < start + total) return section to position - start
            start += total
        }
        throw IndexOutOfBoundsException("No item at $position")
    }
}
