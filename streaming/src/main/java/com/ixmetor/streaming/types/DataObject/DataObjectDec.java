/*
 * Holds a decrement request: the inherited keys list, a boxed Double amount and a
 * create-if-key-missing flag, all fixed by the constructor.
 */
package com.ixmetor.streaming.types.DataObject;

import java.util.ArrayList;

public class DataObjectDec extends DataObject {
    public final String tag = "dec";

    /**
     * Boxed rather than primitive, so a null passed to the constructor is stored unchanged.
     */
    public final Double decrement;
    private final boolean createIfKeyMissing;

    public DataObjectDec(ArrayList _keys, Double dec, boolean _createIfKeyMissing){
        this.keys = _keys;
        this.decrement = dec;
        this.createIfKeyMissing = _createIfKeyMissing;
    }
}
