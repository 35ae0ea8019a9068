/*
 * Declares two callbacks: one receives a loaded list of RSSEntry items, and the other takes no
 * arguments.
 */
package com.pelneria.topskinforminecraft.interfaces;

import com.pelneria.topskinforminecraft.models.rss.RSSEntry;

import java.util.List;

public interface IAsyncTask {
	
	void onLoadFinished(List<RSSEntry> list);
	
	void onConnectionInternet();
}
