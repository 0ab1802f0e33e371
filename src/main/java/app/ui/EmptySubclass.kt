/*
 * Declares an open subtype of BaseType that adds no members of its own.
 */
package app.ui

open class EmptySubclass : BaseType()
