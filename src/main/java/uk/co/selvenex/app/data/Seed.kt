/*
 * Builds a fixed demo workday for one business, anchored to a caller-supplied date. It first lists
 * the owner's five visits, then appends two more visits for other engineers when the team variant
 * is requested. Next it derives one Work entry per visit, keyed by visit id. Finally it wraps
 * visits, works, pending decisions and receipts into a single Workday whose role depends on who is
 * viewing.
 */
package uk.co.selvenex.app.data

import java.time.LocalDate
import uk.co.selvenex.app.model.Asset
import uk.co.selvenex.app.model.Decision
import uk.co.selvenex.app.model.Receipt
import uk.co.selvenex.app.model.Visit
import uk.co.selvenex.app.model.Work
import uk.co.selvenex.app.model.Workday

object Seed {
    /**
     * The today value must be an ISO date string such as year-month-day, because LocalDate.parse
     * throws on any other format. The same string is copied unchanged onto every same-day visit.
     */
    fun day(today: String, team: Boolean = false, me: String = "Dan"): Workday {
        // The check is an exact, case-sensitive match, so any other name, including "dan",
        // produces the engineer role. The visits assigned to Dan stay the same whatever me is.
        val owner = me == "Dan"
        // This is two calendar days later, with LocalDate handling month and year rollover. For
        // example, the 30th of a 30-day month becomes the 2nd of the next month. The tap and
        // bathroom visits use this date rather than today.
        val nextDate = LocalDate.parse(today).plusDays(2).toString()
        // These are the five visits of the business itself. Rachel, Patel and Sarah fall on today
        // and the other two on nextDate. When team is true, Patel is reassigned to James and Sarah
        // to Ali, so only three of these stay with Dan.
        val ownVisits = listOf(
            Visit(
                id = "rachel", jobId = "job-rachel", customer = "Rachel Turner", address = "18 Oak Road, Bristol · BS7 8AB",
                title = "Noisy boiler · diagnostic visit", date = today, time = "09:00",
                engineer = "Dan", fee = 95.0, feeLabel = "£95 diagnostic attendance",
                brief = "Rachel reports a rattling noise when the hot water starts. Heating and hot water still work. No error code reported.",
                access = "Rachel home · park on the drive",
                appliance = "Make and model unknown",
                previous = "James, 12 May last year · heating controls investigated. The boiler noise was not reported then.",
            ),
            Visit(
                id = "patel", jobId = "job-patel", customer = "Mrs Patel", address = "6 Park Avenue, Bristol · BS6 7PD",
                title = "Annual boiler service", date = today, time = "11:30",
                engineer = if (team) "James" else "Dan", fee = 90.0, feeLabel = "£90 boiler service",
                brief = "Annual service. Worcester Greenstar 30i in the kitchen; verify the model before using a manual. Mrs Patel is home; dog in the kitchen.",
                access = "Ring the bell · dog in the kitchen",
                appliance = "Worcester Greenstar 30i",
                kind = Visit.Kind.Service,
            ),
            Visit(
                id = "sarah",
                jobId = "job-sarah",
                customer = "Sarah Mitchell",
                address = "24 Grove Road, Bristol · BS6 6RW",
                title = "Radiator repair",
                date = today,
                time = "14:00",
                engineer = if (team) "Ali" else "Dan",
                feeLabel = "Quote after inspection",
                brief = "One radiator is cold at the bottom. Sarah has sent a photo. Access from the rear lane.",
                access = "Rear lane · gate unlocked",
                appliance = "Radiator · lounge",
            ),
            Visit(
                id = "tap", jobId = "job-tap", customer = "Sarah Wilson", address = "9 Cedar Road, Bristol · BS7 8DD",
                title = "Kitchen tap repair", date = nextDate, time = "13:00",
                engineer = "Dan", fee = 85.0, feeLabel = "£85 repair attendance",
                brief = "Mixer tap leaks at the base. Customer has agreed an £85 repair attendance; any additional parts are agreed separately.",
                access = "Side gate unlocked",
                appliance = "Kitchen mixer tap",
            ),
            Visit(
                id = "bathroom", jobId = "job-bathroom", customer = "Alex Morgan", address = "32 Ash Lane, Bristol · BS6 8AA",
                title = "Bathroom installation · visit 2 of 3", date = nextDate, time = "08:00", minutes = 240,
                engineer = "Dan", feeLabel = "Staged billing in Office",
                brief = "Second attendance: fit sanitaryware and continue first fix. Tiles arrive Thursday. Two engineers attended the strip-out; Dan owns today’s work.",
                access = "Key with neighbour at no. 30",
                appliance = "Bathroom suite",
                kind = Visit.Kind.Install,
            ),
        )
        // The team variant adds Tom's and Sam's visits, both today, passing the leading fields by
        // position. The result is seven visits with team and five without. In the work map below,
        // each visit id becomes a key. Any Service visit other than patel gets the Vaillant asset,
        // which here only matches sam-service. closeJob is false only for the Install visit,
        // bathroom visit 2 of 3.
        val allVisits = ownVisits + if (team) listOf(
            Visit("tom-leak", "job-tom-leak", "Priya Shah", "14 Elm Grove, Bristol · BS7 9DE", "Leak under kitchen sink",
                today, "10:00", engineer = "Tom", fee = 85.0, feeLabel = "£85 repair attendance",
                brief = "Drip under the sink trap; cupboard base wet. Customer works from home.",
                access = "Customer home", appliance = "Kitchen waste"),
            Visit("sam-service", "job-sam-service", "Mr Williams", "41 Elm Grove, Bristol · BS7 9DE", "Annual boiler service",
                today, "13:00", engineer = "Sam", fee = 90.0, feeLabel = "£90 boiler service",
                brief = "Annual service. Vaillant ecoTEC plus in the airing cupboard.",
                access = "Customer home", appliance = "Vaillant ecoTEC plus", kind = Visit.Kind.Service),
        ) else emptyList()
        // Service visits start with the boiler already recorded as an asset.
        val work = allVisits.associate { visit ->
            visit.id to Work(
                responsible = visit.engineer,
                assets = if (visit.kind == Visit.Kind.Service) listOf(
                    Asset(if (visit.id == "patel") "Kitchen · Worcester Greenstar 30i" else "Airing cupboard · Vaillant ecoTEC plus",
                        if (visit.id == "patel") "Greenstar 30i" else "ecoTEC plus 832"),
                ) else emptyList(),
                closeJob = visit.kind != Visit.Kind.Install,
            )
        }
        // Engineers grow from one name to five with team. Of the three decisions, overrun points
        // at patel, and price-rachel proposes 135.0 against Rachel's 95.0 fee. The receipt texts
        // and times are fixed and do not depend on today.
        return Workday(
            mode = "demo", role = if (owner) "owner" else "engineer", me = me,
            businessName = if (team) "Dan’s Plumbing & Heating" else "Dan’s Plumbing",
            team = team,
            engineers = if (team) listOf("Dan", "James", "Ali", "Tom", "Sam") else listOf("Dan"),
            today = today, visits = allVisits, works = work,
            decisions = listOf(
                Decision("callback", "callback"), Decision("overrun", "overrun", visitId = "patel"),
                Decision("price-rachel", "invoice-change", visitId = "rachel", amount = 135.0),
            ),
            receipts = listOf(
                Receipt("Rachel’s diagnostic visit booked", "Symptoms, address and access collected. £95 fee accepted.", "08:02"),
                Receipt("Tomorrow’s reminders sent", "2 customers confirmed their arrival windows.", "07:30"),
            ),
        )
    }
}
