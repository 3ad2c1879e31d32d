/*
 * Stand-in for the container's JSON array: org.json's, read back as a list (see README.md: the
 * container's library cannot be built here).
 */
package com.getcapacitor;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;

public class JSArray extends JSONArray {
    @SuppressWarnings("unchecked")
    public <E> List<E> toList() {
        List<E> items = new ArrayList<>();
        for (int i = 0; i < length(); i++) {
            items.add((E) opt(i));
        }
        return items;
    }
}
