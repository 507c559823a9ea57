/*
 * Checked exception that carries a caller-supplied message about a codec that cannot be used.
 */
package com.ixmetor.streaming.exceptions;

public class  LLUnsupportedCodecException extends Exception {
    public LLUnsupportedCodecException(String message){
        super(message);
    }
}
