/*
 * Plain holder for one catalog or list entry, exposed both as public fields and through getters
 * and setters.
 */
package com.brimera.MicroClassPhone.bookself.wx;

public class CatalogItem {
    public String itemId;
    public String title;
    /**
     * Page address that the list screen passes to the H5 screen when the entry is tapped.
     */
    public String url;
    public String description;
    /**
     * Base name of the cover image; the adapter appends ".jpg" and puts the list's base directory
     * in front.
     */
    public String imageName;
    public String date;
    /**
     * Has no accessor; the list screen sets it to its own base directory just before opening the
     * entry.
     */
    public String baseDir;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }
    
    
}
