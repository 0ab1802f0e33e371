package payment

import ru.cyvezo.transport.api.models.card.CardAvailableOperationItem
import ru.cyvezo.transport.api.models.card.CardCreatedOperation

/** The card and operation being paid, saved before the payment leaves for a bank app and read back on its return. */
data class PaymentOperation(
    val cardId: String? = null,
    val cardNumber: String = "",
    val hasCard: Boolean = false,
    val isActive: Boolean = false,
    val selectedOperation: CardAvailableOperationItem? = null,
    val operation: CardCreatedOperation? = null,
)
