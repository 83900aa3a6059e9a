/*
 * Mutable holder for press and release coordinates, kept as strings and filled by
 * PluginHelper.parseExtras. Each field starts as the empty string, so a missing extras object
 * yields four empty values. The setters store whatever they are given, null included.
 */
package cn.alletia.nga.plugin.event;

public final class TouchExtras {
    /**
     * 按下图片坐标
     */
    private String touchStartX = "";
    private String touchStartY = "";
    /**
     * 释放图片坐标
     */
    private String touchEndX = "";
    private String touchEndY = "";

    public final String getTouchStartX() {
        return touchStartX;
    }

    public final void setTouchStartX(String touchStartX) {
        this.touchStartX = touchStartX;
    }

    public final String getTouchStartY() {
        return touchStartY;
    }

    public final void setTouchStartY(String touchStartY) {
        this.touchStartY = touchStartY;
    }

    public final String getTouchEndX() {
        return touchEndX;
    }

    public final void setTouchEndX(String touchEndX) {
        this.touchEndX = touchEndX;
    }

    public final String getTouchEndY() {
        return touchEndY;
    }

    public final void setTouchEndY(String touchEndY) {
        this.touchEndY = touchEndY;
    }
}
