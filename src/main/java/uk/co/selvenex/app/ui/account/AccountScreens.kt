/*
 * Draws the sign-in screen and the Me screen in Compose, and neither screen signs in, switches or
 * signs out by itself. SignInScreen shows the busy and error values it is given and passes each
 * choice back through a callback; the only state it keeps is the test-account email and password.
 * MeScreen reads everything from WorkdayStore: the day snapshot, owner, live, online and waiting.
 * It sends business switching, acting as someone and sign-out to its callbacks, but calls
 * store.say and store.setConnection directly for the copy notice and the signal switch.
 */
package uk.co.selvenex.app.ui.account

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import uk.co.selvenex.app.data.WorkdayStore
import uk.co.selvenex.app.ui.components.BeaverMark
import uk.co.selvenex.app.ui.components.BeaverSays
import uk.co.selvenex.app.ui.components.Btn
import uk.co.selvenex.app.ui.components.Card
import uk.co.selvenex.app.ui.components.Field
import uk.co.selvenex.app.ui.components.Heading
import uk.co.selvenex.app.ui.components.OptionRow
import uk.co.selvenex.app.ui.components.SectionLabel
import uk.co.selvenex.app.ui.components.Tone
import uk.co.selvenex.app.ui.components.WideBtn
import uk.co.selvenex.app.ui.theme.Tokens

// Sign-in and the Me screen. Signed into a real business, Me shows the booking
// link (copy and share) and whether the phone can reach the office. In the
// example business it says the data is only an example.
@Composable fun SignInScreen(busy: Boolean, error: String?, onGoogle: () -> Unit, onDemo: () -> Unit, onTestAccount: ((String, String) -> Unit)? = null) {
  // imePadding sits outside verticalScroll, so the keyboard shrinks the scrolling area and the
  // test-account fields can still be scrolled into view.
  Column(
    Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(24.dp),
    verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Spacer(Modifier.height(40.dp))
    BeaverMark(110)
    Spacer(Modifier.height(14.dp))
    Text("SelveNex", style = MaterialTheme.typography.headlineMedium)
    Text("Your jobs, at the job. Your office, in your pocket.", color = Tokens.muted, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
    Spacer(Modifier.height(30.dp))
    // While busy, the button is disabled and its label changes, so a second tap cannot call
    // onGoogle again.
    WideBtn(if (busy) "Signing in…" else "Sign in with Google", enabled = !busy, onClick = onGoogle)
    Text("Same account as the SelveNex website", color = Tokens.muted, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 6.dp, bottom = 16.dp))
    WideBtn("Look around with example data", tone = Tone.Secondary, onClick = onDemo)
    // Test-account sign-in, shown only when a handler for it is passed in.
    if (onTestAccount != null) {
      // remember keeps the typed values across recompositions only while this branch is shown; if
      // onTestAccount becomes null, they are dropped.
      var email by remember { mutableStateOf("") }
      var password by remember { mutableStateOf("") }
      SectionLabel("Test account", "Debug build · staging")
      Field("Email", email, { email = it }, placeholder = "e2e@example.com")
      Field("Password", password, { password = it }, secure = true)
      Spacer(Modifier.height(10.dp))
      // The button needs both fields non-blank and busy false, and the values go to the handler
      // exactly as typed, without trimming.
      WideBtn("Sign in with test account", tone = Tone.Secondary, enabled = !busy && email.isNotBlank() && password.isNotBlank(), onClick = { onTestAccount(email, password) })
    }
    // A null error shows nothing; any message appears below all the buttons.
    if (error != null) Text(error, color = Tokens.danger, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 16.dp))
  }
}

@Composable fun MeScreen(store: WorkdayStore, onActAs: (String) -> Unit, onSwitch: (String) -> Unit, onSignOut: () -> Unit) {
  // d is the store's current day, and the screen's names, business list and booking fields all
  // come from it.
  val d = store.day
  Column(Modifier) {
    Heading(if (store.owner) "Owner" else "Engineer", d.me)
    Text(d.businessName, color = Tokens.muted, style = MaterialTheme.typography.bodyMedium)
    // Switching business is offered only when signed in and belonging to more than one.
    if (store.live && d.businesses.size > 1) {
      SectionLabel("Your businesses", "This phone works for one")
      // Only the row whose id matches d.businessId is marked on; tapping that row still calls
      // onSwitch with the current id.
      for (b in d.businesses) OptionRow(b.name, if (b.id == d.businessId) "Showing now" else "Switch to this business", on = b.id == d.businessId) { onSwitch(b.id) }
    }
    // Acting as someone else is only offered in the example business.
    if (!store.live) {
      SectionLabel("Act as", "Example business")
      listOf(
        "Dan" to "Owner · sole trader", "Dan (team)" to "Owner of a 5-person team",
        "James" to "Engineer · assigned work only", "Ali" to "Engineer · assigned work only",
        "Tom" to "Engineer · assigned work only", "Sam" to "Engineer · assigned work only",
      ).forEach { (who, sub) ->
        OptionRow(who, sub, on = when (who) { "Dan" -> d.me == "Dan" && !d.team; "Dan (team)" -> d.me == "Dan" && d.team; else -> d.me == who }) { onActAs(who) }
      }
    }
    // The example business always has a booking link; a real one may not.
    val demoSlug = if (store.live) null else "dans-plumbing"
    // In the example business demoSlug is non-null, so the elvis takes it; when live, demoSlug is
    // null and the slug comes from d.bookingSlug, which may itself be null.
    val slug = demoSlug ?: d.bookingSlug
    // Engineers see neither booking-link branch, because both require store.owner.
    if (store.owner && slug == null) {
      SectionLabel("Your booking link")
      Card { Text("Booking link not set up yet.") }
    }
    if (store.owner && slug != null) {
      val ctx = LocalContext.current
      // Cutting at "/office" leaves only the host origin, so with slug "dans-plumbing" the link
      // becomes that origin followed by "/chat/dans-plumbing".
      val origin = "https://app-host.example/office".substringBefore("/office")
      val url = "$origin/chat/$slug"
      // The example business gets no status subtitle; a live one shows Live or Switched off from
      // d.bookingLive.
      SectionLabel("Your booking link", if (!store.live) null else if (d.bookingLive) "Live" else "Switched off")
      Card {
        Text(url, style = MaterialTheme.typography.bodyMedium, color = Tokens.accent)
        Text(
          if (!store.live) "Customers describe the job and keep this chat for booking, updates and payment."
          else if (d.bookingLive) "Customers book through this link. New requests land in Office for you to say yes."
          else "This link is switched off, so customers see “not live”. Turn it on in the web office under Settings › Booking link.",
          color = Tokens.muted, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(vertical = 8.dp),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
          Btn("Copy", Modifier.weight(1f)) {
            (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("Booking link", url))
            store.say("Booking link copied.")
          }
          Btn("Share", Modifier.weight(1f), tone = Tone.Secondary) {
            // createChooser wraps the send intent so the user picks the app, and the shared text
            // puts the business name in front of the link.
            ctx.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
              type = "text/plain"
              putExtra(Intent.EXTRA_TEXT, "Book a visit with ${d.businessName}: $url")
            }, "Share booking link"))
          }
        }
      }
    }
    // Sync state, with a switch to pretend the signal is gone.
    SectionLabel("This phone")
    Card {
      Text(if (store.live) "Connected to your business in the office." else "Example data only. Nothing reaches a real office.", style = MaterialTheme.typography.bodyMedium)
      Text(
        when {
          // Order matters: being offline with saved work is checked before plain offline. For
          // example, online false and waiting 3 gives "No signal · 3 saved on the phone", while
          // online true and waiting 0 falls through to "Everything synced".
          !store.online && store.waiting > 0 -> "No signal · ${store.waiting} saved on the phone"
          !store.online -> "No signal · work saves on the phone"
          store.waiting > 0 -> "${store.waiting} waiting to sync"
          else -> "Everything synced"
        },
        color = Tokens.muted, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(vertical = 8.dp),
      )
      // The label shows the current state, and a tap flips it through store.setConnection, so the
      // sync text above changes on the next recomposition.
      WideBtn(if (store.online) "Pretend there’s no signal" else "Turn signal back on", tone = Tone.Secondary) { store.setConnection(!store.online) }
    }
    BeaverSays("Visits you start here show as in progress in the office. Finished visits, notes and photos land on the job.")
    Spacer(Modifier.height(8.dp))
    // Both cases call the same onSignOut; only the label depends on store.live.
    WideBtn(if (store.live) "Sign out" else "Back to sign in", tone = Tone.Secondary, onClick = onSignOut)
  }
}
