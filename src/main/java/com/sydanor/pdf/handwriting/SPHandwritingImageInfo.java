/*
 * Mutable holder for an image path string, its placement rectangle and a name, with getters and
 * setters and no checks. The two-argument constructor leaves the name null until setImageName is
 * called, and the no-argument one leaves all three null.
 */
package com.sydanor.pdf.handwriting;

import android.graphics.RectF;

public class SPHandwritingImageInfo {
    private String imagePath;
    private RectF  imageRect;
    private String imageName;

    public SPHandwritingImageInfo() {}
    
    public SPHandwritingImageInfo(String imgPath, RectF imgRect) {
        this.imagePath   = imgPath;
        this.imageRect   = imgRect;
    }

    public void setImagePath(String imgPath) {
        this.imagePath = imgPath;
    }
    
    public String getImagePath() {
        return this.imagePath;
    }

    public void setImageRect(RectF imgRect) {
        this.imageRect = imgRect;
    }
    
    public RectF getImageRect() {
        return this.imageRect;
    }
    
    public void setImageName(String imageName) {
        this.imageName = imageName;
    }
    
    public String getImageName() {
        return imageName;
    }
}
