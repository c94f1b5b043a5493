/*
 * Builds the text the office sees from a Workday. describe turns a Decision into a View of labels
 * and messages chosen by its type. revise rewrites a decision's reply when an instruction contains
 * certain keywords. answer replies to a free-text question. Nothing is stored between calls, and
 * much of the text is fixed; only some fields come from the matching visit, its work record or the
 * decision amount.
 */
package uk.co.selvenex.app.data

import uk.co.selvenex.app.model.Decision
import uk.co.selvenex.app.model.Work
import uk.co.selvenex.app.model.Workday

object OfficeBrain {
    /**
     * All the display text for one decision card; quick and quickLabel describe the one-tap
     * action, which invoice-change turns off.
     */
    data class View(
        val label: String, val title: String, val impact: String, val reason: String,
        val inbound: String, val context: String, val reply: String, val approve: String,
        val consequence: String, val quick: Boolean, val quickLabel: String
    )

    /**
     * Formats to two decimals in the default locale, e.g. 95.0 gives £95.00.
     */
    fun money(n: Double) = "£%.2f".format(n)

    fun describe(d: Workday, x: Decision): View {
        /**
         * v is null when no visit matches visitId, and every use of it below has fallback text.
         */
        val v = d.visits.find { it.id == x.visitId }
        /**
         * Any type other than overrun, attendance-billing and invoice-change, including callback,
         * gets the fixed judgement card.
         */
        return when (x.type) {
            "overrun" -> View("Schedule", "Move ${v?.customer ?: "the next visit"} to 12:00?",
                "Same day · within her 11:00–13:00 window", "Rachel’s visit needs another hour. Allow 30 minutes of travel before Mrs Patel.",
                "You: “I need another hour at Rachel’s.”", "Rachel 09:00 → 11:00. Travel 30 min. Mrs Patel 11:30 → 12:00. Sarah stays at 14:00.",
                "Your visit will now start around 12:00, within your agreed window. Thank you for your patience.",
                "Apply & notify", "${v?.time ?: "11:30"} → 12:00 · notify ${v?.customer ?: "customer"}", true, "Accept move")
            "attendance-billing" -> View("Attendance billing", "${v?.customer ?: "Customer"} · send ${money(x.amount)} invoice?",
                "Service complete · agreed fee unchanged", "${v?.engineer ?: "The engineer"} has finished this attendance and handed billing to you.",
                d.works[x.visitId]?.note?.takeIf { it.isNotBlank() } ?: "Attendance completed.", "${v?.title ?: "Attendance"} · ${v?.address ?: ""}",
                "Your attendance is complete. The invoice total is ${money(x.amount)}.", "Send invoice",
                "Agreed attendance fee · no card charged", true, "Send ${money(x.amount)}")
            "invoice-change" -> {
                val agreed = v?.fee ?: 0.0
                // With a fee of 145.0 and an amount of 180.0, extra is 35.0; a missing visit makes
                // agreed 0.0, so extra is the whole amount.
                val extra = x.amount - agreed
                // Keeps the text before the first space, so a one-word name is kept whole.
                val customer = v?.customer?.substringBefore(' ') ?: "the customer"
                View("Price agreement", "Check $customer’s revised price",
                "${money(agreed)} agreed · ${money(x.amount)} proposed · no new charge",
                "Additional work is recorded. Customer agreement to the extra charge is missing.",
                "Replace the diverter valve cartridge. Customer agreement to the extra ${money(extra)} is not recorded.",
                "Keep the existing ${money(agreed)} invoice unchanged. Ask the customer about the additional work before creating a revised invoice.",
                "Hi $customer, the revised total would be ${money(x.amount)}, compared with the agreed ${money(agreed)} attendance. Please confirm the revised scope and price before we proceed.",
                "Ask customer", "Customer agreement needed", false, "Review price")
            }
            else -> View("Expert judgement", "Should Noah’s return be free?", "Waives the £95 callout · judgement needed",
                "Recurring pressure loss after a valve repair. The chat has collected the details; the cause needs your judgement.",
                "“The pressure’s dropping again. You changed a valve last month. Is coming back included?”",
                "12 College Road · BS8. Radiator valve replaced on 14 October; £145 paid. Pressure loss restarted three days ago. No free return promised.",
                "Hi Noah, I’ll arrange a return visit without another callout fee. We’ll confirm the repair scope when we get there.",
                "Approve & send", "Approve a no-callout-fee return", true, "Accept & send")
        }
    }

    fun revise(d: Workday, x: Decision, instruction: String): String? {
        // A reply already stored on the decision is revised in preference to the described
        // default.
        val current = x.reply ?: describe(d, x).reply
        return when {
            // Branches are tried in order, so an instruction that says both short and warm takes
            // this branch, and null means no keyword matched. For other types, only the first
            // sentence is kept, e.g. "A. B." becomes "A.".
            Regex("short|brief", RegexOption.IGNORE_CASE).containsMatchIn(instruction) -> when (x.type) {
                "overrun" -> "Your visit will start around 12:00, within your agreed window. Thank you."
                "callback" -> "Hi Noah, I’ll arrange a return without another callout fee. We’ll confirm the repair scope on site."
                "attendance-billing" -> "Your attendance is complete. Invoice total: ${money(x.amount)}."
                else -> current.substringBefore(". ").removeSuffix(".") + "."
            }
            // Strips a leading greeting of Hi, one word and a comma, then wraps the rest in fixed
            // opening and closing sentences.
            Regex("warm|friendly", RegexOption.IGNORE_CASE).containsMatchIn(instruction) ->
                "Thanks for letting us know. " + current.replace(Regex("^Hi \\w+, "), "") + " Please let us know if you have any questions."
            // Appends the same sentence whatever the decision type.
            Regex("fee|price|cost", RegexOption.IGNORE_CASE).containsMatchIn(instruction) -> "$current The agreed attendance fee stays unchanged."
            else -> null
        }
    }

    fun answer(d: Workday, q: String): String {
        // Only visits dated today, in ascending time order.
        val todays = d.visits.filter { it.date == d.today }.sortedBy { it.time }
        return when {
            // Matching is by substring, so a word such as "yesterday" also reaches this branch
            // because it contains day.
            Regex("today|next|day|visits", RegexOption.IGNORE_CASE).containsMatchIn(q) ->
                if (todays.isEmpty()) "Nothing is booked today." else "${todays.joinToString(", ") { "${it.customer} at ${it.time}" }}."
            Regex("invoice|paid|payment", RegexOption.IGNORE_CASE).containsMatchIn(q) -> {
                // A work record counts once it has any invoice other than None and is not marked
                // paid.
                val unpaid = d.works.filterValues { it.invoice != Work.Invoice.None && !it.paid }
                // Two unpaid records give "2 invoices are waiting for payment."
                if (unpaid.isEmpty()) "No invoices are waiting for payment." else "${unpaid.size} invoice${if (unpaid.size == 1) " is" else "s are"} waiting for payment. I haven’t charged anything."
            }
            // Fixed text only; this branch creates no schedule change itself.
            Regex("late|overrun|longer", RegexOption.IGNORE_CASE).containsMatchIn(q) -> "I’ve prepared a change for the next visit, within its agreed window. It’s in Needs you for you to review."
            else -> "I can help with today’s visits, schedule changes, decisions and invoices. Tell me which customer or job you mean."
        }
    }
}
