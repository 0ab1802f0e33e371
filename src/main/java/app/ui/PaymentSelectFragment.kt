package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.activityViewModels

import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.activity.SharedCardInfoViewModel
import ru.cyvezo.transport.activity.TransportCardFragment
import ru.cyvezo.transport.R

/**
 * Фрагмент выбора способа оплаты.
 */
class PaymentSelectFragment : BaseFragment() {

    /**
     * Passed for the bank card item; the SBP item passes 1.
     */
    companion object {
        const val DEFAULT_STATE = 0
    }

    // Общая модель представления (ViewModel) для доступа к данным о транспортной карте
    val viewModel: SharedCardInfoViewModel by activityViewModels()

    // Элементы интерфейса
    private lateinit var cardName: TextView
    private lateinit var bankCardItem: View
    private lateinit var sbpItem: View

    /**
     * Создание вёрстки фрагмента и заполнение данными карты
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Подключение вёрстки фрагмента
        val view: View = inflater.inflate(
            R.layout.fragment_select_payment,
            container,
            false
        )
        cardName = view.findViewById(R.id.cardName) // Наименование карты
        // An empty name hides the field instead of showing blank text.
        if (viewModel.cardName.isNotEmpty())
            cardName.text = viewModel.cardName
        else cardName.visibility = View.GONE
        // Заполнение текстовых полей информацией о номере карты
        val cardNumber: TextView = view.findViewById(R.id.cardNumber)
        // If reading the number fails, session data is cleared and the session restarted. If that
        // also fails, the splash screen opens.
        try {
            val strCardNumber = viewModel.cardNumber

            // $0 is the whole match, so a space follows each group of three characters: "12345678"
            // becomes "123 456 78", and "123456" becomes "123456 " with a trailing space.
            cardNumber.text = strCardNumber.replace("...".toRegex(), "$0 ")
        } catch (e: Exception) {
            // ошибка при получении номера карты
            try {
                // Сбрасываем данные текущей сессии
                viewModel.sessionCard = null
                viewModel.sessionInfo = null
                viewModel.sessionResult = null
                (requireActivity() as NewMainActivity).openTransportCard()
            } catch (e: Exception) {
                (requireActivity() as NewMainActivity).showSplash()
            }
        }

        bankCardItem = view.findViewById(R.id.bankCardButton) // Оплата банковской картой
        sbpItem = view.findViewById(R.id.sbpButton) // Оплата по СБП

        // Обработчик нажатия на bankCardItem
        bankCardItem.setOnClickListener(PaymentItemClickListener(this@PaymentSelectFragment, DEFAULT_STATE))

        // Обработчик нажатия на sbpItem
        sbpItem.setOnClickListener(PaymentItemClickListener(this@PaymentSelectFragment, 1))

        // Если fast_pay
        if (App.fastPay) {
            (activity as FastPayActivity).updateActionBar()
        } else { // если навигация
            // Обновляем панель приложения
            (requireParentFragment() as TransportCardFragment).updateActionBar()
        }

        // Поддержка элементов меню
        setHasOptionsMenu(true)

        return view
    }
}
