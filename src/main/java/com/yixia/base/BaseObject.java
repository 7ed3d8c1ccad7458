package com.yixia.base;

import java.io.Serializable;

/**
 * Root of the app's data objects; serializable so they can travel in an Intent or the cache.
 */
public class BaseObject implements Serializable {

    private static final long serialVersionUID = 1L;
}
