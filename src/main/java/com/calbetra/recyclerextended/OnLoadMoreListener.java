/*
 * Single-method callback interface; onLoadMore takes no arguments and returns nothing.
 */
package com.calbetra.recyclerextended;

public interface OnLoadMoreListener {
  void onLoadMore();
}
