package uk.co.selvenex.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import java.io.File
import uk.co.selvenex.app.api.PlumberApi
import uk.co.selvenex.app.data.LiveRepository
import uk.co.selvenex.app.data.WorkdayStore
import uk.co.selvenex.app.sync.SyncQueue
import uk.co.selvenex.app.ui.AppRoot
import uk.co.selvenex.app.ui.theme.SelveNexTheme

/** The launcher: the workday store on this phone's storage, talking to the office at its configured URL. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val store = WorkdayStore(
            File(filesDir, "workday.json"),
            SyncQueue(File(filesDir, "sync-queue.json")),
            LiveRepository(PlumberApi(BuildConfig.OFFICE_API_URL)),
        )
        setContent { SelveNexTheme { AppRoot(store) } }
    }
}
