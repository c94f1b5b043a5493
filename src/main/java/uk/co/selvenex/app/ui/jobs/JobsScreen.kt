/*
 * Builds the engineer's jobs screen from a WorkdayStore snapshot, switching between a today view
 * (a highlighted next visit followed by the remaining visits, or a map) and a seven-day week view.
 * JobsScreen filters the store's visits once and passes them to NextVisit, JobRow and Week, which
 * only render and report taps back through the onOpen and onOngoing callbacks. The "On my way"
 * action is the one place that calls into the store directly. Period and layout choices are kept
 * in saveable state, so they survive recreation but are not shared with the store.
 */
package uk.co.selvenex.app.ui.jobs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.selvenex.app.data.WorkdayStore
import uk.co.selvenex.app.model.Visit
import uk.co.selvenex.app.model.label
import uk.co.selvenex.app.ui.components.Divider
import uk.co.selvenex.app.ui.components.Empty
import uk.co.selvenex.app.ui.components.Heading
import uk.co.selvenex.app.ui.components.Icons
import uk.co.selvenex.app.ui.components.ListRow
import uk.co.selvenex.app.ui.components.Notice
import uk.co.selvenex.app.ui.components.NoticeTone
import uk.co.selvenex.app.ui.components.Pill
import uk.co.selvenex.app.ui.components.SectionLabel
import uk.co.selvenex.app.ui.components.Segments
import uk.co.selvenex.app.ui.components.Btn
import uk.co.selvenex.app.ui.components.TextLink
import uk.co.selvenex.app.ui.components.Tone
import uk.co.selvenex.app.ui.components.WideBtn
import uk.co.selvenex.app.ui.theme.Tokens
import uk.co.selvenex.app.ui.theme.plexMono
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Selects which view to show from two saveable toggles and the store's current day, then adds an
 * owner-only "Ongoing work" list beneath the Today view; a null onCreateTest hides the test-visit
 * button in the empty state.
 */
@Composable
fun JobsScreen(store: WorkdayStore, onOpen: (String) -> Unit, onOngoing: (String) -> Unit, onCreateTest: (() -> Unit)?) {
    val d = store.day
    // 0 means Today and 1 means Week, matching the indices of the first Segments control.
    var period by rememberSaveable { mutableIntStateOf(0) }
    // 0 is List and 1 is Map; the value is kept while Week is showing even though its toggle is
    // hidden.
    var layout by rememberSaveable { mutableIntStateOf(0) }
    // In a team workday outside live mode, only this engineer's visits are shown.
    val mine = d.visits.filter { it.engineer == d.me || !d.team || d.mode == "live" }
    // Sorting compares the time strings, so the order follows their text form.
    val today = mine.filter { it.date == store.today }.sortedBy { it.time }
    // The first visit not yet done, otherwise the first visit of the day.
    val next = today.firstOrNull { !it.done } ?: today.firstOrNull()
    Column {
        Heading("Your assigned work", "My jobs")
        // The List/Map toggle is drawn only in the Today period, because Week ignores layout.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Segments(listOf("Today", "Week"), period) { period = it }; Spacer(Modifier.weight(1f)); if (period == 0) Segments(listOf("List", "Map"), layout) { layout = it } }
        Spacer(Modifier.height(18.dp))
        // A store error appears above whichever view is chosen, without replacing it.
        store.error?.let { Notice(it, NoticeTone.Bad) }
        // Branches are checked in order: Week wins over everything, and Map is used only when
        // there are visits today. Because next is null only when today is empty, an empty day with
        // Map selected falls through to the Empty message.
        if (period == 1) Week(store, mine, onOpen) else if (layout == 1 && today.isNotEmpty()) JobsMap(today, onOpen) else if (next == null) Empty("No visits today.", if (d.mode == "live") "Visits booked for you in the office appear here." else "Check Week for upcoming work.") { onCreateTest?.let { WideBtn("Create a test visit for today", onClick = it) } } else {
            // The "On my way" callback is passed only for a Scheduled visit while online; a null
            // hides the link inside NextVisit.
            NextVisit(next, { onOpen(next.id) }, if (next.status == Visit.Status.Scheduled && store.online) { { store.onMyWay(next.id) } } else null)
            // The count excludes the hero visit, so 4 visits today reads "3 visits", while a
            // single visit shows no count.
            SectionLabel("Later today", if (today.size > 1) "${today.size - 1} visits" else null)
            // Filtering by id rather than position keeps earlier finished visits in this list when
            // next is a later undone one.
            val rest = today.filter { it.id != next.id }
            if (rest.isEmpty()) Text("No more visits assigned today.", color = Tokens.muted, style = MaterialTheme.typography.bodySmall)
            rest.forEach { JobRow(it) { onOpen(it.id) } }
        }
        if (period == 0 && store.owner) {
            // A visit with no entry in works counts as unbooked, because the safe call yields
            // null.
            val waiting = d.visits.filter { (it.status == Visit.Status.Return || it.status == Visit.Status.NoAccess) && d.works[it.id]?.returnBooked == null }
            // Installs with no works entry count as incomplete, since null is not equal to true.
            val installs = d.visits.filter { it.kind == Visit.Kind.Install && d.works[it.id]?.jobComplete != true }
            // Installs are listed before returns. If the title has no " ·" separator,
            // substringBefore keeps the whole title. A blank or missing nextStep falls back to
            // "Return visit not booked".
            if (waiting.isNotEmpty() || installs.isNotEmpty()) { SectionLabel("Ongoing work"); installs.forEach { ListRow(Icons.jobs, it.title.substringBefore(" ·"), "${it.customer} · next stage and visit history") { onOngoing(it.id) } }; waiting.forEach { ListRow(Icons.jobs, "${it.customer.substringBefore(' ')} · return needed", d.works[it.id]?.nextStep?.takeIf(String::isNotBlank) ?: "Return visit not booked") { onOngoing(it.id) } } }
        }
    }
}
/**
 * Draws the dark hero card for one visit. The button label is chosen in order done, Active,
 * Travelling, then anything else, so a done visit reads "View visit" whatever its status. The "01"
 * text is a faint decorative numeral placed behind the content.
 */
@Composable fun NextVisit(v: Visit, onOpen: () -> Unit, onMyWay: (() -> Unit)?) { Box(Modifier.fillMaxWidth().background(Tokens.hero, RoundedCornerShape(2.dp))) { Text("01", Modifier.align(Alignment.TopEnd).padding(top = 44.dp, end = 18.dp), color = Color.White.copy(.12f), fontSize = 64.sp, fontWeight = FontWeight.ExtraBold); Column(Modifier.padding(22.dp)) { Row(verticalAlignment = Alignment.CenterVertically) { Text(v.window, Modifier.weight(1f), color = Color.White, fontSize = 21.sp, fontWeight = FontWeight.SemiBold, fontFamily = plexMono); Text(v.status.label, color = Tokens.heroMuted, style = MaterialTheme.typography.labelMedium) }; Text(v.customer, Modifier.padding(top = 18.dp), color = Color.White, style = MaterialTheme.typography.headlineMedium); Text(v.title, color = Tokens.heroMuted, style = MaterialTheme.typography.bodyMedium); Text(v.address, Modifier.padding(top = 14.dp, bottom = 18.dp), color = Tokens.heroMuted, style = MaterialTheme.typography.bodySmall); WideBtn(if (v.done) "View visit" else if (v.status == Visit.Status.Active) "Continue job" else if (v.status == Visit.Status.Travelling) "View journey" else "Open job", Tone.Hero, icon = Icons.arrow, onClick = onOpen); if (onMyWay != null) TextLink("On my way", onClick = onMyWay, color = Color.White, trailing = Icons.arrow, modifier = Modifier.padding(top = 10.dp)) } } }
/**
 * A tappable row showing time, title and customer, with the engineer appended when team is true.
 * Completed, Active, Return and NoAccess get a pill, and every other status shows none.
 */
@Composable fun JobRow(v: Visit, team: Boolean = false, onClick: () -> Unit) { Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) { Text(v.time, Modifier.width(62.dp), fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = plexMono); Column(Modifier.weight(1f)) { Text(v.title, style = MaterialTheme.typography.titleSmall); Text(v.customer + if (team) " · ${v.engineer}" else "", color = Tokens.muted, style = MaterialTheme.typography.bodySmall) }; when(v.status) { Visit.Status.Completed -> Pill("Done", NoticeTone.Good); Visit.Status.Active -> Pill("In progress"); Visit.Status.Return, Visit.Status.NoAccess -> Pill(v.status.label, NoticeTone.Warn); else -> Unit }; Icon(Icons.chevron, null, Modifier.padding(start = 6.dp).size(18.dp), tint = Tokens.muted) }; Divider() }
/**
 * Parses store.today as an ISO date, so a string in another format throws here. It then lays out
 * seven rows starting from that day; for example, a Wednesday start runs through the following
 * Tuesday. Visits are matched by comparing their date string to LocalDate.toString(), so visits
 * outside those seven days are simply not shown. The first row gets the accent border, and done
 * visits are tinted with the positive colours.
 */
@Composable private fun Week(store: WorkdayStore, list: List<Visit>, onOpen: (String) -> Unit) { val start = LocalDate.parse(store.today); Text("${start.format(DateTimeFormatter.ofPattern("d MMM", Locale.UK))} – ${start.plusDays(6).format(DateTimeFormatter.ofPattern("d MMM", Locale.UK))} · ${store.day.me}’s assigned work", color = Tokens.muted, style = MaterialTheme.typography.bodySmall); Spacer(Modifier.height(10.dp)); Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { repeat(7) { i -> val day = start.plusDays(i.toLong()); val events = list.filter { it.date == day.toString() }.sortedBy { it.time }; Row(Modifier.fillMaxWidth().background(Tokens.paper, RoundedCornerShape(4.dp)).border(1.dp, if (i == 0) Tokens.accent else Tokens.line2, RoundedCornerShape(4.dp)).padding(12.dp), verticalAlignment = Alignment.Top) { Column(Modifier.width(48.dp), horizontalAlignment = Alignment.CenterHorizontally) { Text(day.format(DateTimeFormatter.ofPattern("EEE", Locale.UK)).uppercase(), color = Tokens.muted, style = MaterialTheme.typography.labelSmall); Text("${day.dayOfMonth}", style = MaterialTheme.typography.titleLarge) }; Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) { if (events.isEmpty()) Text("No visits", Modifier.padding(top = 4.dp), color = Tokens.muted, style = MaterialTheme.typography.bodySmall); events.forEach { v -> Column(Modifier.fillMaxWidth().background(if (v.done) Tokens.positiveSoft else Tokens.accentSoft, RoundedCornerShape(3.dp)).clickable { onOpen(v.id) }.padding(horizontal = 10.dp, vertical = 8.dp)) { Text("${v.time} · ${v.title}", color = if (v.done) Tokens.positive else Tokens.accentInk, style = MaterialTheme.typography.labelLarge); Text(v.customer, color = Tokens.muted, style = MaterialTheme.typography.bodySmall) } } } } } } }
/**
 * A Secondary-toned shorthand over Btn.
 */
@Composable fun SmallBtn(text: String, onClick: () -> Unit) = Btn(text, tone = Tone.Secondary, onClick = onClick)
