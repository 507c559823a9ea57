/*
 * Holds an increment request: a String-typed keys list, a boxed Double amount and a
 * create-if-key-missing flag. Unlike in DataObjectDec, the flag is public and writable.
 */
package com.ixmetor.streaming.types.DataObject;

import java.util.ArrayList;

public class DataObjectInc extends DataObject {
    public final String tag = "inc";

    public final Double increment;
    public boolean createIfKeyMissing;

    public DataObjectInc(ArrayList<String> _keys, Double inc, boolean _createIfKeyMissing){
        this.keys = _keys;
        this.increment = inc;
        this.createIfKeyMissing = _createIfKeyMissing;
    }
}
