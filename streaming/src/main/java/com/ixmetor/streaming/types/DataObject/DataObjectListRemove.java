/*
 * Holds one list-remove operation: the key path, the value to remove, and whether a missing value
 * or a missing key should fail, all fixed once by the constructor.
 */
package com.ixmetor.streaming.types.DataObject;

import java.util.ArrayList;

/**
 * List remove tagged "list.remove". The constructor takes failIfValueMissing before
 * failIfKeyMissing.
 */
public class DataObjectListRemove extends DataObject {
    public final String tag = "list.remove";
    private final String value;
    private final boolean failIfValueMissing;
    private final boolean failIfKeyMissing;

    public DataObjectListRemove(
            ArrayList _keys, String _value,
            boolean _failIfValueMissing,
            boolean _failIfKeyMissing
    )
    {
        // The caller's list itself is stored, so its later changes show through keys.
        this.keys = _keys;
        this.value = _value;
        this.failIfValueMissing = _failIfValueMissing;
        this.failIfKeyMissing = _failIfKeyMissing;
    }
}
