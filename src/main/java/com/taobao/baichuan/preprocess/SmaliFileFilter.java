package com.taobao.baichuan.preprocess;

import java.io.File;

final class SmaliFileFilter extends a.b.a.c.a.a_2 {

    @Override
    public final boolean accept(File file) {
        String fileName = file.getName();
        // Generated R$ classes are skipped, so their field values stay unchanged.
        if (fileName.startsWith("R$")) {
            return false;
        }
        if (fileName.endsWith(".smali")) {
            return true;
        }
        return false;
    }
}
