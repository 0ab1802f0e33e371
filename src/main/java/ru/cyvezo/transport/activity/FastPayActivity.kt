package ru.cyvezo.transport.activity

/** The card screens' own host, apart from the main screens. */
class FastPayActivity : BaseActivity()
