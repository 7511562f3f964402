/*
 * Models a payment response: a message and status flag around a result that holds the individual
 * payment rows and their combined totals.
 */
package app.prilalor.ui.model

data class PaymentModel(
    val message: String,
    val result: Result,
    val status: Boolean
) {
    data class Result(
        val payments: List<Payment>,
        val total_amounts: TotalAmounts
    ) {
        data class Payment(
            val bill: String,
            val date: String,
            val discount_amount: Any,
            val extra_amount: Any,
            val id: Any,
            val paid_amount: Any,
            val purchase_amount: Any,
            val remaining_amount: Any,
            val remark: String,
            val vendor: String,
            val created_at: String
        )

        /**
         * Only payable_amount and purchase_amount are typed Double here; the discount and paid
         * totals, like most Payment amounts, are Any and need a type check before any arithmetic.
         */
        data class TotalAmounts(
            val discount_amount: Any,
            val paid_amount: Any,
            val payable_amount: Double,
            val purchase_amount: Double
        )
    }
}
