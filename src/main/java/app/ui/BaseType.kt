package app.ui

/** The open base that EmptySubclass extends; nothing else uses either. */
open class BaseType
