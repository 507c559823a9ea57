/*
 * Holds a list-insert request: the inherited keys list, the string value to insert, and two flags,
 * create-if-key-missing and fail-if-value-present, all fixed by the constructor.
 */
package com.ixmetor.streaming.types.DataObject;

import java.util.ArrayList;

public class DataObjectListInsert extends DataObject {
    public final String tag = "list.insert";
    private final String value;
    private final boolean createIfKeyMissing;
    private final boolean failIfValuePresent;

    /**
     * Both flags are booleans, so passing them in swapped order still compiles and silently
     * reverses their meaning.
     */
    public DataObjectListInsert(
            ArrayList _keys, String _value,
            boolean _createIfKeyMissing,
            boolean _failIfValuePresent
    )
    {
        this.keys = _keys;
        this.value = _value;
        this.createIfKeyMissing = _createIfKeyMissing;
        this.failIfValuePresent = _failIfValuePresent;
    }
}
