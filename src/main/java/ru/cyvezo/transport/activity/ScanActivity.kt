package ru.cyvezo.transport.activity

/** The card scanner: its result intent carries the scanned card number. */
class ScanActivity : BaseActivity()
