package uk.co.selvenex.app.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.vector.ImageVector

// Captures the arguments of a Kit.kt call and replays it with the given composer.
class KitKtExternalSyntheticLambda20(
    val label: String,
    val tone: Tone,
    val flash: Boolean,
    val icon: ImageVector,
    val trailing: ImageVector,
    val onClick: () -> Unit,
    val changed: Int,
    val default: Int,
) : (Composer, Int) -> Any? {

    /**
     * Passes the stored arguments first and then the composer and force value given at call time.
     * The order must match the target's parameter list.
     */
    override fun invoke(composer: Composer, force: Int): Any? =
        KitKt.`$r8$lambda$G55_fE0mTvzMAtDQj1UT7_gn25c`(
            label,
            tone,
            flash,
            icon,
            trailing,
            onClick,
            changed,
            default,
            composer,
            force,
        )
}
