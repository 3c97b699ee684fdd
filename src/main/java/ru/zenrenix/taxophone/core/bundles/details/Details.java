package ru.zenrenix.taxophone.core.bundles.details;

/**
 * A bundle as the backend describes it on its own; the history reads none of it.
 */
public class Details {
}
