/*
 * Lets a list ask for the next page when it scrolls near its end. Each rise in totalItemCount
 * after a request counts as the page that arrived, and more is asked for only if that page was
 * full.
 */
package quavatix.com.quavatix.utils

import android.widget.AbsListView

/**
 * Asks for the next page when the list nears its end, as long as the last page that arrived was
 * full (pageSize rows or more).
 */
class EndlessScrollListener(private val pageSize: Int) : AbsListView.OnScrollListener {
    private var listener: OnLoadMoreListener? = null
    private var currentPage = 1
    private var previousTotal = 0
    private var lastPageCount = 0
    private var loading = true

    interface OnLoadMoreListener {
        fun onLoadMore(page: Int)
    }

    fun setOnLoadMoreListener(listener: OnLoadMoreListener) {
        this.listener = listener
    }

    fun resetLoader() {
        currentPage = 1
        previousTotal = 0
        lastPageCount = 0
        loading = true
    }

    override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        if (loading && totalItemCount > previousTotal) {
            loading = false
            lastPageCount = totalItemCount - previousTotal
            previousTotal = totalItemCount
        }
        // With pageSize 20, a first page of 20 rows sets lastPageCount to 20, so page 2 is
        // requested once the last visible row is within two of the end. If page 2 brings 5 rows,
        // lastPageCount becomes 5 and no further page is asked for.
        if (!loading && lastPageCount >= pageSize && firstVisibleItem + visibleItemCount >= totalItemCount - 2) {
            loading = true
            currentPage++
            listener?.onLoadMore(currentPage)
        }
    }

    override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {}
}
