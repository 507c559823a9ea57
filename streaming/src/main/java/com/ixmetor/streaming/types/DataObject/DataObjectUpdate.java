/*
 * Holds an update request: the inherited keys list, the new string value and a fail-if-key-missing
 * flag, all set once by the constructor.
 */
package com.ixmetor.streaming.types.DataObject;

import java.util.ArrayList;

public class DataObjectUpdate extends DataObject {
    public final String tag = "update";
    private final String value;
    private final boolean failIfKeyMissing;

    public DataObjectUpdate(ArrayList _keys, String _value,
                            boolean _failIfKeyMissing
    )
    {
        this.keys = _keys;
        this.value = _value;
        this.failIfKeyMissing = _failIfKeyMissing;
    }
}
