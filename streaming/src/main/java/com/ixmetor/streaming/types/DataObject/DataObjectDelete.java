/*
 * Holds a delete request: the inherited keys list and a fail-if-key-missing flag, both set by the
 * constructor.
 */
package com.ixmetor.streaming.types.DataObject;

import java.util.ArrayList;

public class DataObjectDelete extends DataObject {
    public final String tag = "delete";
    public String value;

    private final boolean failIfKeyMissing;

    public DataObjectDelete(ArrayList _keys, boolean _failIfKeyMissing){
        this.keys = _keys;
        this.failIfKeyMissing = _failIfKeyMissing;
    }
}
