/*
 * Plain holder of one entry's title, target URL and image URL, with getters and setters and no
 * checks; a field is null until it is set.
 */
package com.brasavel.capsule.bean;

/**
 * An item of the discover list (content/list.json).
 */
public class DiscoverItem {

    private String title;
    private String url;
    private String imageUrl;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
