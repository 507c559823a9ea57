/*
 * Holds an add request: the inherited keys list, the string value to store and a
 * fail-if-key-present flag, all fixed once by the constructor.
 */
package com.ixmetor.streaming.types.DataObject;

import java.util.ArrayList;

public class DataObjectAdd extends DataObject {
    /**
     * Instance field rather than static, so each object carries its own copy of the tag.
     */
    public final String tag = "add";
    private final String value;
    private final boolean failIfKeyPresent;

    public DataObjectAdd(ArrayList _keys, String _value,
                         boolean _failIfKeyPresent)
    {
        this.keys = _keys;
        this.value = _value;
        this.failIfKeyPresent = _failIfKeyPresent;
    }
}
