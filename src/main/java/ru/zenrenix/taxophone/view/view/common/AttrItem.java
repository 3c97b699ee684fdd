/*
 * Read-only holder for an attribute title; nothing in this class assigns it.
 */
package ru.zenrenix.taxophone.view.view.common;

/**
 * An attribute of a special transport order, such as its body type.
 */
public class AttrItem {

    private String title;

    public String getTitle() {
        return title;
    }
}
