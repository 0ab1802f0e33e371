package deeplink

import ru.cyvezo.transport.api.models.card.CardIssueOperation

/** An issue payment saved before it leaves for a bank app: the bank's link and the operation. */
data class DeeplinkOperation(val deeplink: String?, val operation: CardIssueOperation)
