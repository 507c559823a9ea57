package com.ixmetor.streaming.types.DataObject;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Base of the data object operations. keys is the path to the value that the operation acts on;
 * toJson() gives the operation as JSON text, with its tag, its keys and its own fields.
 */
public abstract class DataObject {
    public ArrayList<String> keys;

    public String toJson() {
        return new Gson().toJson(this);
    }
}
