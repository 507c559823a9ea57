/*
 * Holds a compare-and-swap request: the inherited keys list, the compare and swap strings, and a
 * create-if-key-missing flag. The compare and swap fields stay public and writable after
 * construction, but the flag does not.
 */
package com.ixmetor.streaming.types.DataObject;

import java.util.ArrayList;

public class DataObjectCAS extends DataObject {
    public final String tag = "cas";
    public String compare;
    public String swap;

    private final boolean createIfKeyMissing;

    public DataObjectCAS(ArrayList _keys, String _compare,
                         String _swap, boolean _createIfKeyMissing
    )
    {
        this.keys = _keys;
        this.compare = _compare;
        this.swap = _swap;
        this.createIfKeyMissing = _createIfKeyMissing;
    }
}
