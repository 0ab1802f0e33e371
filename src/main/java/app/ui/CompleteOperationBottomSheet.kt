/*
 * Builds a bottom sheet that reports the result of a card balance operation. onCreateView inflates
 * the layout, then uses operationType to pick the title, message, title color and an optional tap
 * handler. Message strings take operationNumber as a format argument when it is positive, and
 * FeatureFlags and AppConfig.regionId choose among text variants. Only type 1 also increments a
 * stored count of successful writes, guarded by the shared AppHelpers.writeCounted flag. On
 * dismissal the sheet passes its dialogCode to the DialogDismissListener before the base class
 * handles the dismiss.
 */
package app.ui

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import card.mifare.AppConfig
import card.mifare.FeatureFlags
import helpers.AppHelpers
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R

/**
 * The constructor values are fixed for the life of the sheet. dialogCode is used only when the
 * sheet is dismissed, and subCode is read only for operationType 18.
 */
class CompleteOperationBottomSheet(
    private val dialogCode: Int,
    val operationNumber: Int?,
    private val subCode: Int?,
    private val operationType: Int,
    private val dismissListener: DialogDismissListener
) : BaseBottomSheetFragment(0) {
    /**
     * These three views are assigned in onCreateView, and reading them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var completeMessage: TextView
    private lateinit var operationTitle: TextView
    private lateinit var click: FrameLayout
    companion object {
        const val TAG = "CompleteOperationBottomSheetDialogFragment"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The base class result is discarded; the view this method returns is the layout inflated
        // below.
        super.onCreateView(inflater, container, savedInstanceState)
        // attachToRoot is false because the fragment returns the view and the framework adds it to
        // the container itself.
        val view = inflater.inflate(
            R.layout.complete_operation_bottom_sheet,
            container, false
        )
        completeMessage = view.findViewById(R.id.operationDescription)
        operationTitle = view.findViewById(R.id.operationTitle)
        click = view.findViewById(R.id.click)

        // Types 1 and any unlisted type show completion texts, 10 shows error texts, 9 wait texts,
        // 2 and 3 cancellation texts, and 17 and 18 paid-wait and write-wait texts. Only 10, 9, 3
        // and 2 color the title with the error status color.
        when (operationType) {
            1 -> {
                // A null, zero or negative operationNumber picks the text without a number; for
                // example, 42 gives the WithOperationNumber text formatted with 42.
                val message = if (operationNumber != null && operationNumber > 0) {
                    getString(R.string.cardBalanceSyncCompleteDialogMessageWithOperationNumber).format(
                        operationNumber
                    )
                } else {
                    getString(R.string.cardBalanceSyncCompleteDialogMessage)
                }
                completeMessage.text = message
                operationTitle.text = getString(R.string.cardBalanceSyncCompleteDialogTitle)
                App.setTextColor(R.color.operationDialogTitleColor, operationTitle)
                // The tap handler is attached only when operationNumber is positive, at least one
                // of the order or payment history flags is on, and the order details flag is on;
                // otherwise click gets no listener here. For example, number 7 with order history
                // and details enabled attaches it. Each branch passes its own number to
                // CompleteOperationClickListener.
                if (operationNumber != null && operationNumber > 0 && (FeatureFlags.isOrderHistoryEnabled() || FeatureFlags.isPaymentHistoryEnabled()) && FeatureFlags.isOrderDetailsEnabled()) {
                    click.setOnClickListener(CompleteOperationClickListener(this, 2))
                }
                //для записи баланса
                try {
                    // The counter is bumped only while AppHelpers.writeCounted is false. Setting it true right after
                    // means later sheets do not count again until it is cleared.
                    if (!AppHelpers.writeCounted) {
                        // If reading or writing throws, the exception is ignored and writeCounted
                        // stays false, because the assignment is the last step, so a later type-1
                        // sheet tries to count again.
                        var sharedPreferences: SharedPreferences =
                            App.getContext().getSharedPreferences("review_status", Context.MODE_PRIVATE)
                        // A missing key reads as 0, so the first counted write stores 1, and a
                        // stored 3 becomes 4.
                        val successWritingValue = sharedPreferences.getInt(
                            "success-writing-count",
                            0
                        ) + 1
                        sharedPreferences = App.getContext()
                            .getSharedPreferences("review_status", Context.MODE_PRIVATE)
                        with(sharedPreferences.edit()) {
                            putInt("success-writing-count", successWritingValue)
                            // commit() writes synchronously, so the new count is stored before
                            // AppHelpers.writeCounted is set.
                            commit()
                        }
                        AppHelpers.writeCounted = true

                    }
                } catch (e: Exception) {
                }
            }

            10 -> {
                val message = if (operationNumber != null && operationNumber > 0) {
                    getString(R.string.cardBalanceSyncErrorDialogMessageWithOperationNumber).format(
                        operationNumber
                    )
                } else {
                    // Without a positive number, regionId 52 or 99 gets the _52 error text and
                    // every other region gets the default one.
                    if (AppConfig.regionId == 52 || AppConfig.regionId == 99) {
                        getString(R.string.cardBalanceSyncErrorDialogMessage_52)
                    } else {
                        getString(R.string.cardBalanceSyncErrorDialogMessage)
                    }
                }
                completeMessage.text = message
                operationTitle.text = getString(R.string.cardBalanceSyncErrorDialogTitle)
                App.setTextColor(R.color.operationDialogErrorStatusTitleColor, operationTitle)
                if (operationNumber != null && operationNumber > 0 && (FeatureFlags.isOrderHistoryEnabled() || FeatureFlags.isPaymentHistoryEnabled()) && FeatureFlags.isOrderDetailsEnabled()) {
                    click.setOnClickListener(CompleteOperationClickListener(this, 6))
                }
            }

            9 -> {
                val message = if (operationNumber != null && operationNumber > 0) {
                    getString(R.string.cardBalanceSyncWaitDialogMessageWithOperationNumber).format(
                        operationNumber
                    )
                } else {
                    getString(R.string.cardBalanceSyncWaitDialogMessage)
                }
                completeMessage.text = message
                operationTitle.text = getString(R.string.cardBalanceSyncWaitDialogTitle)
                App.setTextColor(R.color.operationDialogErrorStatusTitleColor, operationTitle)
                if (operationNumber != null && operationNumber > 0 && (FeatureFlags.isOrderHistoryEnabled() || FeatureFlags.isPaymentHistoryEnabled()) && FeatureFlags.isOrderDetailsEnabled()) {
                    click.setOnClickListener(CompleteOperationClickListener(this, 5))
                }
            }

            3 -> {
                // Branches 3 and 2 format their cancellation text with operationNumber directly,
                // without the positive check the other branches make.
                val message = String.format(
                    getString(R.string.cardBalanceOperationCancelErr03Message),
                    operationNumber
                )
                completeMessage.text = message
                operationTitle.text = getString(R.string.cardBalanceOperationCancelTitle)
                App.setTextColor(R.color.operationDialogErrorStatusTitleColor, operationTitle)
                if (operationNumber != null && operationNumber > 0 && (FeatureFlags.isOrderHistoryEnabled() || FeatureFlags.isPaymentHistoryEnabled()) && FeatureFlags.isOrderDetailsEnabled()) {
                    click.setOnClickListener(CompleteOperationClickListener(this, 4))
                }
            }

            2 -> {
                val message = String.format(
                    getString(R.string.cardBalanceOperationCancelErr02Message),
                    operationNumber
                )
                completeMessage.text = message
                operationTitle.text = getString(R.string.cardBalanceOperationCancelTitle)
                App.setTextColor(R.color.operationDialogErrorStatusTitleColor, operationTitle)
                if (operationNumber != null && operationNumber > 0 && (FeatureFlags.isOrderHistoryEnabled() || FeatureFlags.isPaymentHistoryEnabled()) && FeatureFlags.isOrderDetailsEnabled()) {
                    click.setOnClickListener(CompleteOperationClickListener(this, 3))
                }
            }

            17 -> {
                val message = if (operationNumber != null && operationNumber > 0) {
                    getString(R.string.cardBalanceOperationPaidWaitDialogMessageOperationNumber).format(
                        operationNumber
                    )
                } else {
                    getString(R.string.cardBalanceOperationPaidWaitDialogMessage)
                }
                completeMessage.text = message
                operationTitle.text = getString(R.string.cardBalanceOperationPaidWaitDialogTitle)
                App.setTextColor(R.color.operationDialogTitleColor, operationTitle)
                if (operationNumber != null && operationNumber > 0 && (FeatureFlags.isOrderHistoryEnabled() || FeatureFlags.isPaymentHistoryEnabled()) && FeatureFlags.isOrderDetailsEnabled()) {
                    click.setOnClickListener(CompleteOperationClickListener(this, 0))
                }
            }

            18 -> {
                val message = if (operationNumber != null && operationNumber > 0) {
                    // canWriteByNfc is tested first, so subCode and regionId matter only when NFC
                    // writing is off. subCode 0 picks a Transport text, the _52 one for regions 52
                    // and 99; any other subCode picks the plain text for 52 and 99 and the
                    // OnlyPhone text elsewhere.
                    val message = if (FeatureFlags.canWriteByNfc()) {
                        getString(R.string.cardBalanceWriteWaitDialogMessageWithOperationNumberNFC)
                    } else if (subCode == 0) {
                        if (AppConfig.regionId == 99 || AppConfig.regionId == 52) {
                            getString(R.string.cardBalanceWriteWaitDialogMessageWithOperationNumberTransport_52)
                        } else {
                            getString(R.string.cardBalanceWriteWaitDialogMessageWithOperationNumberTransport)
                        }
                    } else if (AppConfig.regionId == 52 || AppConfig.regionId == 99) {
                        getString(R.string.cardBalanceWriteWaitDialogMessageWithOperationNumber)
                    } else {
                        getString(R.string.cardBalanceWriteWaitDialogMessageWithOperationNumberOnlyPhone)
                    }
                    // For example, number 5 with NFC off, subCode 1 and regionId 10 gives the
                    // OnlyPhone text formatted with 5.
                    message.format(operationNumber)
                } else {
                    // Without a positive number, subCode is ignored, and the NFC flag and region
                    // choose one of four texts.
                    if (FeatureFlags.canWriteByNfc()) {
                        if (AppConfig.regionId == 52 || AppConfig.regionId == 99) {
                            getString(R.string.cardBalanceWriteWaitDialogMessageNFC_52)
                        } else {
                            getString(R.string.cardBalanceWriteWaitDialogMessageNFC)
                        }
                    } else {
                        if (AppConfig.regionId == 52 || AppConfig.regionId == 99) {
                            getString(R.string.cardBalanceWriteWaitDialogMessage_52)
                        } else {
                            getString(R.string.cardBalanceWriteWaitDialogMessage)
                        }
                    }
                }
                completeMessage.text = message
                operationTitle.text = getString(R.string.cardBalanceWriteWaitDialogTitle)
                App.setTextColor(R.color.operationDialogTitleColor, operationTitle)
                if (operationNumber != null && operationNumber > 0 && (FeatureFlags.isOrderHistoryEnabled() || FeatureFlags.isPaymentHistoryEnabled()) && FeatureFlags.isOrderDetailsEnabled()) {
                    click.setOnClickListener(CompleteOperationClickListener(this, 1))
                }
            }

            else -> {
                // Any unlisted type, such as 0 or 5, shows the same texts as type 1 but leaves the
                // write counter alone and passes 7 to the click listener.
                val message = if (operationNumber != null && operationNumber > 0) {
                    getString(R.string.cardBalanceSyncCompleteDialogMessageWithOperationNumber).format(
                        operationNumber
                    )
                } else {
                    getString(R.string.cardBalanceSyncCompleteDialogMessage)
                }
                completeMessage.text = message
                operationTitle.text = getString(R.string.cardBalanceSyncCompleteDialogTitle)
                App.setTextColor(R.color.operationDialogTitleColor, operationTitle)
                if (operationNumber != null && operationNumber > 0 && (FeatureFlags.isOrderHistoryEnabled() || FeatureFlags.isPaymentHistoryEnabled()) && FeatureFlags.isOrderDetailsEnabled()) {
                    click.setOnClickListener(CompleteOperationClickListener(this, 7))
                }
            }
        }

        return view
    }

    override fun onDismiss(dialog: DialogInterface) {
        // The listener receives dialogCode before super.onDismiss runs.
        dismissListener.onDialogDismiss(dialogCode)
        super.onDismiss(dialog)
    }
}
