/*
 * Accepts .smali files except those whose names start with R$, which keeps the resource classes
 * out of id rewriting.
 */
package com.taobao.baichuan.preprocess;

import java.io.File;

final class SmaliFileFilter extends org.apache.commons.io.filefilter.AbstractFileFilter {

    @Override
    public final boolean accept(File file) {
        String fileName = file.getName();
        if (fileName.startsWith("R$")) {
            return false;
        }
        if (fileName.endsWith(".smali")) {
            return true;
        }
        return false;
    }
}
