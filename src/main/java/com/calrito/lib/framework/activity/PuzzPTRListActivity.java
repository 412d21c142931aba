package com.calrito.lib.framework.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calrito.laddervpn.R;
import com.calrito.laddervpn.application.PuzzDataCallback;
import com.calrito.laddervpn.dto.BaseDto;
import com.calrito.lib.adapter.PuzzPTRListAdapter;
import com.calrito.lib.framework.annotation.ContentView;
import com.calrito.lib.framework.annotation.FindView;

import java.util.List;

/**
 * Paged list screen: a title bar and a pull-to-refresh list of createAdapter()'s rows. Page 1 is
 * loaded on create and on pull; the next page when the end of the list is reached, until a page
 * comes back empty. loadData(page) hands the page to a PuzzPTRDataCallback of this screen.
 */
@ContentView(id = R.layout.puzz_ptr_list)
public abstract class PuzzPTRListActivity<T> extends PuzzActivity implements AbsListView.OnScrollListener {

    @FindView(id = R.id.ab_left_btn, click = "clickBack")
    private ImageView abLeftBtn;

    @FindView(id = R.id.ab_title)
    private TextView abTitle;

    @FindView(id = R.id.puzz_ptr_refresh)
    private SwipeRefreshLayout refreshLayout;

    @FindView(id = R.id.puzz_ptr_listview)
    private ListView listView;

    protected PuzzPTRListAdapter<T> mAdapter;

    /** Last page loaded, the page being loaded, and whether one is on its way. */
    private int mPage;
    private int mLoadingPage;
    private boolean mLoading;
    private boolean mNoMore;

    @Override
    public void onPuzzCreate(Bundle savedInstanceState) {
        abTitle.setText(getABTitle());
        mAdapter = createAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this::onPTRItemClick);
        listView.setOnScrollListener(this);
        refreshLayout.setOnRefreshListener(() -> load(1));
        onPuzzPTRCreate(savedInstanceState);
        load(1);
    }

    private void load(int page) {
        mLoadingPage = page;
        mLoading = true;
        loadData(page);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && !mLoading && !mNoMore) {
            load(mPage + 1);
        }
    }

    public abstract void onPuzzPTRCreate(Bundle savedInstanceState);

    public abstract String getABTitle();

    public abstract void loadData(int page);

    public abstract PuzzPTRListAdapter<T> createAdapter();

    public void clickBack(View view) {
        finish();
    }

    public void onPTRItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * A button inside a row (e.g. a switch) was used.
     */
    public void onPTRItemButtonClick(int position, BaseDto item) {
    }

    /**
     * Receives one page for this screen: page 1 replaces the rows, later pages are appended.
     */
    public abstract class PuzzPTRDataCallback extends PuzzDataCallback<List<T>> {

        private final int page = mLoadingPage;

        @Override
        public void onSuccess(List<T> data) {
            mLoading = false;
            mPage = page;
            mNoMore = data == null || data.isEmpty();
            mAdapter.addItems(data, page == 1);
            refreshLayout.setRefreshing(false);
            hideLoaddingWheel();
            onPTRSuccess(data);
        }

        @Override
        public void onFailure(String message, Object response) {
            mLoading = false;
            refreshLayout.setRefreshing(false);
            hideLoaddingWheel();
            onPTRFailure(message, response);
        }

        public abstract void onPTRSuccess(Object data);

        public abstract void onPTRFailure(String message, Object response);
    }
}
