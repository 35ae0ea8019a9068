package com.pelneria.topskinforminecraft.models.rss;

/**
 * One entry of an RSS feed, as IAsyncTask hands it on.
 */
public class RSSEntry {
}
