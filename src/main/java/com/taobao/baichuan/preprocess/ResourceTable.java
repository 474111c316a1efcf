/*
 * Holds the list of ResourceItem origin-to-overlay pairs for resource ids, which fastjson fills
 * from the mapping JSON.
 */
package com.taobao.baichuan.preprocess;

import java.util.List;

/**
 * 资源ID映射表
 */
public class ResourceTable {

    public List<ResourceItem> map;

    public ResourceTable() {

    }

    public ResourceTable(List<ResourceItem> map) {
        this.map = map;
    }

    public List<ResourceItem> getMap() {
        return map;
    }

    public void setMap(List<ResourceItem> map) {
        this.map = map;
    }

    /**
     * True only when the list is non-null and non-empty; otherwise DexPatchBuilder skips the
     * rewrite.
     */
    public boolean isNotNull() {
        if (map != null && map.size() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "ResourceTable{" +
                "map=" + map +
                '}';
    }
}
