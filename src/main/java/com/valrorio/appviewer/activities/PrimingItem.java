/*
 * Plain holder for one priming page: an icon drawable resource id, a title and a description, each
 * set and read through accessors; PrimingPagerAdapter reads them to fill a page.
 */
package com.valrorio.appviewer.activities;

public class PrimingItem {

    int iconRes;
    String title;
    String description;
    
    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public void setTitle(String title){
        this.title = title;
    }

    public String getTitle() {
        return this.title;
    }
    public void setDescription(String description){
        this.description = description;
    }

    public String getDescription() {
        return this.description;
    }

}
