/*
 * Holds the app's session and navigation state and draws the main frame around whichever screen is
 * on top. A one-time effect settles the session: a current auth user loads live data and flushes,
 * a demo day with visits stays open, and anything else leads to sign-in. Until the session is In,
 * only the canvas is drawn and the function returns early. Navigation is a remembered stack of
 * Screen values: go pushes, tab resets it to a single root, and back pops but never below one
 * entry. Child screens get callbacks that call these helpers rather than editing the stack, and
 * deckOpen records which visits show the work deck instead of the visit detail. The identity bar,
 * demo stripe, sync notice and tab badge read the store afresh on each recomposition.
 */
package uk.co.selvenex.app.ui

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import uk.co.selvenex.app.BuildConfig
import uk.co.selvenex.app.auth.GoogleAuth
import uk.co.selvenex.app.data.WorkdayStore
import uk.co.selvenex.app.model.Visit
import uk.co.selvenex.app.ui.account.MeScreen
import uk.co.selvenex.app.ui.account.SignInScreen
import uk.co.selvenex.app.ui.components.Avatar
import uk.co.selvenex.app.ui.components.BeaverMark
import uk.co.selvenex.app.ui.components.Icons
import uk.co.selvenex.app.ui.components.TextLink
import uk.co.selvenex.app.ui.jobs.JobsScreen
import uk.co.selvenex.app.ui.office.LiveOffice
import uk.co.selvenex.app.ui.office.OfficeScreen
import uk.co.selvenex.app.ui.record.Acknowledge
import uk.co.selvenex.app.ui.record.DocumentScreen
import uk.co.selvenex.app.ui.record.RecordReview
import uk.co.selvenex.app.ui.theme.Tokens
import uk.co.selvenex.app.ui.tools.ToolsScreen
import uk.co.selvenex.app.ui.visit.OngoingScreen
import uk.co.selvenex.app.ui.visit.Sheet
import uk.co.selvenex.app.ui.visit.VisitScreen
import uk.co.selvenex.app.ui.visit.WorkDeck

/**
 * The tab scaffold: a dark identity bar, the content in the middle and the bottom tabs
 * (Jobs · Office · Tools) with the Office notification count. Until the session is known
 * an empty frame shows; when signed out, the sign-in screen.
 */
@Composable
fun AppRoot(store: WorkdayStore) {
    // The context is used for toasts and to start the external browser activity for the Office web
    // link.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // rememberCoroutineScope returns the same scope across recompositions, so assigning it on
    // every pass hands the store an unchanging scope tied to this composition.
    store.flushScope = scope
    // Starting at Checking means neither the sign-in screen nor the scaffold appears before the
    // effect below decides.
    var session by remember { mutableStateOf(Session.Checking) }
    var signingIn by remember { mutableStateOf(false) }
    var signInError by remember { mutableStateOf<String?>(null) }

    // A saved auth session means we are signed in; until we know, an empty frame shows.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once while AppRoot stays in composition. In the live branch,
        // loadLive and flush are called before session is assigned, so the scaffold first composes
        // only after they return.
        session = if (GoogleAuth.auth.currentUser != null) {
            store.loadLive()
            store.flush(scope)
            Session.In
        } else if (store.day.mode == "demo" && store.day.visits.isNotEmpty()) {
            // A demo day that already has visits stays open.
            Session.In
        } else Session.SignedOut
    }

    // The stack starts with Jobs, and only tab clears it, refilling it at once, so stack.last()
    // below cannot throw.
    val stack = remember { mutableStateListOf<Screen>(Screen.Jobs) }
    // Visit ids whose work deck has been opened.
    val deckOpen = remember { mutableStateListOf<String>() }

    fun go(s: Screen) { stack.add(s) }
    // Clearing drops all history, so the BackHandler is disabled until something is pushed again.
    fun tab(s: Screen) { stack.clear(); stack.add(s) }
    // The size guard keeps the root entry, so back() called twice from a two-entry stack leaves
    // one screen.
    fun back() { if (stack.size > 1) stack.removeAt(stack.lastIndex) }

    val toast = store.toast
    // Keyed on the toast value: each new message restarts the effect, and resetting it to null
    // means the same text set again later still changes the key and shows.
    LaunchedEffect(toast) {
        store.toast?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            store.toast = null
        }
    }

    // Controls the scenario sheet, which can only be opened from the demo stripe.
    var scenarios by remember { mutableStateOf(false) }
    // The top of the stack is the visible screen; it also picks the highlighted tab further down.
    val screen = stack.last()

    // Back pops a pushed screen.
    BackHandler(enabled = stack.size > 1) { back() }

    // During Checking the box stays empty. Both sign-in paths set busy, clear the error and pass
    // setters for session, error and busy to the helpers. The demo path calls tab(Jobs) before
    // setting In, so the scaffold opens on Jobs. The return skips the scaffold and the scenario
    // sheet.
    if (session != Session.In) {
        Box(Modifier.fillMaxSize().background(Tokens.canvas)) {
            if (session == Session.SignedOut) SignInScreen(
                busy = signingIn,
                error = signInError,
                onGoogle = {
                    signingIn = true; signInError = null
                    scope.launch { signInWithGoogle(context, store, stack, { session = it }, { signInError = it }, { signingIn = it }) }
                },
                onDemo = {
                    store.startDemo()
                    tab(Screen.Jobs); session = Session.In
                },
                // Debug builds only; release builds pass null.
                onTestAccount = if (!BuildConfig.DEBUG) null else { email, password ->
                    signingIn = true; signInError = null
                    scope.launch { signInWithTestAccount(email, password, store, stack, { session = it }, { signInError = it }, { signingIn = it }) }
                },
            )
        }
        return
    }

    // Read once per recomposition; it decides the role label, the Office screen's content, the
    // Office tab and whether a late notice switches tabs.
    val owner = store.owner
    // Two decisions with status "needs" and needsOwner of 1 give a badge of 3.
    val needs = store.day.decisions.count { it.status == "needs" } + store.needsOwner

    Column(Modifier.fillMaxSize().background(Tokens.canvas)) {

        // MARK: identity bar
        Row(
            Modifier
                .fillMaxWidth()
                .background(Tokens.strip)
                .padding(horizontal = 18.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BeaverMark(size = 30)
            Spacer(Modifier.width(9.dp))
            Column(Modifier.weight(1f)) {
                Text("SelveNex", color = Color.White, style = MaterialTheme.typography.titleMedium)
                Text(
                    "${store.day.me} · ${if (owner) "Owner" else "Engineer"}",
                    color = Tokens.railFaint, style = MaterialTheme.typography.labelMedium,
                )
            }
            // take(1) passes only the first character of the name, or an empty string when the
            // name is empty. A tap pushes Me over the current screen.
            Avatar(name = store.day.me.take(1), onClick = { go(Screen.Me) })
        }

        // demo-mode stripe, carrying the scenario trigger
        if (!store.live) Row(
            Modifier.fillMaxWidth().background(Tokens.warnSoft).padding(horizontal = 18.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The stripe shows only when the store is not live, and it is the sole way to open the
            // scenarios sheet.
            Text("Example data · nothing reaches a real office", Modifier.weight(1f), color = Tokens.warn, style = MaterialTheme.typography.labelMedium)
            Text(
                "Scenarios ▾", Modifier.clickable { scenarios = true }.padding(4.dp),
                color = Tokens.warn, style = MaterialTheme.typography.labelMedium,
            )
        }

        // offline / pending sync notice
        when {
            // Offline is checked first, so offline with 3 waiting reads "Offline · 3 saved on this
            // phone…". Online with 0 waiting shows no strip at all.
            !store.online -> Strip(
                if (store.waiting > 0) "Offline · ${store.waiting} saved on this phone, waiting to sync"
                else "Offline · job changes stay on this device",
            )
            // One item reads "1 item waiting to sync", two read "2 items…", and " · sending…" is
            // appended while syncing.
            store.waiting > 0 -> Strip(
                "${store.waiting} ${if (store.waiting == 1) "item" else "items"} waiting to sync" +
                    if (store.syncing) " · sending…" else "",
            )
        }

        // MARK: content
        Box(Modifier.weight(1f)) {
            // key compares Screen values by equality, so moving to another screen, or to a Visit
            // with a different id, discards the old scroll state and child state.
            key(screen) {
                Column(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 18.dp, vertical = 20.dp),
                ) {
                    when (val s = screen) {
                        Screen.Jobs -> JobsScreen(
                            store,
                            onOpen = { go(Screen.Visit(it)) },
                            onOngoing = { go(Screen.Ongoing(it)) },
                            onCreateTest = if (store.live) {
                                { scope.launch { createTestVisitAndReload(store) } }
                            } else null,
                        )

                        is Screen.Visit -> {
                            // v is null when the id is unknown.
                            val v = store.visit(s.id)
                            // The deck shows when the visit is Active or its deck was opened from
                            // VisitScreen's onStage. An unknown id always falls to VisitScreen.
                            // Sign's onDone pops twice, removing Sign and Review, before
                            // pushing the document.
                            val deck = v != null && (v.status == Visit.Status.Active || s.id in deckOpen)
                            // onClose drops the id from deckOpen, so reopening that visit shows
                            // VisitScreen unless it is Active, then resets to Jobs. onLate sends
                            // an office message naming the first word of the customer, and it
                            // switches to the Office tab only for the owner.
                            if (deck) WorkDeck(
                                store, s.id,
                                onClose = { deckOpen.remove(s.id); tab(Screen.Jobs) },
                                onStart = { go(Screen.Ongoing(s.id)) },
                                onReview = { go(Screen.Review(s.id)) },
                                onDocument = { go(Screen.Document(it)) },
                                onManuals = { go(Screen.Tools("manuals")) },
                                onLate = {
                                    store.officeSend("I’m running an hour late at ${v!!.customer.substringBefore(' ')}’s")
                                    if (owner) tab(Screen.Office)
                                },
                            ) else VisitScreen(
                                store, s.id,
                                onBack = { back() },
                                onOngoing = { go(Screen.Ongoing(s.id)) },
                                onManuals = { go(Screen.Tools("manuals")) },
                                onStage = { stage ->
                                    if (stage != null) store.stage(s.id, stage)
                                    deckOpen.add(s.id)
                                },
                            )
                        }

                        is Screen.Ongoing -> OngoingScreen(
                            store, s.id,
                            onBack = { back() },
                            onVisit = { go(Screen.Visit(it)) },
                            onDocument = { go(Screen.Document(it)) },
                        )

                        is Screen.Review -> RecordReview(
                            store, s.id,
                            onBack = { back() },
                            onSign = { go(Screen.Sign(s.id)) },
                        )
                        is Screen.Sign -> Acknowledge(
                            store, s.id,
                            onBack = { back() },
                            onDone = { doc ->
                                // Past the review, into the finished document.
                                back(); back()
                                go(Screen.Document(doc))
                            },
                        )
                        is Screen.Document -> DocumentScreen(
                            store, s.id,
                            onBack = { back() },
                            onContinue = { vid -> store.stage(vid, "Finish"); back() },
                        )

                        // Non-owners can still reach this screen but only see a message. The live
                        // and example variants both open the same web page through ACTION_VIEW.
                        Screen.Office -> {
                            if (!owner) {
                                Text("Company Office is for the owner.")
                            } else if (store.live) LiveOffice(
                                store,
                                onWeb = {
                                    context.startActivity(
                                        Intent(Intent.ACTION_VIEW, Uri.parse("https://office.app.example/office")),
                                    )
                                },
                            ) else OfficeScreen(
                                store,
                                onWeb = {
                                    context.startActivity(
                                        Intent(Intent.ACTION_VIEW, Uri.parse("https://office.app.example/office")),
                                    )
                                },
                            )
                        }

                        is Screen.Tools -> ToolsScreen(
                            store, s.page,
                            onPage = { page -> if (page.isEmpty()) tab(Screen.Tools()) else go(Screen.Tools(page)) },
                        )

                        // Acting as someone else, switching business, or signing out clears deckOpen,
                        // because those ids belong to the previous day's visits. Sign-out resets the stack
                        // before switching the session, so the next sign-in starts on Jobs.
                        Screen.Me -> MeScreen(
                            store,
                            onActAs = { who ->
                                store.actAs(who)
                                deckOpen.clear(); tab(Screen.Jobs)
                            },
                            onSwitch = { id ->
                                deckOpen.clear(); tab(Screen.Jobs)
                                scope.launch { switchBusinessAndFlush(store, id, scope) }
                            },
                            onSignOut = {
                                GoogleAuth.signOut()
                                store.signedOut()
                                deckOpen.clear(); tab(Screen.Jobs)
                                session = Session.SignedOut
                            },
                        )
                    }
                    // The trailing space keeps the last item clear of the tab bar when scrolled to
                    // the end.
                    Spacer(Modifier.size(24.dp))
                }
            }
        }

        // MARK: bottom tab bar (lime underline, notification count)
        val active = when (screen) { Screen.Office -> "office"; is Screen.Tools -> "tools"; Screen.Me -> ""; else -> "jobs" }
        // Office and Tools light their own tabs, Me lights none, and every other screen, including
        // Visit, Review, Sign and Document, counts as Jobs.
        Row(
            Modifier.fillMaxWidth().background(Tokens.strip),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Tabs call tab(), so tapping Jobs from a deep visit throws away the whole history.
            NavItem(Icons.jobs, "Jobs", active == "jobs") { tab(Screen.Jobs) }
            // The Office tab exists for the owner only.
            if (owner) NavItem(Icons.office, "Office", active == "office", badge = needs) { tab(Screen.Office) }
            // Tools() uses the default page, while ToolsScreen's onPage pushes a named page and
            // resets the stack on an empty one.
            NavItem(Icons.tools, "Tools", active == "tools") { tab(Screen.Tools()) }
        }
    }

    // Drawn after the Column, so the sheet overlays the scaffold; this code is reached only once
    // the session is In.
    if (scenarios) Sheet(onDismiss = { scenarios = false }) {
        Text("Six fieldwork scenarios", style = MaterialTheme.typography.titleLarge)
        Text("Each restarts that example. They sit outside the product.", color = Tokens.muted, style = MaterialTheme.typography.bodySmall)
        // Each entry pairs a scenario id with its title and description.
        val items = listOf(
            "repair" to ("Quick repair" to "A tap repair, optional evidence and £85 payment."),
            "gas" to ("Gas service" to "Readings for each appliance, acknowledgement and a PDF."),
            "return" to ("Waiting for a part" to "Finish the attendance; keep the job open and book a return."),
            "installation" to ("Multi-day job" to "Previous attendance, today’s work and a remaining stage."),
            "offline" to ("Offline interruption" to "Enter work with no signal, move between cards, reconnect."),
            "engineer" to ("Engineer hand-back" to "James completes a service; the owner handles billing."),
        )
        for ((id, t) in items) {
            Column(
                Modifier.fillMaxWidth()
                    .clickable {
                        // The store restarts the example first. deckOpen is cleared because its
                        // ids belonged to the previous day, and the stack is reset to Jobs before
                        // a Visit is pushed, so Back from it returns to Jobs.
                        store.scenario(id); scenarios = false; deckOpen.clear()
                        tab(Screen.Jobs)
                        // Two pairs of scenarios share a visit id ("offline" and "return", "gas"
                        // and "engineer"), while "repair" and any unlisted id fall to the else
                        // branch.
                        go(Screen.Visit(when (id) { "offline" -> "rachel"; "return" -> "rachel"; "gas" -> "patel"; "installation" -> "bathroom"; "engineer" -> "patel"; else -> "tap" }))
                    }
                    .padding(vertical = 12.dp),
            ) {
                Text(t.first, style = MaterialTheme.typography.titleSmall)
                Text(t.second, color = Tokens.muted, style = MaterialTheme.typography.bodySmall)
            }
        }
        // The label follows the current state, and a tap inverts the connection and closes the
        // sheet.
        TextLink(if (store.online) "Pretend there’s no signal" else "Turn signal back on") {
            store.setConnection(!store.online); scenarios = false
        }
    }
}

/**
 * A full-width notice line in the accent colour, used for the offline and pending-sync messages.
 */
@Composable
private fun Strip(text: String) {
    Text(
        text,
        Modifier.fillMaxWidth().background(Tokens.accentSoft).padding(horizontal = 18.dp, vertical = 7.dp),
        color = Tokens.ink, style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * The RowScope receiver allows weight(1f), so the two or three tabs split the bar's width equally.
 */
@Composable
private fun RowScope.NavItem(
    icon: ImageVector,
    label: String,
    active: Boolean,
    badge: Int = 0,
    onClick: () -> Unit,
) {
    Column(
        Modifier
            .weight(1f)
            .background(if (active) Tokens.lime.copy(alpha = 0.10f) else Color.Transparent)
            // the lime bar marking the active tab
            .drawBehind {
                // The rectangle is drawn from the item's origin, so the 3dp lime bar runs across
                // the top edge of the active tab.
                if (active) drawRect(Tokens.lime, size = Size(size.width, 3.dp.toPx()))
            }
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Box {
            Icon(icon, label, Modifier.size(22.dp), tint = if (active) Tokens.lime else Tokens.railText)
            // Only a positive count shows. The 18dp start padding pushes the amber pill past most
            // of the 22dp icon, towards its top-right corner.
            if (badge > 0) Text(
                badge.toString(), Modifier.align(Alignment.TopEnd).padding(start = 18.dp)
                    .background(Tokens.amber, CircleShape).padding(horizontal = 5.dp),
                color = Tokens.ink, fontSize = 10.sp, fontWeight = FontWeight.Bold,
            )
        }
        // The label turns white for the active tab and uses the rail text colour otherwise,
        // matching the icon tint.
        Text(
            label, Modifier.padding(top = 3.dp),
            color = if (active) Color.White else Tokens.railText,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
