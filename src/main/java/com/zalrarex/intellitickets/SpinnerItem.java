/*
 * Holds an id string and a name string, set once at construction.
 */
package com.zalrarex.intellitickets;

public class SpinnerItem {
    String id, name;

    SpinnerItem(String id, String name)
    {
        this.id = id;
        this.name = name;
    }
}
