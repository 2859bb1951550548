/*
 * Binds RecyclerView rows from an Rx stream of whole lists. Each emitted list replaces the
 * adapter's items on the main thread. Each bind is pushed out as a ViewBinding, and a subscriber
 * fills the row. RxDiffRecyclerViewAdapter changes only how a new list is applied: through
 * DiffUtil, so unchanged rows keep their views instead of all being rebound.
 */
package com.elrilix.whitelabel.util

import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.subjects.PublishSubject

open class RxViewHolder(view: View) : RecyclerView.ViewHolder(view)

/**
 * One bound row: its view holder, its item and its position.
 */
class ViewBinding(val viewHolder: RecyclerView.ViewHolder, val data: Any?, val position: Int)

/**
 * Shows the lists the data observable emits (on the main thread) and emits a ViewBinding on
 * viewBindingSubject for every row it binds; the subscriber fills the row.
 */
open class RxRecyclerViewAdapter<VH : RecyclerView.ViewHolder, T>(
        data: Observable<List<T>>,
        lifecycleTransformer: Observable.Transformer<List<T>, List<T>>,
        private val viewHolderFactory: (parent: ViewGroup) -> VH
) : RecyclerView.Adapter<VH>() {

    /**
     * A PublishSubject drops what it gets before anyone subscribes, so a row bound before the
     * subscriber attaches stays unfilled.
     */
    val viewBindingSubject: PublishSubject<ViewBinding> = PublishSubject.create()

    protected var items: List<T> = emptyList()

    /**
     * No Subscription is kept, so only the lifecycle transformer can end this stream. Updates are
     * moved to the main thread because RecyclerView's notify calls must run there.
     */
    init {
        data.compose(lifecycleTransformer)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ update(it) }, { Log.e("RxRecyclerViewAdapter", "data failed", it) })
    }

    protected open fun update(newItems: List<T>) {
        items = newItems
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH = viewHolderFactory(parent)

    override fun onBindViewHolder(holder: VH, position: Int) {
        // items[position] is read at bind time, so items must already hold the list that the last
        // notify call described.
        viewBindingSubject.onNext(ViewBinding(holder, items[position], position))
    }
}

/**
 * Like RxRecyclerViewAdapter, but a new list is applied through DiffUtil, asking
 * areItemsTheSame and areContentsTheSame with both positions.
 */
open class RxDiffRecyclerViewAdapter<VH : RecyclerView.ViewHolder, T>(
        data: Observable<List<T>>,
        lifecycleTransformer: Observable.Transformer<List<T>, List<T>>,
        viewHolderFactory: (parent: ViewGroup) -> VH
) : RxRecyclerViewAdapter<VH, T>(data, lifecycleTransformer, viewHolderFactory) {

    /**
     * Defaults to equals. Overriding this to compare ids lets an edited item show as a change
     * rather than as a removal plus an insertion.
     */
    open fun areItemsTheSame(oldItem: T?, newItem: T?, oldPosition: Int, newPosition: Int) = oldItem == newItem

    open fun areContentsTheSame(oldItem: T?, newItem: T?, oldPosition: Int, newPosition: Int) = oldItem == newItem

    /**
     * With the default equality, old [A, B] and new [B, C] give one removal at 0 and one insertion
     * at 1. items is replaced before dispatchUpdatesTo because the notify calls can lead to
     * getItemCount and binds, which read the new list.
     */
    override fun update(newItems: List<T>) {
        val oldItems = items
        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = oldItems.size
            override fun getNewListSize() = newItems.size
            override fun areItemsTheSame(oldPosition: Int, newPosition: Int) =
                    areItemsTheSame(oldItems[oldPosition], newItems[newPosition], oldPosition, newPosition)
            override fun areContentsTheSame(oldPosition: Int, newPosition: Int) =
                    areContentsTheSame(oldItems[oldPosition], newItems[newPosition], oldPosition, newPosition)
        })
        items = newItems
        diff.dispatchUpdatesTo(this)
    }
}
