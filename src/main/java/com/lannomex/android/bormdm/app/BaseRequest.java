package com.lannomex.android.bormdm.app;

import java.io.Serializable;

/**
 * Base of the request bodies sent through Retrofit. Gson writes the subclass's fields as the
 * body, toString gives the same JSON, and requests can be kept in a queue.
 */
public class BaseRequest extends JsonModel implements Serializable {
    private static final long serialVersionUID = 1L;
}
