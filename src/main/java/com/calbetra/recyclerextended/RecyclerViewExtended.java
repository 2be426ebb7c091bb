/*
 * Extends RecyclerView so that, when placed directly inside a RelativeLayout, it can swap itself
 * for generated empty, error and loading panels. It also provides an adapter that adds a footer
 * row for paged loading. XML attributes supply the text, colors, image and button settings at
 * construction. setupHandlers then builds the three panels from those settings as hidden siblings
 * in the parent. An adapter observer and the show, hide and visibility calls all lead to three
 * update methods, which set each panel's visibility from the error and loading flags, the
 * adapter's item count and the visibility the caller last requested. The nested adapter redraws
 * its footer as paging progresses and asks a listener for more rows when scrolling nears the end.
 */
package com.calbetra.recyclerextended;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public final class RecyclerViewExtended extends RecyclerView {

    /**
     * Panel texts start as "" and getAttrs replaces them with the XML values. They are read only
     * when setupHandlers builds the panels, so a later change shows up only after the panels are
     * rebuilt.
     */
    @Nullable
    String emptyTitleText = "";

    @Nullable
    String emptyDescText = "";

    @Nullable
    String emptyButtonText = "";

    @Nullable
    String loadingText = "";

    @Nullable
    String errorTitleText = "";

    @Nullable
    String errorDescText = "";

    /**
     * Null unless the XML attribute or setEmptyLayoutData provides one; a null drawable leaves the
     * image view blank.
     */
    @Nullable
    Drawable emptyImageDrawable;

    /**
     * These color defaults match the fallbacks getAttrs passes to getColor, so a list built in
     * code and one inflated without these attributes look the same.
     */
    @ColorInt
    int emptyButtonBackgroundColor = Color.BLUE;

    @ColorInt
    int emptyButtonTextColor = Color.WHITE;

    @ColorInt
    int progressBarColor = Color.BLUE;

    @ColorInt
    int titleTextColor = Color.BLACK;

    @ColorInt
    int descTextColor = Color.BLACK;

    Boolean showEmptyButton = false;


    /**
     * The three panels are siblings of this list inside baseLayout, not children. Each stays null
     * until it is set or created, and every update method skips a null panel.
     */
    private View mEmptyView;
    private View mErrorView;
    private View mLoadingView;

    /**
     * Parent captured by setupHandlers. The panels are added to it and removed from it when they
     * are rebuilt.
     */
    private RelativeLayout baseLayout;

    private Context context;

    /**
     * At most one of these flags is set by the show methods: showErrorView clears loading and
     * showLoadingView clears error. setAdapter clears both.
     */
    private boolean isError;
    private boolean isLoading;

    /**
     * The visibility the caller asked for, kept apart from the real visibility. updateEmptyView
     * may hide the list with super.setVisibility while this still reads VISIBLE, and it is the
     * value the panels are checked against.
     */
    private int mVisibility;

    public RecyclerViewExtended(Context context) {
        super(context);
        this.context = context;
        mVisibility = getVisibility();
    }

    public RecyclerViewExtended(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        mVisibility = getVisibility();
        getAttrs(attrs);
    }

    public RecyclerViewExtended(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        mVisibility = getVisibility();
        getAttrs(attrs);
    }

    /**
     * Reads the RecyclerViewExtended styleable set. Strings become "" when absent, colors and the
     * button flag fall back to the field defaults, and the drawable may stay null.
     */
    private void getAttrs(AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RecyclerViewExtended, 0, 0);
        try {
            // getString is called twice per attribute: once to test for null, once to take the
            // value. A missing attribute therefore leaves "" and never null.
            emptyTitleText = ta.getString(R.styleable.RecyclerViewExtended_bm_emptyTitleText) == null ? "" : ta.getString(R.styleable.RecyclerViewExtended_bm_emptyTitleText);
            emptyDescText = ta.getString(R.styleable.RecyclerViewExtended_bm_emptyDescText) == null ? "" : ta.getString(R.styleable.RecyclerViewExtended_bm_emptyDescText);
            emptyButtonText = ta.getString(R.styleable.RecyclerViewExtended_bm_emptyButtonText) == null ? "" : ta.getString(R.styleable.RecyclerViewExtended_bm_emptyButtonText);
            loadingText = ta.getString(R.styleable.RecyclerViewExtended_bm_loadingText) == null ? "" : ta.getString(R.styleable.RecyclerViewExtended_bm_loadingText);
            errorTitleText = ta.getString(R.styleable.RecyclerViewExtended_bm_errorTitleText) == null ? "" : ta.getString(R.styleable.RecyclerViewExtended_bm_errorTitleText);
            errorDescText = ta.getString(R.styleable.RecyclerViewExtended_bm_errorDescText) == null ? "" : ta.getString(R.styleable.RecyclerViewExtended_bm_errorDescText);

            emptyButtonBackgroundColor = ta.getColor(R.styleable.RecyclerViewExtended_bm_emptyButtonBackgroundColor, Color.BLUE);
            emptyButtonTextColor = ta.getColor(R.styleable.RecyclerViewExtended_bm_emptyButtonTextColor, Color.WHITE);
            progressBarColor = ta.getColor(R.styleable.RecyclerViewExtended_bm_loadingProgressBarColor, Color.BLUE);
            titleTextColor = ta.getColor(R.styleable.RecyclerViewExtended_bm_titleTextColor, Color.BLACK);
            descTextColor = ta.getColor(R.styleable.RecyclerViewExtended_bm_descTextColor, Color.BLACK);
            showEmptyButton = ta.getBoolean(R.styleable.RecyclerViewExtended_bm_showEmptyButton, false);
            emptyImageDrawable = ta.getDrawable(R.styleable.RecyclerViewExtended_bm_emptyImageDrawable);
        } finally {
            // Recycling in finally returns the TypedArray even if a lookup throws.
            ta.recycle();
        }
    }

    /**
     * Reacts to a full change and to range inserts and removals, which are the events that can
     * move the item count to or from zero. The range-changed and moved callbacks keep the base
     * class's empty bodies.
     */
    final private AdapterDataObserver mObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    /**
     * Moves the observer from the old adapter to the new one so that only the current adapter
     * drives the empty panel. A null adapter just unregisters.
     */
    @Override
    public void setAdapter(Adapter adapter) {
        final Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(mObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mObserver);
        }

        // A new adapter clears any pending error or loading state. The panels are then recomputed
        // against the new item count.
        isLoading = false;
        isError = false;
        updateErrorView();
        updateLoadingView();
        updateEmptyView();
    }

    /**
     * Stores the requested visibility before the updates run, because every panel is shown only
     * when mVisibility is VISIBLE. Hiding the list therefore hides every panel too.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        mVisibility = visibility;
        updateErrorView();
        updateEmptyView();
        updateLoadingView();
    }

    /**
     * The list must already be attached, and its parent must be a RelativeLayout: a null parent
     * makes the later addView calls throw, and any other parent type fails the cast. The new
     * panels start GONE and stay hidden until an update runs, for example from setAdapter.
     */
    public void setupHandlers() {
        baseLayout = (RelativeLayout) getParent();
        createErrorView();
        createEmptyView(null);
        createLoadingView();
    }

    /**
     * Same as the overload above, but the listener is attached to the empty panel's button. That
     * button exists only when showEmptyButton is true.
     */
    public void setupHandlers(View.OnClickListener listener) {
        baseLayout = (RelativeLayout) getParent();
        createErrorView();
        createEmptyView(listener);
        createLoadingView();
    }

    /**
     * Does nothing until both an empty panel and an adapter exist.
     */
    private void updateEmptyView() {
        if (mEmptyView != null && getAdapter() != null) {
            final boolean isShowEmptyView;
            if (getAdapter().getItemCount() == 0) {
                isShowEmptyView = true;
            } else {
                isShowEmptyView = false;
            }

            // Error and loading take priority over empty. For example, with an item count of 0, no
            // error, not loading and mVisibility VISIBLE, the empty panel becomes VISIBLE; with
            // showLoadingView active it is GONE instead.
            mEmptyView.setVisibility(isShowEmptyView && !shouldShowErrorView() && !shouldShowLoadingView() && mVisibility == VISIBLE ? VISIBLE : GONE);
            // Calls super to hide or show the list itself without overwriting mVisibility. The
            // list is shown only when it has items, no error or loading panel is showing, and the
            // caller asked for VISIBLE.
            super.setVisibility(isShowEmptyView || shouldShowErrorView() || shouldShowLoadingView() || mVisibility != VISIBLE ? GONE : VISIBLE);
        }
    }

    private void updateErrorView() {
        if (mErrorView != null) {
            mErrorView.setVisibility(shouldShowErrorView() && mVisibility == VISIBLE ? VISIBLE : GONE);
        }
    }

    private void updateLoadingView() {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(shouldShowLoadingView() && mVisibility == VISIBLE ? VISIBLE : GONE);
        }
    }

    /**
     * A flag with no panel to show counts as false. Without an error panel, isError cannot hide
     * the list.
     */
    private boolean shouldShowErrorView() {
        return mErrorView != null && isError;
    }

    private boolean shouldShowLoadingView() {
        return mLoadingView != null && isLoading;
    }

    /**
     * Swaps in a caller-supplied panel. The view is not added to any layout here, so it must
     * already be in the hierarchy.
     */
    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
        updateEmptyView();
    }

    /**
     * After the error panel is replaced, all three states are recomputed, because the empty panel
     * and the list both depend on shouldShowErrorView.
     */
    public void setErrorView(View errorView) {
        mErrorView = errorView;
        updateErrorView();
        updateEmptyView();
        updateLoadingView();
    }

    /**
     * Entering the error state cancels loading. All three updates run so that the loading panel is
     * hidden too.
     */
    public void showErrorView() {
        isError = true;
        isLoading = false;

        updateErrorView();
        updateEmptyView();
        updateLoadingView();
    }

    /**
     * Only the error and empty views are recomputed. The loading flag is untouched, and
     * showErrorView had already cleared it.
     */
    public void hideErrorView() {
        isError = false;

        updateErrorView();
        updateEmptyView();
    }

    public void setLoadingView(View loadingView) {
        mLoadingView = loadingView;
        updateErrorView();
        updateEmptyView();
        updateLoadingView();
    }

    /**
     * The reverse of showErrorView: loading clears the error flag and all three panels are
     * refreshed.
     */
    public void showLoadingView() {
        isLoading = true;
        isError = false;

        updateLoadingView();
        updateEmptyView();
        updateErrorView();
    }

    public void hideLoadingView() {
        isLoading = false;

        updateLoadingView();
        updateEmptyView();
    }

    /**
     * Removes the previously created panel first so that repeated setupHandlers calls do not stack
     * copies. Sizes are in dp converted by the display density.
     */
    private void createEmptyView(@Nullable View.OnClickListener listener) {
        if (mEmptyView != null) {
            baseLayout.removeView(mEmptyView);
        }

        // For example, at density 2.0 the 10 dp padding becomes 20 px and the 100 dp image becomes
        // 200 x 200 px.
        final float scale = getResources().getDisplayMetrics().density;
        TextView txtTitle;
        TextView txtDesc;
        Button btnAction;

        ImageView img;
        LinearLayout.LayoutParams params;

        LinearLayout lytLinear = new LinearLayout(context);
        params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lytLinear.setLayoutParams(params);
        lytLinear.setOrientation(LinearLayout.VERTICAL);
        int paddingPixel = (int) (10 * scale);
        lytLinear.setGravity(Gravity.CENTER);
        lytLinear.setPadding(paddingPixel, paddingPixel, paddingPixel, paddingPixel);

        // ImageView
        img = new ImageView(context);
        int sizePixel = (int) (100 * scale);
        params = new LinearLayout.LayoutParams(sizePixel, sizePixel);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        img.setLayoutParams(params);
        img.setScaleType(ImageView.ScaleType.FIT_XY);
        img.setAdjustViewBounds(true);
        img.setImageDrawable(emptyImageDrawable);
        lytLinear.addView(img);

        // TextView Title
        txtTitle = new TextView(context);
        // paddingPixel is reused here to hold the MATCH_PARENT width, not a padding value.
        paddingPixel = LayoutParams.MATCH_PARENT;
        LinearLayout.LayoutParams paramTitle = new LinearLayout.LayoutParams(paddingPixel, LayoutParams.WRAP_CONTENT);
        sizePixel = (int) (20 * scale);
        paramTitle.topMargin = sizePixel;
        sizePixel = (int) (10 * scale);
        paramTitle.bottomMargin = sizePixel;
        txtTitle.setLayoutParams(paramTitle);
        txtTitle.setMaxLines(2);
        txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        // Style 1 is bold, applied on top of the text view's current typeface.
        txtTitle.setTypeface(txtTitle.getTypeface(), 1);
        txtTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        txtTitle.setTextColor(titleTextColor);
        txtTitle.setText(emptyTitleText);
        lytLinear.addView(txtTitle);

        // TextView Desc
        txtDesc = new TextView(context);
        paddingPixel = LayoutParams.MATCH_PARENT;
        LinearLayout.LayoutParams paramDesc = new LinearLayout.LayoutParams(paddingPixel, LayoutParams.WRAP_CONTENT);
        sizePixel = (int) (20 * scale);
        paramDesc.bottomMargin = sizePixel;
        txtDesc.setLayoutParams(paramDesc);
        txtDesc.setMaxLines(2);
        txtDesc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        txtDesc.setTypeface(txtDesc.getTypeface(), Typeface.NORMAL);
        txtDesc.setGravity(Gravity.CENTER_HORIZONTAL);
        txtDesc.setTextColor(descTextColor);
        txtDesc.setText(emptyDescText);
        lytLinear.addView(txtDesc);

        // Button Normal
        if (showEmptyButton) {
            btnAction = new Button(context);
            paddingPixel = LayoutParams.WRAP_CONTENT;
            LinearLayout.LayoutParams paramButton = new LinearLayout.LayoutParams(paddingPixel, paddingPixel);
            paramButton.gravity = Gravity.CENTER_HORIZONTAL;
            btnAction.setLayoutParams(paramButton);
            paddingPixel = (int) (25 * scale);
            btnAction.setPadding(paddingPixel, 0, paddingPixel, 0);
            btnAction.setBackgroundColor(emptyButtonBackgroundColor);
            btnAction.setTextColor(emptyButtonTextColor);

            btnAction.setText(emptyButtonText);
            btnAction.setAllCaps(false);
            if (listener != null) {
                btnAction.setOnClickListener(listener);
            }
            lytLinear.addView(btnAction);
        }

        // Built hidden; updateEmptyView decides when it appears.
        lytLinear.setVisibility(GONE);
        baseLayout.addView(lytLinear);
        mEmptyView = lytLinear;
    }

    /**
     * Builds a centered spinner with the loading text under it, colored with the description
     * color. Like the other builders, it removes any earlier instance from baseLayout first.
     */
    private void createLoadingView() {
        if (mLoadingView != null) {
            baseLayout.removeView(mLoadingView);
        }

        final float scale = getResources().getDisplayMetrics().density;
        LinearLayout mainLayout = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(params);
        mainLayout.setGravity(Gravity.CENTER);
        int paddingPixel = (int) (10 * scale);
        mainLayout.setPadding(paddingPixel, paddingPixel, paddingPixel, paddingPixel);

        // Passing the large progress style attribute gives the bigger spinner.
        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        LinearLayout.LayoutParams paramsProgress = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        paramsProgress.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(paramsProgress);
        mainLayout.addView(progressBar);

        TextView textView = new TextView(context);
        LinearLayout.LayoutParams paramTextView = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        paramTextView.setMargins(0, 10, 0, 0);
        textView.setLayoutParams(paramTextView);
        textView.setText(loadingText);
        textView.setTextColor(descTextColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        mainLayout.addView(textView);

        mainLayout.setVisibility(GONE);
        baseLayout.addView(mainLayout);
        mLoadingView = mainLayout;
    }

    /**
     * Same layout pattern as the empty panel without the image and button: a bold title and a
     * smaller description, both limited to two lines.
     */
    private void createErrorView() {
        if (mErrorView != null) {
            baseLayout.removeView(mErrorView);
        }

        final float scale = getResources().getDisplayMetrics().density;
        TextView txtTitle;
        TextView txtDesc;
        LinearLayout.LayoutParams params;

        LinearLayout lytLinear = new LinearLayout(context);
        params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lytLinear.setLayoutParams(params);
        lytLinear.setOrientation(LinearLayout.VERTICAL);
        lytLinear.setGravity(Gravity.CENTER);
        int paddingPixel = (int) (10 * scale);
        lytLinear.setPadding(paddingPixel, paddingPixel, paddingPixel, paddingPixel);

        // TextView Title
        txtTitle = new TextView(context);
        paddingPixel = LayoutParams.MATCH_PARENT;
        LinearLayout.LayoutParams paramTitle = new LinearLayout.LayoutParams(paddingPixel, LayoutParams.WRAP_CONTENT);
        int sizePixel = (int) (10 * scale);
        paramTitle.topMargin = sizePixel;
        paramTitle.bottomMargin = sizePixel;
        txtTitle.setLayoutParams(paramTitle);
        txtTitle.setMaxLines(2);
        txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        txtTitle.setTypeface(txtTitle.getTypeface(), 1);
        txtTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        txtTitle.setTextColor(titleTextColor);
        txtTitle.setText(errorTitleText);
        lytLinear.addView(txtTitle);

        // TextView Desc
        txtDesc = new TextView(context);
        paddingPixel = LayoutParams.MATCH_PARENT;
        LinearLayout.LayoutParams paramDesc = new LinearLayout.LayoutParams(paddingPixel, LayoutParams.WRAP_CONTENT);
        sizePixel = (int) (10 * scale);
        paramDesc.bottomMargin = sizePixel;
        txtDesc.setLayoutParams(paramDesc);
        txtDesc.setMaxLines(2);
        txtDesc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        txtDesc.setTypeface(txtDesc.getTypeface(), Typeface.NORMAL);
        txtDesc.setGravity(Gravity.CENTER_HORIZONTAL);
        txtDesc.setTextColor(descTextColor);
        txtDesc.setText(errorDescText);
        lytLinear.addView(txtDesc);

        lytLinear.setVisibility(GONE);
        baseLayout.addView(lytLinear);
        mErrorView = lytLinear;
    }

    /**
     * Stores values only. The visible panel keeps its old text and image until setupHandlers
     * rebuilds it.
     */
    public void setEmptyLayoutData(String title, String desc, Drawable drawable) {
        this.emptyTitleText = title;
        this.emptyDescText = desc;
        this.emptyImageDrawable = drawable;
    }

    /**
     * Like setEmptyLayoutData, takes effect on the next rebuild of the error panel.
     */
    public void setErrorText(String title, String desc) {
        this.errorTitleText = title;
        this.errorDescText = desc;
    }

    /**
     * Read only by createEmptyView, so call this before setupHandlers.
     */
    public void setShowEmptyButton(Boolean toShow) {
        this.showEmptyButton = toShow;
    }

    /**
     * Reports one row more than the data size and uses that last row as a status footer. The
     * footer shows a spinner, a done text or an error with a button, and it is redrawn through the
     * last bound holder whenever the status changes.
     */
    public static abstract class ContinueFetchRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter {
        /**
         * View types returned by getItemViewType; onCreateViewHolder in a subclass should build a
         * LoadingViewHolder for VIEW_TYPE_LOADING.
         */
        public final int VIEW_TYPE_ITEM = 0;
        public final int VIEW_TYPE_LOADING = 1;
        private boolean isLoading;
        private OnLoadMoreListener onLoadMoreListener;

        /**
         * Number of real data rows. It sets both the footer position and the scroll trigger point,
         * so it must be updated through notifyDataSetChanged(int) when rows arrive.
         */
        private int dataSize;
        /**
         * Once false, scrolling no longer asks for more data; stopLoading and showError clear it
         * and resetError sets it again.
         */
        private boolean moreData = true;
        private int dataThreshold = 1;

        private String stringDone = "";
        private String stringError = "";

        /**
         * Footer states chosen in bindLoadingView. These are constant-initialized finals, which is
         * why they can be used as switch case labels.
         */
        public final int STATUS_NONE = 0;
        public final int STATUS_LOADING = 1;
        public final int STATUS_DONE = 2;
        public final int STATUS_ERROR = 3;

        private int currentStatus = STATUS_NONE;

        private Drawable drawError;
        private View.OnClickListener onClickListener;

        /**
         * The footer holder most recently bound. Status changes redraw it at once, so the footer
         * updates without a rebind.
         */
        private RecyclerView.ViewHolder baseHolder;

        /**
         * Attaches no scroll listener, so an adapter made this way would never request more data.
         */
        private ContinueFetchRecyclerAdapter() {
            isLoading = false;
        }

        /**
         * Threshold counts rows from the end. The scroll listener is registered on the given list,
         * and that listener checks on each scroll that this adapter is still the list's adapter.
         */
        public ContinueFetchRecyclerAdapter(RecyclerView recyclerView, int size, int threshold, final OnLoadMoreListener onLoadMoreListener) {
            isLoading = false;
            this.onLoadMoreListener = onLoadMoreListener;
            dataThreshold = threshold;
            this.dataSize = size;
            this.moreData = true;
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Fires once the last fully visible position reaches dataSize minus
                    // threshold, and only while this adapter is still the list's. For example,
                    // size 20 and threshold 1 trigger at position 19 or past it. The isLoading
                    // guard stops repeat calls until setLoaded runs. The layout manager must be a
                    // LinearLayoutManager or the cast throws.
                    if (!isLoading && recyclerView.getAdapter() == ContinueFetchRecyclerAdapter.this && ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition() >= ContinueFetchRecyclerAdapter.this.dataSize - ContinueFetchRecyclerAdapter.this.dataThreshold) {
                        // With moreData false, reaching the end does nothing, and isLoading stays
                        // false.
                        if (moreData) {
                            isLoading = true;
                            currentStatus = STATUS_LOADING;
                            if (onLoadMoreListener != null) {
                                onLoadMoreListener.onLoadMore();
                            }
                            resetLoadingHolder();
                        }
                    }
                }
            });
        }

        /**
         * Uses a threshold of 1, so loading starts when the last data row is fully visible.
         */
        public ContinueFetchRecyclerAdapter(RecyclerView recyclerView, int size, final OnLoadMoreListener onLoadMoreListener) {
            this(recyclerView, size, 1, onLoadMoreListener);
        }

        public static class LoadingViewHolder extends RecyclerView.ViewHolder {
            public ProgressBar progressBar;
            public TextView txtDone;
            private TextView txtError;
            private Button btnError;
            private RelativeLayout lytError;

            /**
             * The footer layout must contain views with these ids and types; a missing or
             * differently typed view leaves a null field or fails the cast.
             */
            public LoadingViewHolder(View itemView) {
                super(itemView);
                progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar1);
                txtDone = (TextView) itemView.findViewById(R.id.txtPendingNoData);
                txtError = (TextView) itemView.findViewById(R.id.txtError);
                btnError = (Button) itemView.findViewById(R.id.btnError);
                lytError = (RelativeLayout) itemView.findViewById(R.id.lytError);
            }
        }

        /**
         * To be called once a requested page has arrived. It lets the scroll listener fire again
         * and clears the footer, whose NONE state shows nothing.
         */
        public void setLoaded() {
            isLoading = false;
            currentStatus = STATUS_NONE;
            resetLoadingHolder();
        }

        /**
         * For example, 20 rows give 21 items, with the footer at position 20. With 0 rows the
         * count is 0 and no footer is shown, so the outer list sees an empty adapter.
         */
        public int getItemCount() {
            return dataSize > 0 ? dataSize + 1 : 0;
        }

        /**
         * Any position at or past dataSize is the footer. With dataSize 20, position 19 is an item
         * and position 20 is the footer.
         */
        public int getItemViewType(int position) {
            return dataSize - 1 < position ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
        }

        /**
         * Sets the new row count before notifying, so getItemCount and the scroll threshold both
         * see it.
         */
        public void notifyDataSetChanged(int newSize) {
            dataSize = newSize;
            notifyDataSetChanged();
        }

        /**
         * Ends paging and shows the done state with empty text. isLoading is left unchanged.
         */
        public void stopLoading() {
            currentStatus = STATUS_DONE;
            stringDone = "";
            moreData = false;
            resetLoadingHolder();
        }

        public void stopLoading(String text) {
            currentStatus = STATUS_DONE;
            stringDone = text;
            moreData = false;
            resetLoadingHolder();
        }

        /**
         * Also ends paging until resetError. The text, button background and click listener are
         * stored so that a later rebind of the footer shows them again.
         */
        public void showError(String text, Drawable drawBtnError, View.OnClickListener onClickListener) {
            currentStatus = STATUS_ERROR;
            moreData = false;

            stringError = text;
            drawError = drawBtnError;
            this.onClickListener = onClickListener;
            resetLoadingHolder();
        }

        /**
         * Shows the spinner and re-enables paging. isLoading is not changed, so if it is still
         * true from the failed request, the scroll listener will not request again until setLoaded
         * runs.
         */
        public void resetError() {
            currentStatus = STATUS_LOADING;
            moreData = true;
            resetLoadingHolder();
        }

        /**
         * Does nothing until the footer has been bound at least once.
         */
        private void resetLoadingHolder() {
            if (baseHolder != null) {
                bindLoadingView(baseHolder);
            }
        }

        /**
         * The subclass's onBindViewHolder should call this for the footer position; the holder
         * must be a LoadingViewHolder or the cast throws.
         */
        public void bindLoadingView(final RecyclerView.ViewHolder baseHolder) {
            this.baseHolder = baseHolder;
            final LoadingViewHolder lHolder = (LoadingViewHolder) baseHolder;
            // Hides all three parts first so that exactly the one matching the status shows, and
            // STATUS_NONE leaves all three hidden.
            lHolder.progressBar.setVisibility(View.INVISIBLE);
            lHolder.txtDone.setVisibility(View.INVISIBLE);
            lHolder.lytError.setVisibility(View.INVISIBLE);

            switch (currentStatus) {
                case STATUS_LOADING:
                    lHolder.progressBar.setVisibility(View.VISIBLE);
                    break;
                case STATUS_DONE:
                    lHolder.txtDone.setVisibility(View.VISIBLE);
                    lHolder.txtDone.setText(stringDone);
                    break;
                case STATUS_ERROR:
                    lHolder.lytError.setVisibility(View.VISIBLE);
                    lHolder.txtError.setText(stringError);
                    // setBackground exists from API 16 on; older devices use the deprecated
                    // setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        lHolder.btnError.setBackground(drawError);
                    } else {
                        lHolder.btnError.setBackgroundDrawable(drawError);
                    }
                    lHolder.btnError.setOnClickListener(onClickListener);
                    break;
            }
        }
    }
}
