package app.ui.faq

/** The virtual cards' states that gate a tap: each vid's last status, whether it is processed or busy, and the tap's callback. */
data class VirtualCardStatusStore(
    val statusCodes: Map<String, Int> = emptyMap(),
    val processing: Map<String, Boolean> = emptyMap(),
    val busy: Map<String, Boolean> = emptyMap(),
    val callback: ((String) -> Unit)? = null,
)
