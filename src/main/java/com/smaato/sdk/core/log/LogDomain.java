/*
 * Log domains, whose names Logger uses as Android log tags.
 */
package com.smaato.sdk.core.log;

public enum LogDomain {
    RESOURCE_LOADER
}
