package com.umeng.socialize.media;

/**
 * Stand-in for Umeng share's web page (Umeng is not served).
 */
public class UMWeb {
    public UMWeb(String url) {
    }

    public void setTitle(String title) {
    }

    public void setThumb(UMImage thumb) {
    }

    public void setDescription(String description) {
    }
}
