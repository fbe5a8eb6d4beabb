/*
 * Holds four composable row contents as single shared values, so every use gets the same lambda
 * instance; three reuse the labels of ProfileTab's buttons.
 */
package biz.fenmedex.client.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsProfile {
    internal val openSettingsLabel: @Composable RowScope.() -> Unit = profileOpenSettingsLabel

    internal val checkUpdateLabel: @Composable RowScope.() -> Unit = profileCheckUpdateLabel

    internal val logoutLabel: @Composable RowScope.() -> Unit = profileLogoutLabel

    /**
     * This is the only content built here: a muted text whose label is what tr returns from three
     * variant strings.
     */
    internal val openCabinetLabel: @Composable RowScope.() -> Unit = {
        Text(
            tr(
                "Kabineti saýtda aç",
                "Открыть кабинет на сайте",
                "在网站打开账户",
            ),
            color = Muted,
        )
    }
}
