/*
 * Holds a news item's title, content and date strings, set only in the constructor. The date is
 * stored as given and never parsed.
 */
package com.bridelor.models;

public class NewsModel {
    private String mNewsTitle;
    private String mNewsContent;
    private String mNewsDate;

    public NewsModel(String title, String content, String time) {
        mNewsTitle = title;
        mNewsContent = content;
        mNewsDate = time;
    }

    public String getTitle() {
        return mNewsTitle;
    }

    public String getContent() {
        return mNewsContent;
    }

    public String getDate() {
        return mNewsDate;
    }
}
