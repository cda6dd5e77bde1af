/*
 * Declaration order matters, because DittoVersion's comparator orders versions of different types
 * by it.
 */
package com.ixverix.dittosenderlib;

public enum DittoVersionType {
    UNKNOWN, SSP, DT_SSP
}
