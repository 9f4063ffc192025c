package com.fensaro.rotate.rotate.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView with an XListViewFooter at its end. When loading more is enabled, the listener's
 * onLoadMore runs once the user scrolls to the footer or taps it; the footer shows its progress
 * until stopLoadMore.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

    public interface XListViewListener {
        void onLoadMore();
    }

    private static final int STATE_NORMAL = 0;
    private static final int STATE_LOADING = 2;

    private XListViewFooter footerView;
    private XListViewListener listener;
    private boolean pullLoadEnable = false;
    private boolean loading = false;

    public XListView(Context context) {
        super(context);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        footerView = new XListViewFooter(context);
        // Not selectable, so a tap on it is no item click.
        addFooterView(footerView, null, false);
        footerView.hideContent();
        super.setOnScrollListener(this);
    }

    public void setXListViewListener(XListViewListener listener) {
        this.listener = listener;
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        if (enable) {
            loading = false;
            footerView.showContent();
            footerView.setState(STATE_NORMAL);
            footerView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startLoadMore();
                }
            });
        } else {
            footerView.hideContent();
            footerView.setOnClickListener(null);
        }
    }

    /**
     * This list has no pull-to-refresh header, so there is no refresh to stop.
     */
    public void stopRefresh() {
    }

    public void stopLoadMore() {
        if (loading) {
            loading = false;
            footerView.setState(STATE_NORMAL);
        }
    }

    private void startLoadMore() {
        if (!pullLoadEnable || loading)
            return;
        loading = true;
        footerView.setState(STATE_LOADING);
        if (listener != null)
            listener.onLoadMore();
    }

    /**
     * A user scroll that comes to rest with the footer in view loads more.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1)
            startLoadMore();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
