// Stand-in for the maker's patch exception, which is not to be fetched here: an exception made
// from a cause.
package com.taobao.android.dex;

public class PatchException extends Exception {

    public PatchException(Throwable cause) {
        super(cause);
    }
}
