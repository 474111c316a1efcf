/*
 * Pairs an origin string with an overlay string, each read through its getter.
 */
package com.taobao.baichuan.preprocess;

/**
 * 资源ID映射表的一项
 */
public class ResourceItem {

    public String origin;

    public String overlay;

    public String getOrigin() {
        return origin;
    }

    public String getOverlay() {
        return overlay;
    }
}
