/*
 * Empty public class with no fields or methods, so it carries no state or behaviour of its own.
 */
package ru.solnetra.dixihost;

public class TableUpdateFilter {
}
