package com.ixmetor.streaming.exceptions;

/**
 * Checked exception with no message or cause, so callers must declare or catch it.
 */
public class LLDiscovery404Exception extends Exception {
    // This is a 404 not found exception, this is for discovery
}
