package com.ixverix.dittosenderlib;

/**
 * Something that belongs to an owner of type T.
 */
public interface Ownable<T> {
	T getOwner();
}
