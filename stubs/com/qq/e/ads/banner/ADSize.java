// Stand-in for Tencent GDT's SDK class ADSize, which can't be had: the banner size (width fills, height in dp).
package com.qq.e.ads.banner;

public final class ADSize {

    public static final ADSize BANNER = new ADSize(50);

    final int heightDp;

    private ADSize(int heightDp) {
        this.heightDp = heightDp;
    }
}
